/*
 * Stand-in for the WeChat open SDK, which can't be had here: the stand-in's setting. A test or
 * run sets here whether WeChat counts as installed. Nothing of this is part of the SDK the app
 * was written against.
 */
package com.tencent.mm.sdk;

public final class WXStandIn {

	/** What IWXAPI.isWXAppInstalled() answers. */
	public static volatile boolean appInstalled = true;

	private WXStandIn() {
	}

	public static void reset() {
		appInstalled = true;
	}
}
