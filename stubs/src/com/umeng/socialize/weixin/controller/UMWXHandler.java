/*
 * Stand-in for the Umeng social SDK (sign-in and share service), which can't be had here:
 * the WeChat handler; setToCircle(true) makes it the WeChat Moments handler.
 */
package com.umeng.socialize.weixin.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.sso.UMSsoHandler;

public class UMWXHandler extends UMSsoHandler {

	private boolean mToCircle;

	public UMWXHandler(Context context, String appId, String appSecret) {
	}

	@Override
	public SHARE_MEDIA getPlatform() {
		return mToCircle ? SHARE_MEDIA.WEIXIN_CIRCLE : SHARE_MEDIA.WEIXIN;
	}

	public void setToCircle(boolean toCircle) {
		mToCircle = toCircle;
	}

	/** Whether a stored token may be refreshed; the stand-in has no stored token to refresh. */
	public void setRefreshTokenAvailable(boolean available) {
	}
}
