/*
 * Stand-in for GPUImage's renderer class (gpuimage-library 1.3.0 is on the class path, but its
 * GPUImage draws through OpenGL ES, which the host lacks). This class has the same name so it
 * shadows the library's GPUImage; the filter classes stay the library's. It does not draw:
 * the image is handed back as given (a copy of it), whatever filter is set.
 */
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

public class GPUImage {

	private Bitmap mCurrentBitmap;

	public GPUImage(Context context) {
	}

	/** The filter that would be applied; the stand-in does not draw, so it does not keep it. */
	public void setFilter(GPUImageFilter filter) {
	}

	public void setImage(Bitmap bitmap) {
		mCurrentBitmap = bitmap;
	}

	/** The image set with setImage, unfiltered (a copy); null if none was set. */
	public Bitmap getBitmapWithFilterApplied() {
		return getBitmapWithFilterApplied(mCurrentBitmap);
	}

	/** The given image, unfiltered (a copy the caller may recycle on its own). */
	public Bitmap getBitmapWithFilterApplied(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		Bitmap.Config config = bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888;
		Bitmap copy = bitmap.copy(config, true);
		return copy != null ? copy : bitmap;
	}
}
