/*
 * Stand-in for the Umeng push SDK, which can't be had here: the stand-in's settings. A test or
 * run sets here the device's registration id (what UmengRegistrar.getRegistrationId answers).
 * Nothing of this is part of the SDK the app was written against.
 */
package com.umeng.message;

public final class PushStandIn {

	public static final String DEFAULT_REGISTRATION_ID = "standin_device_token";

	/** The device's push registration id; "" means not registered. */
	public static volatile String registrationId = DEFAULT_REGISTRATION_ID;

	private PushStandIn() {
	}

	public static void reset() {
		registrationId = DEFAULT_REGISTRATION_ID;
	}
}
