package com.ralsadex.lehuo.model;

import java.io.Serializable;

/**
 * A suggested caption from "templatetextlist"; textId is reported back by "clicktext" when it
 * is picked.
 */
public class Subtitle implements Serializable {

	private static final long serialVersionUID = 1L;

	private String textId;
	private String text;

	public String getTextId() {
		return textId;
	}

	public String getText() {
		return text;
	}

	@Override
	public String toString() {
		return "Subtitle [textId=" + textId + ", text=" + text + "]";
	}
}
