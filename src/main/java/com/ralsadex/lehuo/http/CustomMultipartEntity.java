package com.ralsadex.lehuo.http;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Multipart body that reports how many bytes have been written while it is sent, and aborts the
 * send (IOException) once the listener says the connection is no longer wanted.
 */
public class CustomMultipartEntity extends org.apache.http.entity.mime.MultipartEntity {

	private final ProgressListener listener;

	public CustomMultipartEntity(ProgressListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		super.writeTo(new CountingOutputStream(outstream, getContentLength(), listener));
	}

	public static interface ProgressListener {
		/** num: bytes written so far. */
		void transferred(int num);

		/** false cancels the upload. */
		boolean isConnected();
	}

	/** Counts the bytes passing through; reports each time the whole percentage changes. */
	public static class CountingOutputStream extends FilterOutputStream {

		private final ProgressListener listener;
		private final long total;
		private long transferred;
		private long lastPercent = -1;

		public CountingOutputStream(OutputStream out, long total, ProgressListener listener) {
			super(out);
			this.total = total;
			this.listener = listener;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			checkConnected();
			out.write(b, off, len);
			count(len);
		}

		@Override
		public void write(int b) throws IOException {
			checkConnected();
			out.write(b);
			count(1);
		}

		private void checkConnected() throws IOException {
			if (!listener.isConnected()) {
				throw new IOException("upload cancelled");
			}
		}

		private void count(int len) {
			transferred += len;
			// Unknown length (-1): report every write.
			long percent = total > 0 ? transferred * 100 / total : transferred;
			if (percent != lastPercent) {
				lastPercent = percent;
				listener.transferred((int) transferred);
			}
		}
	}
}
