/*
 * Shows a message dialog that the back key cannot close, so the close button is its only exit.
 * setContent fills the text, and a click dismisses the dialog before calling the listener's onOk.
 */
package com.ralsadex.lehuo.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ralsadex.lehuo.R;

/**
 * 带关闭按钮的提示弹框
 * 
 */
public class DialogClose extends Dialog implements View.OnClickListener {

	// 点击关闭后的回调对象
	private OnClickListener mListener;
	private TextView mContent;

	public DialogClose(Context context, OnClickListener listener) {
		super(context, R.style.dlg);
		initDialog(listener);
	}

	/**
	 * 初始化布局
	 */
	private void initDialog(OnClickListener listener) {
		setContentView(R.layout.dialog_close);
		this.findViewById(R.id.close).setOnClickListener(this);
		mContent = (TextView) this.findViewById(R.id.tv_content);
		mListener = listener;
		setCancelable(false);
	}

	public DialogClose setContent(String content) {
		mContent.setText(content);
		return this;
	}

	@Override
	public void onClick(View v) {
		// Dismissing first means the listener can open another dialog without this one still on
		// screen.
		dismiss();
		// With a null listener the click still closes the dialog.
		if (mListener != null) {
			if (v.getId() == R.id.close)
				mListener.onOk();
		}
	}

	public interface OnClickListener {
		public void onOk();
	}
}
