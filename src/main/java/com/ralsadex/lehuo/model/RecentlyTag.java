package com.ralsadex.lehuo.model;

/**
 * A tag name the user chose lately, with the time (ms) it was last used; kept in tag_recently.
 */
public class RecentlyTag {

	private String name;
	private long time;

	public RecentlyTag() {
	}

	public RecentlyTag(String name, long time) {
		this.name = name;
		this.time = time;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
}
