/*
 * Stand-in for the WeChat open SDK, which can't be had here: the handle on the WeChat app.
 */
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

	boolean registerApp(String appId);

	boolean isWXAppInstalled();

	boolean isWXAppSupportAPI();
}
