package com.ralsadex.lehuo.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of suggested captions from "templatetextlist", with its paging counters.
 */
public class SubtitleList implements Serializable {

	private static final long serialVersionUID = 1L;

	private int totalCount;
	private int totalPage;
	private int pageSize;
	private int pageNo;
	private List<Subtitle> list = new ArrayList<Subtitle>();

	public int getTotalCount() {
		return totalCount;
	}

	/**
	 * Never null, since the caller adds it to its list as is.
	 */
	public List<Subtitle> getList() {
		if (list == null) {
			list = new ArrayList<Subtitle>();
		}
		return list;
	}

	@Override
	public String toString() {
		return "SubtitleList [totalCount=" + totalCount + ", totalPage=" + totalPage
				+ ", pageSize=" + pageSize + ", pageNo=" + pageNo + ", list=" + list + "]";
	}
}
