/*
 * A settings screen with feedback, app sharing, and one button that logs in or out depending on
 * the login state. onResume relabels the button each time the screen comes back, and a login
 * through LoginControl relabels it when the result is 200. Logging out goes through a confirmation
 * dialog whose onOk calls logout, which returns RESULT_OK; the back arrow and the back key return
 * RESULT_CANCELED. onActivityResult forwards results to the SSO handler registered for the request
 * code.
 */
package com.ralsadex.lehuo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralsadex.lehuo.ApplicationImp;
import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.login.LoginControl;
import com.ralsadex.lehuo.login.UserUtils;
import com.ralsadex.lehuo.service.AlbumUploadService;
import com.ralsadex.lehuo.share.SharePopupMenu;
import com.ralsadex.lehuo.ui.dialog.DialogLogOut;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.sso.UMSsoHandler;

public class ActivitySetting extends ActivityBase implements View.OnClickListener {

	private ImageView iv_back;
	private View rl_feedback;
	private View tv_share;
	private Button btn_logout;

	private DialogLogOut dialogLogOut;
	protected SharePopupMenu myPopupMenu;
	private LoginControl loginNewControl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
	}

	@Override
	protected void initParams() {
		super.initParams();
	}

	@Override
	protected void initViews() {
		super.initViews();
		iv_back = (ImageView) findViewById(R.id.iv_back);
		rl_feedback = findViewById(R.id.rl_feedback);
		tv_share = findViewById(R.id.tv_share);
		btn_logout = (Button) findViewById(R.id.btn_logout);
		// The dialog is built once here with its callbacks; only its text changes per show, and it
		// is set in onClick.
		dialogLogOut = new DialogLogOut(this, new DialogLogOut.OnClickListener() {

			@Override
			public void onOk() {
				logout();
			}

			@Override
			public void onCancel() {
				dialogLogOut.dismiss();
			}
		}, false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the label matches the current login state whenever the screen
		// returns to the front.
		if (UserUtils.isUnLogin()) {
			btn_logout.setText(getString(R.string.login));
		} else {
			btn_logout.setText(getString(R.string.logout));
		}
	}

	@Override
	protected void initListeners() {
		super.initListeners();
		iv_back.setOnClickListener(this);
		rl_feedback.setOnClickListener(this);
		tv_share.setOnClickListener(this);
		btn_logout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			// The back arrow and the back key both return RESULT_CANCELED, which only logout
			// replaces with RESULT_OK.
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.rl_feedback:
			Intent intentFeedBack = new Intent(this, ActivityFeedBack.class);
			startActivity(intentFeedBack);
			MobclickAgent.onEvent(ApplicationImp.getInstance(), "39");
			break;
		case R.id.tv_share:
			// A new popup is built on every click, with the share text, the app name and a link.
			myPopupMenu = new SharePopupMenu(this, null,
					getString(R.string.share_app_on_other_content1),
					getString(R.string.app_name), "http://app.example", true);
			myPopupMenu.setAnimationStyle(R.style.PopupAnimation);
			if (myPopupMenu.isShowing()) {
				myPopupMenu.dismiss();
			} else {
				myPopupMenu.showAtLocation((View) findViewById(R.id.rl_layout),
						Gravity.BOTTOM, 0, 0);
				myPopupMenu.isShowing();
				MobclickAgent.onEvent(ApplicationImp.getInstance(), "40");
			}
			break;
		case R.id.btn_logout:
			// When logged out, the button opens the login dialog. A result of 200 counts as
			// success and switches the label to logout without waiting for onResume.
			if (UserUtils.isUnLogin()) {
				loginNewControl = new LoginControl(this,
						new LoginControl.OnGetInfoResult() {

							@Override
							public void onstartLogin(SHARE_MEDIA platform) {
							}

							@Override
							public void onStartGetUserInfo() {
							}

							@Override
							public void onStartAppComplate() {
							}

							@Override
							public void onStartAPP() {
							}

							@Override
							public void onResult(int result) {
								if (200 == result) {
									Toast.makeText(
											ActivitySetting.this
													.getApplicationContext(),
											"登录成功", 0).show();
									btn_logout
											.setText(getString(R.string.logout));
								} else {
									Toast.makeText(
											ActivitySetting.this
													.getApplicationContext(),
											"登录失败", 0).show();
								}
							}

						});
				loginNewControl.showLoginDialog();
			} else {
				String content;
				// The warning text depends on the static upload flag as it stands at click time.
				if (AlbumUploadService.isUploading) {
					content = "您有文件正在上传，确认退出吗？";
				} else {
					content = "确定退出吗？";
				}

				dialogLogOut.setContent(content).show();
			}
			break;

		default:
			break;
		}
	}

	private void logout() {
		// User data is cleared before the result is set. finish() does not end this method, so the
		// "loginbroadcast" broadcast with login=false is still sent. logOut also revokes the
		// platform's authorisation.
		new LoginControl(this, null).logOut();
		// RESULT_OK tells the caller that a logout took place.
		setResult(RESULT_OK);
		finish();
		Intent intent = new Intent("loginbroadcast");
		intent.putExtra("login", false);
		sendBroadcast(intent);
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		/** 处理SSO授权回调 */
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode) ;
		if(ssoHandler != null){
		   ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	};

}
