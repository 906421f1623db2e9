/*
 * Stand-in for the Umeng social SDK (sign-in and share service), which can't be had here:
 * the platforms the app signs in with or shares to. Written from the app's callers only.
 */
package com.umeng.socialize.bean;

/**
 * The sign-in and share platforms the app names.
 */
public enum SHARE_MEDIA {
	WEIXIN, WEIXIN_CIRCLE, SINA, QZONE, QQ, DOUBAN, RENREN, SMS, TENCENT, EMAIL
}
