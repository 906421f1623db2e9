/*
 * Stand-in for the Umeng social SDK (sign-in and share service), which can't be had here:
 * the content of a share to DOUBAN, which also names the app's web site.
 */
package com.umeng.socialize.media;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class DoubanShareContent extends BaseShareContent {

	private String mAppWebSite;

	@Override
	public SHARE_MEDIA getTargetPlatform() {
		return SHARE_MEDIA.DOUBAN;
	}

	public void setAppWebSite(String appWebSite) {
		mAppWebSite = appWebSite;
	}

	public String getAppWebSite() {
		return mAppWebSite;
	}
}
