/*
 * Opens a connection through NetUtil on a new thread, streams the reply into a file named after
 * the URL's last segment, and reports to the listener. The listener must be set before
 * startDownLoad, since every report calls it. getDownloadFile and delFile use the file chosen by
 * the latest startDownLoad.
 */
package com.ralsadex.lehuo.manage;

import com.ralsadex.lehuo.util.LogUtil;
import com.ralsadex.lehuo.util.NetUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.apache.commons.io.IOUtils;

/**
 * Downloads one file (the app update APK) over HTTP on a worker thread and reports through
 * ProgressManagerInterface: what 1 = progress in percent, 2 = finished (100), 3 = failed (0).
 * Callbacks come on the download thread.
 */
public class MyDownLoadManager {

	public static final int WHAT_PROGRESS = 1;
	public static final int WHAT_FINISH = 2;
	public static final int WHAT_FAIL = 3;

	private static final int READ_TIMEOUT = 30 * 1000;

	public interface ProgressManagerInterface {
		void progress(int what, int progress);
	}

	private ProgressManagerInterface mListener;
	private File mDownloadFile;

	public void setOnProgressListener(ProgressManagerInterface listener) {
		mListener = listener;
	}

	/** Fetches url into dir; the file name is the last path segment of the url. */
	public void startDownLoad(final String url, final String dir) {
		// Set before the thread starts, so getDownloadFile returns the target at once; for
		// example, a URL ending in /files/app.apk gives app.apk.
		mDownloadFile = new File(dir, getFileName(url));
		new Thread() {
			@Override
			public void run() {
				download(url, mDownloadFile);
			}
		}.start();
	}

	public File getDownloadFile() {
		return mDownloadFile;
	}

	/** Deletes the (partly) downloaded file. */
	public void delFile() {
		mDownloadFile.delete();
	}

	private void download(String url, File file) {
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			conn = NetUtil.buildConnection(url);
			conn.setReadTimeout(READ_TIMEOUT);
			// This is -1 when the server sends no length; then no progress is reported, only
			// finish or fail.
			long total = conn.getContentLength();
			in = new BufferedInputStream(conn.getInputStream());
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8 * 1024];
			long done = 0;
			int lastPercent = -1;
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				done += len;
				if (total > 0) {
					// For example, total 1,000,000 and done 24,576 gives 2. 100 is held back here,
					// so only WHAT_FINISH reports it.
					int percent = (int) (done * 100 / total);
					if (percent != lastPercent && percent < 100) {
						lastPercent = percent;
						sendProgress(WHAT_PROGRESS, percent);
					}
				}
			}
			out.flush();
			// Closed before WHAT_FINISH so the listener sees a complete file; setting out to null
			// stops the finally block from closing it again.
			out.close();
			out = null;
			sendProgress(WHAT_FINISH, 100);
		} catch (Exception e) {
			LogUtil.e("MyDownLoadManager", "download failed: " + e);
			IOUtils.closeQuietly(out);
			out = null;
			// The partial file stays on disk; delFile removes it.
			sendProgress(WHAT_FAIL, 0);
		} finally {
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void sendProgress(int what, int progress) {
		mListener.progress(what, progress);
	}

	private static String getFileName(String url) {
		return url.substring(url.lastIndexOf('/') + 1);
	}
}
