package com.ralsadex.lehuo.model;

import java.io.Serializable;

/**
 * Like state of one story from "storylikecount": the number of likes and whether the current user
 * has liked it (0 = not liked).
 */
public class PraiseBean implements Serializable {

	private static final long serialVersionUID = 1L;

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

	public void setIsLike(int isLike) {
		this.isLike = isLike;
	}

	@Override
	public String toString() {
		return "PraiseBean [likeCount=" + likeCount + ", isLike=" + isLike + "]";
	}
}
