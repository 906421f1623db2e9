/*
 * Log-out confirmation built on the dialog_logout layout: save calls onOk, cancel calls onCancel,
 * and the close view only dismisses. Each click dismisses first and then dispatches by view id.
 * setProfile and setContent depend on the views found in initDialog.
 */
package com.ralsadex.lehuo.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralsadex.lehuo.R;

/**
 * 退出登录确认弹框
 * 
 */
public class DialogLogOut extends Dialog implements View.OnClickListener {

	// 点击确定或取消后的回调对象
	private OnClickListener mListener;
	private TextView mContent;
	private Button confirm;
	private Button cancle;
	private View close;
	public DialogLogOut(Context context, OnClickListener listener) {
		super(context, R.style.dlg);
		initDialog(listener);
	}
	
	/**
	 * True makes the close view visible, and false removes it from the layout. The other
	 * constructor keeps the layout's default.
	 */
	public DialogLogOut(Context context, OnClickListener listener, boolean isgone) {
		super(context, R.style.dlg);
		initDialog(listener);
		if(isgone){
			close.setVisibility(View.VISIBLE);			
		}else{
			close.setVisibility(View.GONE);
		}
	}

	/**
	 * 初始化布局
	 */
	private void initDialog(OnClickListener listener) {
		setContentView(R.layout.dialog_logout);
		close = this.findViewById(R.id.close);
		confirm = (Button) this.findViewById(R.id.save);
		cancle = (Button) this.findViewById(R.id.cancel);
		this.findViewById(R.id.save).setOnClickListener(this);
		this.findViewById(R.id.cancel).setOnClickListener(this);
		this.findViewById(R.id.close).setOnClickListener(this);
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
	
	public DialogLogOut setContent(String content) {
		mContent.setText(content);
		return this;
	}

	@Override
	public void onClick(View v) {
		// The dialog is dismissed whatever was clicked and even with a null listener, so callbacks
		// run after it is gone.
		dismiss();
		if (mListener != null) {
			if (v.getId() == R.id.save) {
				mListener.onOk();
			} else if (v.getId() == R.id.cancel) {
				mListener.onCancel();
			} else if (v.getId() == R.id.close) {
				dismiss();
			}
		}
	}

	public interface OnClickListener {
		public void onCancel();

		public void onOk();
	}
}
