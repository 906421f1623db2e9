package com.ralsadex.lehuo.model;

/**
 * A music category ("musictypes"), one tab of the music screen.
 */
public class MusicCategory {

	private int id;
	private String name;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
