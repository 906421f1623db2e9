package com.ralsadex.lehuo.model;

import java.util.ArrayList;

/**
 * One page of an album's content from "albumcontent", with its paging counters.
 */
public class CloudMediaListBean {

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
}
