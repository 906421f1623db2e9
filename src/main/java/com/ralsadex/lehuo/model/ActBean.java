package com.ralsadex.lehuo.model;

import java.io.Serializable;

/**
 * The current red-packet activity from "redpacketact": the icon shown on the main screen and the
 * page opened when it is tapped.
 */
public class ActBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String icon;
	private String url;

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public String toString() {
		return "ActBean [icon=" + icon + ", url=" + url + "]";
	}
}
