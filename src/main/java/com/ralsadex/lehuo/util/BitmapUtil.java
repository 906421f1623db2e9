package com.ralsadex.lehuo.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.ralsadex.lehuo.manage.LocalImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Static bitmap helpers: decoding, scaling, clipping, rounding, compressing and saving.
 */
public class BitmapUtil {

	public static Bitmap getBitmapFromFile(String path, BitmapFactory.Options opts) {
		return getBitmapFromFile(path, opts, null);
	}

	/**
	 * Decodes the file with the given decode options (null: full size); null when it can't be
	 * decoded. loaderOptions are the LocalImageLoader options the decode serves; the sizing itself
	 * is already in opts (inSampleSize), so they are not needed here.
	 */
	public static Bitmap getBitmapFromFile(String path, BitmapFactory.Options opts,
			LocalImageLoader.Options loaderOptions) {
		return BitmapFactory.decodeFile(path, opts);
	}

	/** Decodes a drawable resource subsampled to about width x height. */
	public static Bitmap getResBitmap(Context context, int resId, int width, int height) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), resId, opts);
		int sample = 1;
		while (opts.outWidth / (sample * 2) >= width && opts.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeResource(context.getResources(), resId, opts);
	}

	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float radius) {
		if (bitmap == null) {
			return null;
		}
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * JPEG bytes of the bitmap, the quality lowered in steps of 10 until the result is at most
	 * maxKB kilobytes (or quality reaches 10).
	 */
	public static byte[] compressImageToByte(Bitmap bitmap, int maxKB) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int quality = 100;
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		while (baos.size() / 1024 > maxKB && quality > 10) {
			baos.reset();
			quality -= 10;
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		}
		return baos.toByteArray();
	}

	/**
	 * A new bitmap, owned by the caller: the given one scaled to fit inside width x height, keeping
	 * its aspect ratio, or a copy of it when it fits already.
	 */
	public static Bitmap getBitmapByBitmap(Bitmap bitmap, int width, int height) {
		float scale = Math.min((float) width / bitmap.getWidth(),
				(float) height / bitmap.getHeight());
		if (scale >= 1) {
			return bitmap.copy(bitmap.getConfig(), false);
		}
		return resizeBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), false);
	}

	/** The bitmap scaled to exactly width x height; recycles the source when asked to. */
	public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height, boolean recycleSource) {
		Bitmap result = Bitmap.createScaledBitmap(bitmap, width, height, true);
		if (recycleSource && result != bitmap) {
			bitmap.recycle();
		}
		return result;
	}

	/** A frame of the video, centre-cropped to width x height. */
	public static Bitmap getVideoThumbnail(String path, int width, int height) {
		Bitmap bitmap = getOriginVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
		if (bitmap == null || width <= 0 || height <= 0) {
			return bitmap;
		}
		return ThumbnailUtils.extractThumbnail(bitmap, width, height,
				ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}

	/** kind is MediaStore.Images.Thumbnails.MINI_KIND (1) or MICRO_KIND. */
	@SuppressWarnings("deprecation")
	public static Bitmap getOriginVideoThumbnail(String path, int kind) {
		return ThumbnailUtils.createVideoThumbnail(path, kind);
	}

	/** Centre crop of the bitmap to the aspect ratio of width x height, scaled to that size. */
	public static Bitmap getClipBitmap(Bitmap bitmap, int width, int height) {
		if (bitmap == null || width <= 0 || height <= 0) {
			return bitmap;
		}
		int srcW = bitmap.getWidth();
		int srcH = bitmap.getHeight();
		float scale = Math.max((float) width / srcW, (float) height / srcH);
		int cropW = Math.min(srcW, Math.round(width / scale));
		int cropH = Math.min(srcH, Math.round(height / scale));
		int x = (srcW - cropW) / 2;
		int y = (srcH - cropH) / 2;
		Matrix matrix = new Matrix();
		if (scale < 1) {
			matrix.postScale(scale, scale);
		}
		Bitmap result = Bitmap.createBitmap(bitmap, x, y, cropW, cropH, matrix, true);
		if (result != bitmap && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
		return result;
	}

	public static void saveBitmapFile(Bitmap bitmap, File file, Bitmap.CompressFormat format) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(format, 100, out);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
