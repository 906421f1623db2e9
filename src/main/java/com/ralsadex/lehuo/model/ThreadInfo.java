package com.ralsadex.lehuo.model;

import java.io.File;

/**
 * One download thread's byte range [start, end] of a file, kept in thread_info under id so a
 * stopped download can go on from start.
 */
public class ThreadInfo extends DLInfo {

	public int start;
	public int end;
	public String id;

	public ThreadInfo(File dlLocalFile, String baseUrl, String realUrl, int start,
			int end, String id) {
		super(dlLocalFile, baseUrl, realUrl);
		this.start = start;
		this.end = end;
		this.id = id;
	}
}
