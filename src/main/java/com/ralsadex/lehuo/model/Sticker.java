package com.ralsadex.lehuo.model;

/**
 * One sticker image of a sticker type (type = StickerType id).
 */
public class Sticker {

	private int id;
	private int type;
	private String url;

	public Sticker(int id, int type, String url) {
		this.id = id;
		this.type = type;
		this.url = url;
	}

	public int getId() {
		return id;
	}

	public int getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}
}
