package com.ralsadex.lehuo.model;

import java.io.Serializable;

/**
 * A music category ("musictypes"), one tab of the music screen.
 */
public class MusicCategory implements Serializable {

	private static final long serialVersionUID = 1L;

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

	@Override
	public String toString() {
		return "MusicCategory [id=" + id + ", name=" + name + "]";
	}
}
