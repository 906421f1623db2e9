/*
 * Stand-in for the Umeng push SDK, which can't be had here: the device's push registration id.
 * The stand-in device is registered under one fixed id.
 */
package com.umeng.message;

import android.content.Context;

public class UmengRegistrar {

	private static final String REGISTRATION_ID = "standin_device_token";

	public static String getRegistrationId(Context context) {
		return REGISTRATION_ID;
	}
}
