package com.ralsadex.lehuo.model;

import java.io.File;
import java.io.Serializable;

/**
 * What a download needs: the local target file, the URL that identifies the task (baseUrl, the key
 * of the task_info row) and the URL actually fetched (realUrl).
 * dlLocalFile is transient: Gson cannot reflect into java.io.File on current JDKs, and templates
 * parsed from the server have no local file yet.
 */
public class DLInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public transient File dlLocalFile;
	public String baseUrl;
	public String realUrl;

	public DLInfo(File dlLocalFile, String baseUrl, String realUrl) {
		this.dlLocalFile = dlLocalFile;
		this.baseUrl = baseUrl;
		this.realUrl = realUrl;
	}
}
