/*
 * Holds the result of an update check: a flag and, when present, the details of the newer version.
 */
package com.ralsadex.lehuo.model;

/**
 * 版本更新
 *
 */
public class VersionBean {
    
	private int haveNew;
	private NewVersion newVersion;
	
	public int getHaveNew() {
		return haveNew;
	}
	public void setHaveNew(int haveNew) {
		this.haveNew = haveNew;
	}
	public NewVersion getNewVersion() {
		return newVersion;
	}
	public void setNewVersion(NewVersion newVersion) {
		this.newVersion = newVersion;
	}
	
	/**
	 * An inner non-static class, so each NewVersion instance is tied to an enclosing VersionBean.
	 */
	public class NewVersion {
		public int version;
		public String name;
		public String description ;
		public int upgradeType;
		public long createdTime;
		public String url ;
		
		@Override
		public String toString() {
			return "NewVersion [version=" + version + ", name=" + name
					+ ", description=" + description + ", forceUpgrade="
					+ upgradeType + ", createdTime=" + createdTime + ", url="
					+ url + "]";
		}
		
	}

	@Override
	public String toString() {
		// A missing newVersion prints as empty rather than "null".
		return "VersionBean [haveNew=" + haveNew + ", newVersion="
				+ (newVersion == null ? "" : newVersion.toString()) + "]";
	}
	
	
}
