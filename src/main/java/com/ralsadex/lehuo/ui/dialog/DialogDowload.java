/*
 * Runs an update download inside a dialog that the back key cannot close. Pressing the button
 * swaps it for the progress views and starts MyDownLoadManager, whose callbacks are repacked as
 * Messages for mHandler to update the bar. On finish it passes the downloaded file to
 * Util.installApk. On failure it deletes the file, shows a toast, dismisses, finishes the Activity
 * and queues a process kill.
 */
package com.ralsadex.lehuo.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.manage.MyDownLoadManager;
import com.ralsadex.lehuo.util.LogUtil;
import com.ralsadex.lehuo.util.Util;
import com.umeng.analytics.MobclickAgent;

public class DialogDowload extends Dialog {
	private String url = "http://download.example/app/update.apk";
	private Context mContext;
	private MyDownLoadManager myDownLoadManager;// 用于下载
	private ProgressBar progressBar;// 进度条
	private TextView tv_progress;// 进度
	private View btn_ok;// 下载button
	private View rl_progress;// 进度父布局

	public DialogDowload(Context context, String url) {
		super(context, R.style.dlg);
		mContext = context;
		// A null or empty url keeps the default held in the field.
		if (!TextUtils.isEmpty(url))
			this.url = url;
		initDialog();
	}

	/**
	 * 初始化布局
	 */
	private void initDialog() {
		setContentView(R.layout.dialog_downloading);
		myDownLoadManager = new MyDownLoadManager();
		progressBar = (ProgressBar) this.findViewById(R.id.progress_load_web);
		tv_progress = (TextView) this.findViewById(R.id.tv_progress);
		btn_ok = this.findViewById(R.id.btn_ok);
		rl_progress = this.findViewById(R.id.rl_progress);
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btn_ok.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				tv_progress.setVisibility(View.VISIBLE);
				rl_progress.setVisibility(View.VISIBLE);
				myDownLoadManager.startDownLoad(url, Util.getDownLoadDir(mContext));
			}
		});
		this.setCancelable(false);
		myDownLoadManager.setOnProgressListener(new MyDownLoadManager.ProgressManagerInterface() {
			@Override
			public void progress(int what, int progress) {
				// Repacking the callback as a Message moves the UI updates onto mHandler's thread,
				// whichever thread the download reports from. The progress value is boxed into obj
				// as an Integer.
				Message msg = new Message();
				msg.what = what;
				msg.obj = progress;
				mHandler.sendMessage(msg);

			}
		});
	}

	/**
	 * Field initializers run before the constructor body, so mHandler already exists when
	 * initDialog wires the progress listener. The Handler binds to the looper of the thread that
	 * constructs the dialog.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Every message must carry an Integer in obj, which the progress callback always
			// supplies.
			int progress = (Integer) msg.obj;
			LogUtil.e("zc", "==what:" + msg.what + "progress:" + progress);
			switch (msg.what) {
			case MyDownLoadManager.WHAT_PROGRESS:
				progressBar.setProgress(progress);
				tv_progress.setText(progress + "%");
				break;
			case MyDownLoadManager.WHAT_FINISH:
				progressBar.setProgress(progress);
				tv_progress.setText("100%");
				Util.installApk(myDownLoadManager.getDownloadFile(),mContext);
				break;
			case MyDownLoadManager.WHAT_FAIL:
				myDownLoadManager.delFile();
				Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show();
				dismiss();
				// The kill is queued on the view rather than run inline, so the Activity finish
				// below is called first. That cast requires mContext to be an Activity.
				getWindow().getDecorView().post(new Runnable() {
					@Override
					public void run() {
						android.os.Process.killProcess(android.os.Process.myPid());
						MobclickAgent.onKillProcess(mContext); // 友盟结束统计
						System.exit(1);
					}
				});
				((Activity) mContext).finish();
				break;
			}
		}

	};

}
