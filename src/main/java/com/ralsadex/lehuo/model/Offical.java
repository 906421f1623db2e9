package com.ralsadex.lehuo.model;

/**
 * Official share text ("getwenan") for one type ("app" | "story") and channel ("weibo" |
 * "tencent" | "other"). content may hold the placeholders #App_Name#, #Story_Name# and #url#.
 */
public class Offical {

	private String type;
	private String channel;
	private String title;
	private String content;
	private String link;
	private String image;

	public Offical(String type, String channel, String title, String content, String link,
			String image) {
		this.type = type;
		this.channel = channel;
		this.title = title;
		this.content = content;
		this.link = link;
		this.image = image;
	}

	public String getType() {
		return type;
	}

	public String getChannel() {
		return channel;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getLink() {
		return link;
	}

	public String getImage() {
		return image;
	}
}
