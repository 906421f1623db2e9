/*
 * Stand-in for the Umeng push SDK, which can't be had here: the device's push registration id,
 * taken from the stand-in's settings (PushStandIn.registrationId).
 */
package com.umeng.message;

import android.content.Context;

public class UmengRegistrar {

	public static String getRegistrationId(Context context) {
		String id = PushStandIn.registrationId;
		return id == null ? "" : id;
	}
}
