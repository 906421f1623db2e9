package com.ralsadex.lehuo.template;

import java.io.File;

/**
 * Callbacks of one DLManager download (or asset copy), called on the download threads.
 */
public abstract class DLTaskListener {

	/** The download of url into a file named fileName starts. */
	public abstract void onStart(String fileName, String url);

	/** Overall progress, 0-100. */
	public abstract void onProgress(int progress);

	/** The whole file is in place. */
	public abstract void onFinish(File file);

	public abstract void onStop();

	public abstract void onError(String error);

	/**
	 * Network check before the download: netType 0 = no network (the download is dropped
	 * whatever this returns), 5 = not on Wi-Fi (returning false drops the download). By default
	 * downloads run on any network.
	 */
	public boolean onConnect(int netType, String msg) {
		return true;
	}
}
