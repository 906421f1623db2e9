package com.ralsadex.lehuo.model;

import java.util.List;

/**
 * One page of a category's music from "musiclist", with its paging counters.
 */
public class MusicList {

	private int totalCount;
	private int totalPage;
	private int pageSize;
	private int pageNo;
	private List<Music> list;

	public int getTotalCount() {
		return totalCount;
	}

	public List<Music> getList() {
		return list;
	}
}
