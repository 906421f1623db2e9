package com.ralsadex.lehuo.model;

import java.io.Serializable;

/**
 * One sticker image of a sticker type (type = StickerType id).
 */
public class Sticker implements Serializable {

	private static final long serialVersionUID = 1L;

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

	@Override
	public String toString() {
		return "Sticker [id=" + id + ", type=" + type + ", url=" + url + "]";
	}
}
