package com.ralsadex.lehuo.model;

import java.io.Serializable;
import java.util.List;

/**
 * One page of cloud albums from "albumlist". CloudGallery is an inner (non-static) class, so the
 * DAO builds it as new CloudGalleryBean().new CloudGallery(); both are Serializable because an
 * album travels in Intents together with its enclosing bean.
 */
public class CloudGalleryBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private int totalCount;
	private int totalPage;
	private int pageSize;
	private int pageNo;
	private List<CloudGallery> list;

	public List<CloudGallery> getList() {
		return list;
	}

	/**
	 * One cloud album. The DB column for createdTime is createTime.
	 */
	public class CloudGallery implements Serializable {

		private static final long serialVersionUID = 1L;

		private long albumId;
		private String title;
		private String description;
		private String coverPic;
		private long createdTime;

		public long getAlbumId() {
			return albumId;
		}

		public void setAlbumId(long albumId) {
			this.albumId = albumId;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public String getCoverpic() {
			return coverPic;
		}

		public void setCoverpic(String coverPic) {
			this.coverPic = coverPic;
		}

		public long getCreatedTime() {
			return createdTime;
		}

		public void setCreatedTime(long createdTime) {
			this.createdTime = createdTime;
		}

		@Override
		public String toString() {
			return "CloudGallery [albumId=" + albumId + ", title=" + title + ", description="
					+ description + ", coverPic=" + coverPic + ", createdTime=" + createdTime + "]";
		}
	}
}
