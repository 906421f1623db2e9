package com.ralsadex.lehuo.model;

/**
 * Like state of one story from "storylikecount": the number of likes and whether the current user
 * has liked it (0 = not liked).
 */
public class PraiseBean {

	private int likeCount;
	private int isLike;

	public int getLikeCount() {
		return likeCount;
	}

	public void setLikeCount(int likeCount) {
		this.likeCount = likeCount;
	}

	public int getIsLike() {
		return isLike;
	}
}
