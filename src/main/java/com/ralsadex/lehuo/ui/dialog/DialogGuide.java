/*
 * A bare dialog in the full-screen style; callers supply its content and behavior.
 */
package com.ralsadex.lehuo.ui.dialog;

import android.app.Dialog;
import android.content.Context;

import com.ralsadex.lehuo.R;

public class DialogGuide extends Dialog {

	public DialogGuide(Context context) {
		super(context, R.style.Dialog_Fullscreen);
	}
}
