/*
 * Stand-in for the Umeng social SDK (sign-in and share service), which can't be had here:
 * an image to share, given as a URL or path, a file, a drawable id or a bitmap. The stand-in
 * keeps what it was given.
 */
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;

public class UMImage {

	private final Object mSource;

	public UMImage(Context context, String urlOrPath) {
		mSource = urlOrPath;
	}

	public UMImage(Context context, File file) {
		mSource = file;
	}

	public UMImage(Context context, int resId) {
		mSource = Integer.valueOf(resId);
	}

	public UMImage(Context context, Bitmap bitmap) {
		mSource = bitmap;
	}

	@Override
	public String toString() {
		return "UMImage(" + mSource + ")";
	}
}
