package com.ralsadex.lehuo.http;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The multipart/form-data body of a MultipartRequest: text parts (UTF-8), file parts and raw
 * byte parts, in the order added.
 */
public class MultipartEntity {

	private static final ContentType TEXT_UTF_8 = ContentType.create("text/plain", Consts.UTF_8);

	private final MultipartEntityBuilder mBuilder = MultipartEntityBuilder.create()
			.setCharset(Consts.UTF_8);
	private HttpEntity mEntity;

	public void addStringPart(String key, String value) {
		mBuilder.addTextBody(key, value, TEXT_UTF_8);
	}

	public void addFilePart(String key, File file) {
		mBuilder.addBinaryBody(key, file);
	}

	public void addBinaryPart(String key, byte[] data) {
		mBuilder.addBinaryBody(key, data);
	}

	/** Content-Type header value, including the boundary. */
	public String getContentType() {
		return getEntity().getContentType().getValue();
	}

	public long getContentLength() {
		return getEntity().getContentLength();
	}

	public void writeTo(OutputStream out) throws IOException {
		getEntity().writeTo(out);
	}

	/** Built once, after all parts are added, so the header and the body share one boundary. */
	private HttpEntity getEntity() {
		if (mEntity == null) {
			mEntity = mBuilder.build();
		}
		return mEntity;
	}
}
