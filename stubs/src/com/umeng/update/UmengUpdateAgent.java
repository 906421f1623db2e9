/*
 * Stand-in for the Umeng app update SDK, which can't be had here: the update check behind
 * util.Util.openUpdateCheck. There is no update service to ask, so the check finds no update
 * and shows nothing (the app's own version check, HTTPManager "havenewversion", still offers
 * forced updates).
 */
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

	/** Checks for a newer version of the app; the stand-in finds none, so no dialog is shown. */
	public static void update(Context context) {
	}
}
