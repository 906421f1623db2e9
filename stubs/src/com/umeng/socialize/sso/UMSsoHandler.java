/*
 * Stand-in for the Umeng social SDK (sign-in and share service), which can't be had here:
 * the base of the single-sign-on handlers. A handler stands for one platform and owns one
 * activity request code, by which the service config finds it again
 * (mController.getConfig().getSsoHandler(requestCode) in the activities' onActivityResult).
 */
package com.umeng.socialize.sso;

import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.SocializeConfig;

public abstract class UMSsoHandler {

	/** Request codes of the handlers: this base plus the platform's ordinal. */
	private static final int REQUEST_CODE_BASE = 0x5E00;

	/** The platform this handler signs in to. */
	public abstract SHARE_MEDIA getPlatform();

	/** The activity request code this handler answers to. */
	public int getRequestCode() {
		return REQUEST_CODE_BASE + getPlatform().ordinal();
	}

	/**
	 * Takes the result of the sign-in screen. The stand-in signs in without leaving the app
	 * (UMSocialService.doOauthVerify answers by itself), so no result is pending here.
	 */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}

	/** Makes this handler known to every service's config. */
	public void addToSocialSDK() {
		SocializeConfig.addToAllConfigs(this);
	}
}
