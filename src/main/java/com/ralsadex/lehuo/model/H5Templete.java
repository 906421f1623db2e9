package com.ralsadex.lehuo.model;

import android.content.Context;

import java.io.File;

/**
 * The H5 player package ("h5frame"): its version (createdTime) and the zip URL. The zip is
 * saved under getFileName() in getPath() and unpacked there.
 */
public class H5Templete {

	private static final String H5_DIR = "h5";

	private long createdTime;
	private String url;

	public H5Templete(long createdTime, String url) {
		this.createdTime = createdTime;
		this.url = url;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * The last path segment of url, e.g. "common.zip" for "x/common.zip". The bundled package is
	 * opened from assets under this name.
	 */
	public String getFileName() {
		return url.substring(url.lastIndexOf('/') + 1);
	}

	/**
	 * The directory the package is unpacked into; the same for every version, since it is
	 * deleted before each new download.
	 */
	public String getPath(Context context) {
		return new File(context.getFilesDir(), H5_DIR).getAbsolutePath();
	}

	@Override
	public String toString() {
		return "H5Templete [createdTime=" + createdTime + ", url=" + url + "]";
	}
}
