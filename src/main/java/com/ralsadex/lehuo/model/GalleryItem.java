package com.ralsadex.lehuo.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One local photo (mediaType 0) or video (mediaType 1) with its modification time in ms. Items of
 * the same day (getDisTime) share a header id in the album grid.
 */
public class GalleryItem {

	private String path;
	private long time;
	private int mediaType;
	private int headerId;
	private String disTime;

	public GalleryItem(String path, long time) {
		this(path, time, 0);
	}

	public GalleryItem(String path, long time, int mediaType) {
		this.path = path;
		this.time = time;
		this.mediaType = mediaType;
		this.disTime = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(time));
	}

	public String getPath() {
		return path;
	}

	public long getTime() {
		return time;
	}

	public int getMediaType() {
		return mediaType;
	}

	public int getHeaderId() {
		return headerId;
	}

	public void setHeaderId(int headerId) {
		this.headerId = headerId;
	}

	/**
	 * The day label of the item, "yyyy-MM-dd".
	 */
	public String getDisTime() {
		return disTime;
	}
}
