package com.ralsadex.lehuo.model;

import java.io.Serializable;

/**
 * One photo or video in a cloud album (contentType 1 = image, 2 = video), from "albumcontent" and
 * the "addalbumcontent" upload reply. Items are compared by identity.
 */
public class CloudMedaiItemBean implements Serializable {

	private static final long serialVersionUID = 1L;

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

	@Override
	public String toString() {
		return "CloudMedaiItemBean [albumId=" + albumId + ", contentId=" + contentId
				+ ", contentType=" + contentType + ", coverPic=" + coverPic + ", url=" + url + "]";
	}
}
