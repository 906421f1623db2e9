/*
 * Shows a scan result with a title, body text and two buttons: open_url calls onOk and cancel
 * calls onCancel, each after the dialog dismisses. The text setters write into views located by
 * initDialog, so they work from construction onward.
 */
package com.ralsadex.lehuo.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralsadex.lehuo.R;

/**
 * 显示扫描结果的弹框
 * 
 */
public class DialogScanResult extends Dialog implements View.OnClickListener {

	// 点击确定或取消后的回调对象
	private OnClickListener mListener;
	private TextView mContent;
	private Button confirm;
	private Button cancle;
	private TextView tv_title;
	public DialogScanResult(Context context, OnClickListener listener) {
		super(context, R.style.dlg);
		initDialog(listener);
	}

	/**
	 * 初始化布局
	 */
	private void initDialog(OnClickListener listener) {
		setContentView(R.layout.dialog_scan_result);
		confirm = (Button) this.findViewById(R.id.open_url);
		cancle = (Button) this.findViewById(R.id.cancel);
		this.findViewById(R.id.open_url).setOnClickListener(this);
		this.findViewById(R.id.cancel).setOnClickListener(this);
		tv_title = (TextView) this.findViewById(R.id.tv_title);
		mContent = (TextView) this.findViewById(R.id.tv_content);
		mListener = listener;
	}

	/**
	 * The cancel label comes first, then the confirm label.
	 */
	public void setProfile(String cancle, String comfirm){
		confirm.setText(comfirm);
		this.cancle.setText(cancle);
	}
	
	public DialogScanResult setContent(String content) {
		mContent.setText(content);
		return this;
	}
	
	/**
	 * This adds a String overload beside Dialog's own setTitle. Calls with a String therefore
	 * write to tv_title in the layout, not the window title, while CharSequence or resource-id
	 * calls still reach Dialog.
	 */
	public void  setTitle(String title){
		tv_title.setText(title);
	}

	@Override
	public void onClick(View v) {
		dismiss();
		if (mListener != null) {
			if (v.getId() == R.id.open_url) {
				mListener.onOk();
			} else if (v.getId() == R.id.cancel) {
				mListener.onCancel();
			} 
		}
	}

	public interface OnClickListener {
		public void onCancel();

		public void onOk();
	}
}
