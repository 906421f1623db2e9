/*
 * Login-choice dialog with two entries, login_wx and login_sina, each forwarding a tap to the
 * matching listener method with isVerify set to false. Unlike the other dialogs in this package it
 * does not dismiss itself on a click, so the caller has to close it.
 */
package com.ralsadex.lehuo.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.ralsadex.lehuo.R;

/**
 * 选择登录方式的弹框
 * 
 */
public class DialogLogin extends Dialog implements View.OnClickListener {

	// 点击登录方式后的回调对象
	private OnClickListener mListener;
	private View login_wx;
	private View login_sina;
	private View ll_login;
	public DialogLogin(Context context, OnClickListener listener) {
		super(context, R.style.dlg);
		initDialog(listener);
	}

	/**
	 * 初始化布局
	 */
	private void initDialog(OnClickListener listener) {
		setContentView(R.layout.dialog_login);
		login_wx = this.findViewById(R.id.login_wx);
		login_sina = this.findViewById(R.id.login_sina);
		ll_login = this.findViewById(R.id.ll_login);
		login_wx.setOnClickListener(this);
		login_sina.setOnClickListener(this);
		mListener = listener;
	}

	@Override
	public void onClick(View v) {
		// Taps are dropped when no listener was given, and only the two login views are
		// registered.
		if (mListener != null) {
			if (v.getId() == R.id.login_sina) {
				mListener.loginSina(false);
			} else if (v.getId() == R.id.login_wx) {
				mListener.loginWX(false);
			} 
		}
	}

	public interface OnClickListener {
		public void loginWX(boolean isVerify);

		public void loginSina(boolean isVerify);
	}
}
