package com.ralsadex.lehuo.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One page of a sticker type's stickers, with its paging counters.
 */
public class StickerList implements Serializable {

	private static final long serialVersionUID = 1L;

	private int totalCount;
	private int totalPage;
	private int pageSize;
	private int pageNo;
	private ArrayList<Sticker> list = new ArrayList<Sticker>();

	public int getTotalCount() {
		return totalCount;
	}

	/**
	 * The stickers of this page (JSON key "list"); never null.
	 */
	public ArrayList<Sticker> getStickerList() {
		if (list == null) {
			list = new ArrayList<Sticker>();
		}
		return list;
	}

	@Override
	public String toString() {
		return "StickerList [totalCount=" + totalCount + ", totalPage=" + totalPage
				+ ", pageSize=" + pageSize + ", pageNo=" + pageNo + ", list=" + list + "]";
	}
}
