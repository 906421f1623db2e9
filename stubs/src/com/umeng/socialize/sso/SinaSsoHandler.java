/*
 * Stand-in for the Umeng social SDK (sign-in and share service), which can't be had here:
 * the Sina Weibo sign-on handler.
 */
package com.umeng.socialize.sso;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class SinaSsoHandler extends UMSsoHandler {

	@Override
	public SHARE_MEDIA getPlatform() {
		return SHARE_MEDIA.SINA;
	}
}
