/*
 * Loading dialog with an optional line for a percentage or text. It registers itself as its own
 * dismiss listener, so every dismiss hides that line and then forwards to any listener set through
 * setCancleListener.
 */
package com.ralsadex.lehuo.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.ralsadex.lehuo.R;

public class DialogLoading extends Dialog implements android.content.DialogInterface.OnDismissListener{

	private TextView tv_progress;
	private OnDismissListener cancleListener;
	
	public DialogLoading(Context context) {
		super(context, R.style.dlg);
		setContentView(R.layout.dialog_loading);
		tv_progress=(TextView) findViewById(R.id.progress);
		setCanceledOnTouchOutside(false);
		setOnDismissListener(this);
	}
	
	public void setCanCancle(boolean isCan){
		setCancelable(isCan);
	}
	/**
	 * 设置关闭监听
	 * @param onDismissListener
	 */
	public void setCancleListener(OnDismissListener onDismissListener){
		// A null argument is ignored, so once set, the forwarded listener cannot be cleared.
		if(onDismissListener!=null){
			cancleListener=onDismissListener;
		}
	}
	
	/**
	 * 设置进度百分比
	 * @param _percentage
	 */
	public void setProgress(int _percentage){
		tv_progress.setVisibility(View.VISIBLE);
		// For example, 45 is shown as "45%".
		tv_progress.setText(""+_percentage+"%");
	}
	
	public void setText(String info) {
		tv_progress.setVisibility(View.VISIBLE);
		tv_progress.setText(info);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Hiding the line here means the next show starts blank until setProgress or setText runs
		// again.
		tv_progress.setVisibility(View.GONE);
		if(cancleListener!=null){
			cancleListener.onDismiss(dialog);
		}
	}
}
