/*
 * Stand-in for the Umeng social SDK (sign-in and share service), which can't be had here:
 * a service's configuration, which keeps the single-sign-on handlers by their request code.
 */
package com.umeng.socialize.controller;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SocializeConfig {

	/** Handlers added with UMSsoHandler.addToSocialSDK(), seen by every config. */
	private static final Map<Integer, UMSsoHandler> sAllConfigsHandlers = new HashMap<Integer, UMSsoHandler>();

	private final Map<Integer, UMSsoHandler> mHandlers = new HashMap<Integer, UMSsoHandler>();
	private List<SHARE_MEDIA> mPlatforms = Collections.emptyList();

	public static void addToAllConfigs(UMSsoHandler handler) {
		synchronized (sAllConfigsHandlers) {
			sAllConfigsHandlers.put(handler.getRequestCode(), handler);
		}
	}

	/** Keeps the handler; a later one for the same platform takes its place. */
	public synchronized void setSsoHandler(UMSsoHandler handler) {
		mHandlers.put(handler.getRequestCode(), handler);
	}

	/** The handler that owns this request code, or null. */
	public synchronized UMSsoHandler getSsoHandler(int requestCode) {
		UMSsoHandler handler = mHandlers.get(requestCode);
		if (handler == null) {
			synchronized (sAllConfigsHandlers) {
				handler = sAllConfigsHandlers.get(requestCode);
			}
		}
		return handler;
	}

	/** The platforms offered by the share picker (UMSocialService.openShare). */
	public synchronized void setPlatforms(SHARE_MEDIA... platforms) {
		mPlatforms = Arrays.asList(platforms);
	}

	synchronized List<SHARE_MEDIA> getPlatforms() {
		return mPlatforms;
	}
}
