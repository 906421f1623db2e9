package com.ralsadex.lehuo.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of a category's music from "musiclist", with its paging counters.
 */
public class MusicList implements Serializable {

	private static final long serialVersionUID = 1L;

	private int totalCount;
	private int totalPage;
	private int pageSize;
	private int pageNo;
	private List<Music> list = new ArrayList<Music>();

	public int getTotalCount() {
		return totalCount;
	}

	/**
	 * Never null, since callers add it to their list as is.
	 */
	public List<Music> getList() {
		if (list == null) {
			list = new ArrayList<Music>();
		}
		return list;
	}

	@Override
	public String toString() {
		return "MusicList [totalCount=" + totalCount + ", totalPage=" + totalPage + ", pageSize="
				+ pageSize + ", pageNo=" + pageNo + ", list=" + list + "]";
	}
}
