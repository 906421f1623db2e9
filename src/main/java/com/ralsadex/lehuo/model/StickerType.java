package com.ralsadex.lehuo.model;

/**
 * A sticker category ("stickertypes"), one tab of the sticker screen.
 */
public class StickerType {

	private int id;
	private String name;

	public StickerType() {
	}

	public StickerType(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
