package com.ralsadex.lehuo.model;

import java.util.List;

/**
 * One page of suggested captions from "templatetextlist", with its paging counters.
 */
public class SubtitleList {

	private int totalCount;
	private int totalPage;
	private int pageSize;
	private int pageNo;
	private List<Subtitle> list;

	public int getTotalCount() {
		return totalCount;
	}

	public List<Subtitle> getList() {
		return list;
	}
}
