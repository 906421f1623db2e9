/*
 * Stand-in for the Umeng social SDK (sign-in and share service), which can't be had here:
 * the content of a share to DOUBAN.
 */
package com.umeng.socialize.media;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class DoubanShareContent extends BaseShareContent {

	@Override
	public SHARE_MEDIA getTargetPlatform() {
		return SHARE_MEDIA.DOUBAN;
	}

	/** The app's web site, shown with the share; the stand-in's share record has no place for it. */
	public void setAppWebSite(String appWebSite) {
	}
}
