package com.ralsadex.lehuo.model;

import java.util.ArrayList;

/**
 * One page of a sticker type's stickers, with its paging counters.
 */
public class StickerList {

	private int totalCount;
	private int totalPage;
	private int pageSize;
	private int pageNo;
	private ArrayList<Sticker> list;

	public int getTotalCount() {
		return totalCount;
	}

	/**
	 * The stickers of this page (JSON key "list").
	 */
	public ArrayList<Sticker> getStickerList() {
		return list;
	}
}
