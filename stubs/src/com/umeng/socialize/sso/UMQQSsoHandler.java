/*
 * Stand-in for the Umeng social SDK (sign-in and share service), which can't be had here:
 * the QQ sign-on handler.
 */
package com.umeng.socialize.sso;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class UMQQSsoHandler extends UMSsoHandler {

	public UMQQSsoHandler(Activity activity, String appId, String appKey) {
	}

	@Override
	public SHARE_MEDIA getPlatform() {
		return SHARE_MEDIA.QQ;
	}

	/**
	 * The link of QQ shares that carry none; the app's QQ shares always carry their own
	 * (QQShareContent.setTargetUrl), so the stand-in does not keep it.
	 */
	public void setTargetUrl(String targetUrl) {
	}
}
