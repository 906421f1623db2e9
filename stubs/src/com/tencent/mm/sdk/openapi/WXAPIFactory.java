/*
 * Stand-in for the WeChat open SDK, which can't be had here: makes the handle on the WeChat
 * app, which answers whether WeChat is installed as the stand-in's setting
 * (com.tencent.mm.sdk.WXStandIn) says; an installed WeChat supports the API.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.WXStandIn;

public class WXAPIFactory {

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			/** Registering needs an app id and WeChat on the device. */
			@Override
			public boolean registerApp(String id) {
				return id != null && WXStandIn.appInstalled;
			}

			@Override
			public boolean isWXAppInstalled() {
				return WXStandIn.appInstalled;
			}

			@Override
			public boolean isWXAppSupportAPI() {
				return WXStandIn.appInstalled;
			}
		};
	}
}
