package com.ralsadex.lehuo.storyedit;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.TypedValue;

import com.ralsadex.lehuo.util.BitmapUtil;

import java.io.File;
import java.io.IOException;

/**
 * Static helpers of the scene editor: unit conversion, geometry, and bitmap files.
 */
public final class SceneUtil {

    private SceneUtil() {
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static float getPixelsFromDp(float dp, Resources resources) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                resources.getDisplayMetrics());
    }

    public static float getPixelsFromSp(float sp, Resources resources) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                resources.getDisplayMetrics());
    }

    /** A percentage of total: 25 of 400 gives 100. */
    public static float percentage2Value(float percent, int total) {
        return percent * total / 100f;
    }

    /** Angle in degrees of the point (x, y) around the centre (cx, cy), in screen coordinates. */
    public static float computeAngle(float cx, float cy, float x, float y) {
        return (float) Math.toDegrees(Math.atan2(y - cy, x - cx));
    }

    public static float computeDistance(float x1, float y1, float x2, float y2) {
        return (float) Math.hypot(x2 - x1, y2 - y1);
    }

    /** Rotation in degrees held by a matrix built from scale and rotate. */
    public static float getAngle(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return (float) Math.toDegrees(Math.atan2(values[Matrix.MSKEW_Y], values[Matrix.MSCALE_X]));
    }

    /** Uniform scale held by a matrix built from scale and rotate. */
    public static float getScale(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return (float) Math.hypot(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y]);
    }

    /**
     * Decodes a file, subsampled by a power of two while it stays at least reqWidth x reqHeight.
     * Returns null when the file can't be decoded.
     */
    public static Bitmap loadBitmap(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = getSampleSize(loadBitmapLength(path), reqWidth, reqHeight);
        return BitmapFactory.decodeFile(path, options);
    }

    /** {width, height} of the bitmap loadBitmap(path, reqWidth, reqHeight) gives. */
    public static int[] loadBitmapLength(String path, int reqWidth, int reqHeight) {
        int[] size = loadBitmapLength(path);
        int sample = getSampleSize(size, reqWidth, reqHeight);
        return new int[]{(int) Math.ceil((double) size[0] / sample),
                (int) Math.ceil((double) size[1] / sample)};
    }

    /** {width, height} of the image file as stored. */
    public static int[] loadBitmapLength(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new int[]{Math.max(options.outWidth, 0), Math.max(options.outHeight, 0)};
    }

    private static int getSampleSize(int[] size, int reqWidth, int reqHeight) {
        int sample = 1;
        if (reqWidth > 0 && reqHeight > 0) {
            while (size[0] / (sample * 2) >= reqWidth && size[1] / (sample * 2) >= reqHeight) {
                sample *= 2;
            }
        }
        return sample;
    }

    /** Makes the parent folders and the file itself when missing. */
    public static void checkFile(File file) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** Writes the bitmap as a PNG, making the parent folders first. */
    public static void saveBitmapFile(Bitmap bitmap, File file) {
        checkFile(file);
        BitmapUtil.saveBitmapFile(bitmap, file, Bitmap.CompressFormat.PNG);
    }
}
