/*
 * Stand-in for the Umeng push SDK, which can't be had here: the push switch. It keeps whether
 * push is on and the message handler the app set, which a run can fetch (getMessageHandler) to
 * hand it a message.
 */
package com.umeng.message;

import android.content.Context;

public class PushAgent {

	private static PushAgent sInstance;

	private volatile boolean mEnabled;
	private volatile UmengMessageHandler mMessageHandler;

	private PushAgent() {
	}

	public static synchronized PushAgent getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new PushAgent();
		}
		return sInstance;
	}

	public void enable() {
		mEnabled = true;
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	/** Reports the app's start to the push service's statistics; the stand-in has none to tell. */
	public void onAppStart() {
	}

	public void setMessageHandler(UmengMessageHandler handler) {
		mMessageHandler = handler;
	}

	public UmengMessageHandler getMessageHandler() {
		return mMessageHandler;
	}
}
