package com.ralsadex.lehuo.model;

/**
 * The current red-packet activity from "redpacketact": the icon shown on the main screen and the
 * page opened when it is tapped.
 */
public class ActBean {

	private String icon;
	private String url;

	public String getIcon() {
		return icon;
	}

	public String getUrl() {
		return url;
	}
}
