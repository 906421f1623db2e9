package com.ralsadex.lehuo.model;

import java.io.Serializable;

/**
 * A hot tag from "hottaglist" (also cached in the tag table): icon for tiles and lists, image for
 * the tag page header, and its story and view counts.
 */
public class Tag implements Serializable {

	private static final long serialVersionUID = 1L;

	private int tagId;
	private String name;
	private String description;
	private String image;
	private String icon;
	private int storyCount;
	private long viewCount;

	public Tag(int tagId, String name, String description, String image, String icon,
			int storyCount, long viewCount) {
		this.tagId = tagId;
		this.name = name;
		this.description = description;
		this.image = image;
		this.icon = icon;
		this.storyCount = storyCount;
		this.viewCount = viewCount;
	}

	public int getTagId() {
		return tagId;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getImage() {
		return image;
	}

	public String getIcon() {
		return icon;
	}

	public int getStoryCount() {
		return storyCount;
	}

	public long getViewCount() {
		return viewCount;
	}
}
