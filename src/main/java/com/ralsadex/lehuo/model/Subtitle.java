package com.ralsadex.lehuo.model;

/**
 * A suggested caption from "templatetextlist"; textId is reported back by "clicktext" when it
 * is picked.
 */
public class Subtitle {

	private String textId;
	private String text;

	public String getTextId() {
		return textId;
	}

	public String getText() {
		return text;
	}
}
