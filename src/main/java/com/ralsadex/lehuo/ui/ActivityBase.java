/*
 * Base activity that applies Calligraphy font wrapping, sets up a loading dialog and a guide
 * dialog, and tracks whether the app is in the foreground using static state shared by every
 * subclass. onResume and onPause move RESUME_ACTIVITY_COUNT up and down, and onStop marks the app
 * hidden when the count is zero. The next onResume then flips it back to visible, calls
 * onAppVisibilityChanged, broadcasts the change and requests a location. setContentView(int) runs
 * the initParams, initViews and initListeners hooks in that order. Subclasses receive connectivity
 * callbacks through netChange only after calling registerNetChangeListener.
 */
package com.ralsadex.lehuo.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.ralsadex.lehuo.ApplicationImp;
import com.ralsadex.lehuo.manage.MyLocationManager;
import com.ralsadex.lehuo.ui.dialog.DialogGuide;
import com.ralsadex.lehuo.ui.dialog.DialogLoading;
import com.ralsadex.lehuo.util.LogUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ActivityBase extends FragmentActivity{
	private NetReceiver netReceiver;
	/**
	 * Shared by all activities, so it counts resumed screens app-wide; for example, A resumed (1)
	 * starts B: A pauses (0), B resumes (1), then A stops with the count at 1, so the app stays
	 * visible.
	 */
	protected static int RESUME_ACTIVITY_COUNT = 0;
	protected String TAG = getClass().getName();
	public static int activityCount = 0;
	/**
	 * Starts true so the first launch does not fire a visibility change or broadcast.
	 */
	protected static boolean mAppVisible = true;

	public static final String BROADCAST_APP_VISIBLE_CHANGE = "com.ralsadex.lehuo.app.visible.change";
	public static final String KEY_APP_VISIBILITY = "app_visibility";

	protected DialogLoading dialogLoading;
	protected UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.login");

    protected DialogGuide mGuideDialog = null;

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wrapping the base context lets every view this activity inflates get Calligraphy's font
		// handling.
		super.attachBaseContext(new CalligraphyContextWrapper(newBase));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Paired with the decrement in onDestroy, so it counts activities created but not yet
		// destroyed.
		activityCount++;
		super.onCreate(savedInstanceState);

		PushAgent.getInstance(getApplicationContext()).onAppStart();
		dialogLoading = new DialogLoading(this);
        mGuideDialog = new DialogGuide(this);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);

		// The hooks run after the layout is set, so findViewById works inside them; only this int
		// overload triggers them.
		initParams();
		initViews();
		initListeners();
	}

	@SuppressWarnings("unused")
	protected void initParams() {
	}

	@SuppressWarnings("unused")
	protected void initViews() {
	}

	@SuppressWarnings("unused")
	protected void initListeners() {
	}

	/**
	 * 注册网络监听
	 */
	protected void registerNetChangeListener() {
		// The receiver is unregistered and cleared in onDestroy.
		netReceiver = new NetReceiver();
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(netReceiver, mFilter);
	}

	@Override
	protected void onDestroy() {
		// Dismissed before super.onDestroy so the dialog window does not outlive the activity.
		if (dialogLoading != null && dialogLoading.isShowing()) {
			dialogLoading.dismiss();
		}
		super.onDestroy();
		activityCount--;
		if (netReceiver != null) {
			unregisterReceiver(netReceiver);
			netReceiver = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		RESUME_ACTIVITY_COUNT++;

		// True only after an onStop found no resumed activity, so returning from the background
		// restores visibility once.
		if (!mAppVisible) {
			mAppVisible = true;
			onAppVisibilityChanged(true);
			sendAppVisibilityChangedBroadcast(true);

            MyLocationManager myLocationManager = MyLocationManager.getInstance();
            myLocationManager.getLocation(ApplicationImp.getInstance());
		}

		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(getApplicationContext());
	}

	@Override
	protected void onPause() {
		super.onPause();

		RESUME_ACTIVITY_COUNT--;

		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onStop() {
		// onPause of the leaving activity and onResume of the next one run before this onStop, so
		// zero means nothing else took the foreground.
		if (RESUME_ACTIVITY_COUNT == 0) {
			mAppVisible = false;
			onAppVisibilityChanged(false);
			sendAppVisibilityChangedBroadcast(false);
		}

		super.onStop();
	}

	/**
	 * Listeners filter on BROADCAST_APP_VISIBLE_CHANGE and read the boolean extra
	 * KEY_APP_VISIBILITY.
	 */
	private void sendAppVisibilityChangedBroadcast(boolean isVisible) {
		Intent intent = new Intent(BROADCAST_APP_VISIBLE_CHANGE);
		intent.putExtra(KEY_APP_VISIBILITY, isVisible);
		sendBroadcast(intent);
	}

	protected void onAppVisibilityChanged(boolean isVisible) {

	}

	/**
	 * 加载progressDialog
	 *
	 * @param can      是否点击返回键取消
	 * @param listener 当can为true的情况下，点击返回键取消progessDialog后的事件监听
	 *
	 */
	protected void showProgressDialog(boolean can, DialogInterface.OnDismissListener listener) {
		// The cancel settings are applied even when the dialog is already showing.
		dialogLoading.setCanCancle(can);
		dialogLoading.setCancleListener(listener);
		if (!dialogLoading.isShowing()) {
			dialogLoading.show();
		}
	}

	/**
	 * 加载progressDialog
	 */
	protected void showProgressDialog() {
		if (!dialogLoading.isShowing()) {
			dialogLoading.show();
		}
	}

	/**
	 * 关闭progressDialog
	 */
	protected void dismissProgressDialog() {
		// A finishing activity is skipped because onDestroy dismisses the dialog itself.
		if (this == null || isFinishing()) {
			return;
		}

		if (dialogLoading.isShowing()) {
			dialogLoading.dismiss();
		}
	}


	/**
	 * 网络状态变更监听
	 *
	 * @param type 网络类型
	 */
	@SuppressWarnings("unused")
	protected void netChange(int type) {
	}

	/**wifi监听*/
	private class NetReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = manager.getActiveNetworkInfo();
			LogUtil.i(TAG, "==wifi监听到网络发生变化");
			// A null active network means no connection, which is reported to netChange as -1.
			if (info != null) {
				netChange(info.getType());
				// Types other than wifi and mobile still reach netChange but are not logged.
				switch (info.getType()) {
					case ConnectivityManager.TYPE_WIFI:
						LogUtil.i(TAG, "==当前网络WIFI");
						break;
					case ConnectivityManager.TYPE_MOBILE:
						LogUtil.i(TAG, "==当前网络3G");
						break;
				}
			} else {
				netChange(-1);
				LogUtil.i(TAG, "==当前无网络");
			}
		}
	}

    // 显示带引导功能的Dialog
    public void showGuideDialog(View v) {

        // Recreated lazily if the field has been cleared.
        if (mGuideDialog == null) {
            mGuideDialog = new DialogGuide(this);
        }
        mGuideDialog.setContentView(v);
        // The back key will not close it; closeGuideDialog does.
        mGuideDialog.setCancelable(false);
        mGuideDialog.show();
    }

    public void closeGuideDialog() {
        if (mGuideDialog != null && mGuideDialog.isShowing()) {
            mGuideDialog.dismiss();
        }
    }

    /**
     * Reports only the guide dialog, not the loading dialog.
     */
    public boolean isShowing() {
        if (mGuideDialog != null) {
            return mGuideDialog.isShowing();
        }

        return false;
    }
}
