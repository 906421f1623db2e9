package com.ralsadex.lehuo.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One page of an album's content from "albumcontent", with its paging counters.
 */
public class CloudMediaListBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private int totalCount;
	private int totalPage;
	private int pageSize;
	private int pageNo;
	private ArrayList<CloudMedaiItemBean> list;

	public int getTotalCount() {
		return totalCount;
	}

	public ArrayList<CloudMedaiItemBean> getList() {
		return list;
	}

	@Override
	public String toString() {
		return "CloudMediaListBean [totalCount=" + totalCount + ", totalPage=" + totalPage
				+ ", pageSize=" + pageSize + ", pageNo=" + pageNo + ", list=" + list + "]";
	}
}
