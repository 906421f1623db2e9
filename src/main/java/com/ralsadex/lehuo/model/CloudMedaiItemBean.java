package com.ralsadex.lehuo.model;

/**
 * One photo or video in a cloud album (contentType 1 = image, 2 = video), from "albumcontent" and
 * the "addalbumcontent" upload reply. Items are compared by identity.
 */
public class CloudMedaiItemBean {

	private long albumId;
	private long contentId;
	private int contentType;
	private String coverPic;
	private String url;

	public CloudMedaiItemBean(long albumId, long contentId, int contentType,
			String coverPic, String url) {
		this.albumId = albumId;
		this.contentId = contentId;
		this.contentType = contentType;
		this.coverPic = coverPic;
		this.url = url;
	}

	public long getAlbumId() {
		return albumId;
	}

	public long getContentId() {
		return contentId;
	}

	public int getContentType() {
		return contentType;
	}

	public String getCoverPic() {
		return coverPic;
	}

	public String getUrl() {
		return url;
	}
}
