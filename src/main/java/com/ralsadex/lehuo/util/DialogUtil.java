/*
 * Keeps one static full-screen dialog that cannot be cancelled; each show call replaces the stored
 * reference, so isShowing and closeDialog act only on the latest dialog.
 */
package com.ralsadex.lehuo.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.ralsadex.lehuo.R;

public class DialogUtil {
	private static Dialog mDialog;

	public static void showFullScreenDialog(Context context, View view) {
		mDialog = new Dialog(context, R.style.Dialog_Fullscreen);
		mDialog.setContentView(view);
		// The back key cannot close it, so closeDialog is the only way out.
		mDialog.setCancelable(false);
		mDialog.show();
	}

	public static boolean isShowing() {
		if (mDialog != null) {
			return mDialog.isShowing();
		} else {
			return false;
		}
	}

	public static void closeDialog() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}

}
