/*
 * Sends a multipart/form-data body through Volley and hands back the reply as text. Callers fill
 * the body through getMultiPartEntity before the request runs. Volley then calls
 * getBodyContentType and getBody, and the first of these freezes the entity, so parts added
 * afterwards are left out.
 */
package com.ralsadex.lehuo.http;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Volley request with a multipart/form-data body (see getMultiPartEntity) and a String response.
 */
public class MultipartRequest extends Request<String> {

	public interface ProgressListener {
		/** Bytes of the body produced so far out of total (-1 if unknown). */
		void transferred(long transferred, long total);
	}

	/** Told the body's progress while it is written; called on Volley's network thread. */
	public ProgressListener mProgressListener;

	private final Response.Listener<String> mListener;
	private final MultipartEntity mMultiPartEntity = new MultipartEntity();

	public MultipartRequest(int method, String url, Response.Listener<String> listener,
			Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		mListener = listener;
	}

	public MultipartEntity getMultiPartEntity() {
		return mMultiPartEntity;
	}

	@Override
	public String getBodyContentType() {
		return mMultiPartEntity.getContentType();
	}

	@Override
	public byte[] getBody() throws AuthFailureError {
		final long total = mMultiPartEntity.getContentLength();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		OutputStream out = bos;
		if (mProgressListener != null) {
			// Inside this class, out is FilterOutputStream's own field, that is bos, not the local
			// variable. Progress therefore counts bytes copied into memory, not bytes sent over
			// the network.
			out = new FilterOutputStream(bos) {
				private long count;

				// Overridden so a block is counted and reported once; the inherited version would
				// write and report it byte by byte.
				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					out.write(b, off, len);
					count += len;
					mProgressListener.transferred(count, total);
				}

				@Override
				public void write(int b) throws IOException {
					out.write(b);
					count++;
					mProgressListener.transferred(count, total);
				}
			};
		}
		try {
			mMultiPartEntity.writeTo(out);
		} catch (IOException e) {
			VolleyLog.e("IOException writing to ByteArrayOutputStream");
			// getBody may only throw AuthFailureError, so the IOException is wrapped in one.
			throw new AuthFailureError("Could not build multipart body", e);
		}
		return bos.toByteArray();
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		String parsed;
		try {
			// The charset comes from the Content-Type header, or UTF-8 if the header names none;
			// an unknown charset falls back to the platform default.
			parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			parsed = new String(response.data);
		}
		return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(String response) {
		mListener.onResponse(response);
	}
}
