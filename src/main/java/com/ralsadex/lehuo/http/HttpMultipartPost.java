/*
 * Sends a multipart POST on a new background thread and reports back through a Handler bound to
 * the main looper. Upload progress reaches the ProgressListener as a percentage, and the final
 * response text goes to HTTPClient.parseResult together with the callback. Each execute call
 * builds its own client and parts, and shuts the client down afterwards. totalSize is written by
 * the worker thread and read by the progress hook.
 */
package com.ralsadex.lehuo.http;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class HttpMultipartPost {

	/**
	 * Handler message codes: 1 carries an Integer percentage, and 2 carries the response body
	 * String, which is null when the request failed.
	 */
	private static final int SMG_PROGRESS = 1;
	private static final int SMG_FINISH = 2;
	private String mUrl = null;
	private HTTPCallback mCallBack;
	private CustomMultipartEntity.ProgressListener mListener;

	/**
	 * Set just before the request runs, so the progress hook divides by it only once it is known.
	 */
	private long totalSize;// total size of the multipart body in bytes

	public HttpMultipartPost(String url, HTTPCallback callBack,
			CustomMultipartEntity.ProgressListener listener) {
		this.mUrl = url;
		this.mCallBack = callBack;
		this.mListener = listener;
	}

	public void execute(HashMap<String, Object> params) {
		new Thread() {
			@Override
			public void run() {
				String serverResponse = null;

				// A new client is built for each upload, with a 10-second connect timeout and a
				// 60-second socket read timeout.
				HttpClient httpclient = new DefaultHttpClient();
				httpclient.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT, 10 * 1000);
				httpclient.getParams().setParameter(
						CoreConnectionPNames.SO_TIMEOUT, 60 * 1000);
				HttpContext localContext = new BasicHttpContext();
				HttpPost httpPost = new HttpPost(mUrl);

				try {
					CustomMultipartEntity multipartContent = new CustomMultipartEntity(
							new CustomMultipartEntity.ProgressListener() {
								@Override
								public void transferred(int num) {
									// The percentage is bytes sent divided by totalSize, times
									// 100, then truncated; 250 of 1000 bytes gives 25. The float
									// cast avoids integer division to 0.
									Message msg = mHandler
											.obtainMessage(
													SMG_PROGRESS,
													(int) ((num / (float) totalSize) * 100));
									mHandler.sendMessage(msg);
								}

								@Override
								public boolean isConnected() {
									return mListener.isConnected();
								}
							});

					Iterator<Entry<String, Object>> iterator = params
							.entrySet().iterator();
					while (iterator.hasNext()) {
						Entry<String, Object> entry = iterator.next();
						Object value = entry.getValue();
						String key = entry.getKey();
						// Files become FileBody parts, other non-null values become their
						// toString() as UTF-8 text, and null values become an empty text part, so
						// every key is sent.
						if (value instanceof File) {
							multipartContent.addPart(key,
									new FileBody((File) value));
						} else if (value != null) {
							multipartContent
									.addPart(
											key,
											new StringBody(value.toString(),
													Charset.forName("UTF-8")));
						} else {
							multipartContent.addPart(key, new StringBody("",
									Charset.forName("UTF-8")));
						}
					}

					totalSize = multipartContent.getContentLength();

					httpPost.setEntity(multipartContent);
					HttpResponse response = httpclient.execute(httpPost,
							localContext);
					serverResponse = EntityUtils.toString(response.getEntity());
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					httpclient.getConnectionManager().shutdown();
				}
				Message msg = mHandler.obtainMessage(SMG_FINISH, serverResponse);
				mHandler.sendMessage(msg);
			}
		}.start();
	}

	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		// Runs on the main thread. Progress is dropped when no listener was given, and the result
		// is parsed only when a callback exists.
		public void handleMessage(android.os.Message msg) {
			if (msg.what == SMG_PROGRESS) {
				if (mListener != null) {
					mListener.transferred((Integer) msg.obj);
				}
			} else if (msg.what == SMG_FINISH) {
				if (mCallBack != null) {
					HTTPClient.parseResult((String) msg.obj, mCallBack);
				}
			}
			super.handleMessage(msg);
		}
	};
}
