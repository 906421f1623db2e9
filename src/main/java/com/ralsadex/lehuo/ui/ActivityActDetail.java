/*
 * Shows the activity page whose address arrives in the ACT_URL extra inside a LehuoWebView, with a
 * progress bar over it, and keeps the page told who the user is. Two receivers registered in
 * onCreate and unregistered in onDestroy feed it user data. The login receiver clears stored user
 * data on logout and then re-sends the stored login type, user id and union id. The verify
 * receiver sends the values carried in its intent. The same stored values are also sent each time
 * loading reaches 100%.
 */
package com.ralsadex.lehuo.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.data.SharedPreferenceUtil;
import com.ralsadex.lehuo.login.UserUtils;
import com.ralsadex.lehuo.util.LogUtil;
import com.ralsadex.lehuo.widget.LehuoWebView;

public class ActivityActDetail extends ActivityBase{

	private LehuoWebView mLehuoWebView;
	
	private ProgressBar mBar;
	
	private String mUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_actdetail);
		
		// From API 33 an export flag can be given; RECEIVER_NOT_EXPORTED keeps these two receivers
		// from getting broadcasts sent by other apps.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(mReciverLoginStatus, new IntentFilter("loginbroadcast"), Context.RECEIVER_NOT_EXPORTED);
			registerReceiver(mReciverVerifyStatus, new IntentFilter("verifybroadcast"), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mReciverLoginStatus, new IntentFilter("loginbroadcast"));
			registerReceiver(mReciverVerifyStatus, new IntentFilter("verifybroadcast"));
		}
	}
	
	@Override
	protected void onDestroy() {
		// Both receivers are unregistered before super.onDestroy so neither can reach the web view
		// after the activity is gone; each matches a registration in onCreate.
		unregisterReceiver(mReciverLoginStatus);
		unregisterReceiver(mReciverVerifyStatus);
		super.onDestroy();
	}

	@Override
	protected void initParams() {
		// Null when the extra is absent; that null is passed unchanged to loadUrl in initViews.
		mUrl = getIntent().getStringExtra("ACT_URL");
		LogUtil.e("wf", "act_url="+mUrl);
	}

	@Override
	protected void initViews() {
		mBar = (ProgressBar) findViewById(R.id.progress_load_web);
		mLehuoWebView = (LehuoWebView) findViewById(R.id.lwv_act);
		mLehuoWebView.setActivity(ActivityActDetail.this);
		mLehuoWebView.loadUrl(mUrl);
		
		// The client is set after loadUrl is called, so progress is only tracked once the client
		// is in place.
		mLehuoWebView.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				mBar.setProgress(newProgress);
				// At 100 the bar is reset to 0 and hidden, and only then is user info pushed, so
				// the page gets it once loading has finished; this runs again whenever progress
				// reports 100.
				if(newProgress==100){
					mBar.setProgress(0);
					mBar.setVisibility(View.GONE);
					
					int utype = SharedPreferenceUtil.getIntData("login_type");
					String uid = SharedPreferenceUtil.getStringData("user_id");
					String unionId = SharedPreferenceUtil.getStringData("unionid");
					LogUtil.e("wf", "utype="+utype+" uid="+uid+" unionID="+unionId);
					mLehuoWebView.setUserInfo(utype, uid, unionId);
				}
				super.onProgressChanged(view, newProgress);
			}
		});
	}

	@Override
	protected void initListeners() {
		findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				ActivityActDetail.this.finish();
			}});
	}
	
	private BroadcastReceiver mReciverVerifyStatus = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing utype extra becomes 0; the union id is read from the key "unioId" exactly
			// as spelled here.
			int utype = intent.getIntExtra("utype", 0);
			String uid = intent.getStringExtra("uid");
			String unionId = intent.getStringExtra("unioId");
			LogUtil.e("wf", "ReciverVerify: utype="+utype+" uid="+uid+" unionID="+unionId);
			mLehuoWebView.setUserInfo(utype, uid, unionId);
		}
	};

	private BroadcastReceiver mReciverLoginStatus = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean result = intent.getBooleanExtra("login", false);
			// A false or missing "login" extra counts as logout; stored data is cleared first so
			// the values read below are whatever cleanUserData leaves.
			if (!result) {
				// 退出登录
				UserUtils.cleanUserData();
			}
			int utype = SharedPreferenceUtil.getIntData("login_type");
			String uid = SharedPreferenceUtil.getStringData("user_id");
			String unionId = SharedPreferenceUtil.getStringData("unionid");
			LogUtil.e("wf", "ReciverLogin: utype="+utype+" uid="+uid+" unionID="+unionId);
			mLehuoWebView.setUserInfo(utype, uid, unionId);
		}
	};
}
