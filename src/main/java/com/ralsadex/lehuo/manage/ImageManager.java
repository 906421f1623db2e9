package com.ralsadex.lehuo.manage;

import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.ralsadex.lehuo.util.BitmapUtil;

/**
 * Universal Image Loader set-up and the display options the screens share.
 */
public class ImageManager {

	private static final int DISK_CACHE_SIZE = 50 * 1024 * 1024;

	/** The shared ImageLoader, configured on first use. */
	public static synchronized ImageLoader getImageLoader(Context context) {
		ImageLoader imageLoader = ImageLoader.getInstance();
		if (!imageLoader.isInited()) {
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
					context.getApplicationContext())
					.threadPriority(Thread.NORM_PRIORITY - 2)
					.denyCacheImageMultipleSizesInMemory()
					.diskCacheFileNameGenerator(new Md5FileNameGenerator())
					.diskCacheSize(DISK_CACHE_SIZE)
					.tasksProcessingOrder(QueueProcessingType.LIFO)
					.build();
			imageLoader.init(config);
		}
		return imageLoader;
	}

	/**
	 * Cached (memory and disk) display with optional placeholder drawables; null entries show
	 * nothing. displayer null uses the loader's default display.
	 */
	public static DisplayImageOptions getCommonOption(BitmapDisplayer displayer, Integer onLoading,
			Integer onEmpty, Integer onFail) {
		DisplayImageOptions.Builder builder = getBaseBuilder();
		if (displayer != null) {
			builder.displayer(displayer);
		}
		if (onLoading != null) {
			builder.showImageOnLoading(onLoading);
		}
		if (onEmpty != null) {
			builder.showImageForEmptyUri(onEmpty);
		}
		if (onFail != null) {
			builder.showImageOnFail(onFail);
		}
		return builder.build();
	}

	/** Cached display without placeholder images. */
	public static DisplayImageOptions getCommonOptionWithoutImage() {
		return getBaseBuilder().build();
	}

	/**
	 * Cached display without placeholders, the image centre-cropped to width x height and drawn
	 * with rounded corners of cornerRadius px.
	 */
	public static DisplayImageOptions getCommonOptionWithoutImage(final int width, final int height,
			int cornerRadius) {
		return getBaseBuilder()
				.preProcessor(new BitmapProcessor() {
					@Override
					public Bitmap process(Bitmap bitmap) {
						return BitmapUtil.getClipBitmap(bitmap, width, height);
					}
				})
				.displayer(new RoundedBitmapDisplayer(cornerRadius))
				.build();
	}

	private static DisplayImageOptions.Builder getBaseBuilder() {
		return new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565);
	}
}
