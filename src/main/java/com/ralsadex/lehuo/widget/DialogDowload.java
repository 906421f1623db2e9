/*
 * Shows an update download dialog. Pressing btn_ok reveals the progress views and starts
 * MyDownLoadManager on url, saving into Util.getDownLoadDir. The manager's progress callbacks are
 * wrapped as Messages and handled on the thread that built the dialog. There, code 0 sets the
 * bar's max, 1 updates the bar and percent text, 2 installs the downloaded file, and 3 deletes it,
 * shows a failure toast and ends the process.
 */
package com.ralsadex.lehuo.widget;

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

/**
 * 自定义的Dialog
 */
public class DialogDowload extends Dialog {
	private MyDownLoadManager myDownLoadManager;
	private Context mContext;
	private ProgressBar progressBar;
	private TextView tv_progress;
	private View btn_ok;
	private View rl_progress;
	/**
	 * Used only when the constructor gets a null or empty url.
	 */
	private String url = "http://downloads.example/app/update.apk";

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Every message must carry an Integer in obj; the progress callback below always boxes
			// an int there.
			int progress = (Integer) msg.obj;
			LogUtil.e("DialogDowload", "==what:" + msg.what + "progress:" + progress);
			switch (msg.what) {
			case 0:
				progressBar.setMax(progress);
				break;
			case 1:
				progressBar.setProgress(progress);
				// The percent is progress times 100 over max, so 512 of 2048 shows 25%; the max
				// stays at the ProgressBar's default of 100 until a code 0 message replaces it.
				tv_progress.setText(progress * 100 / progressBar.getMax() + "%");
				break;
			case 2:
				progressBar.setProgress(progress);
				tv_progress.setText("100%");
				Util.installApk(myDownLoadManager.getDownloadFile(), mContext);
				break;
			case 3:
				myDownLoadManager.delFile();
				Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show();
				DialogDowload.this.dismiss();
				// Posting queues the kill behind this message, so the dismiss above and the finish
				// below run before the process exits.
				getWindow().getDecorView().post(new Runnable() {
					@Override
					public void run() {
						android.os.Process.killProcess(android.os.Process
								.myPid());
						MobclickAgent.onKillProcess(mContext);
						System.exit(1);
					}
				});
				((Activity) mContext).finish();
				break;
			default:
				break;
			}
		}
	};

	public DialogDowload(Context context, String dowloadurl) {
		super(context, R.style.dlg);
		mContext = context;
		if (!TextUtils.isEmpty(dowloadurl)) {
			url = dowloadurl;
		}
		initDialog();
	}

	private void initDialog() {
		setContentView(R.layout.dialog_downloading);
		myDownLoadManager = new MyDownLoadManager();
		progressBar = (ProgressBar) findViewById(R.id.progress_load_web);
		tv_progress = (TextView) findViewById(R.id.tv_progress);
		btn_ok = findViewById(R.id.btn_ok);
		rl_progress = findViewById(R.id.rl_progress);
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btn_ok.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				tv_progress.setVisibility(View.VISIBLE);
				rl_progress.setVisibility(View.VISIBLE);
				myDownLoadManager.startDownLoad(url,
						Util.getDownLoadDir(mContext));
			}
		});
		// Back cannot dismiss it, so the user must start the download from btn_ok.
		setCancelable(false);
		myDownLoadManager
				.setOnProgressListener(new MyDownLoadManager.ProgressManagerInterface() {
					@Override
					public void progress(int what, int progress) {
						// Callbacks are turned into messages so the views are only touched on
						// mHandler's thread.
						Message msg = new Message();
						msg.what = what;
						msg.obj = progress;
						mHandler.sendMessage(msg);
					}
				});
	}
}
