/*
 * Plain mutable holder of a track's id, name, author and url, each read and written through its
 * own getter and setter with no checks.
 */
package com.ralsadex.lehuo.model;

/**
 * One background-music track from "musiclist" (also cached in the music table).
 */
public class Music {

	/**
	 * With no constructor declared, a new instance starts with musicId 0 and null strings until
	 * the setters run.
	 */
	private int musicId;
	private String name;
	private String author;
	private String url;

	public int getMusicId() {
		return musicId;
	}

	public void setMusicId(int musicId) {
		this.musicId = musicId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
