/*
 * Sends the user's feedback, an optional contact and the app version through
 * HTTPManager.submitFeedBack, with this activity as the callback. A user who is not logged in sees
 * a login dialog first, and the feedback is submitted only if login reports code 200. Success
 * shows a toast and closes the screen. Failure shows the server's message and leaves the input in
 * place.
 */
package com.ralsadex.lehuo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.http.HTTPCallback;
import com.ralsadex.lehuo.http.HTTPManager;
import com.ralsadex.lehuo.login.LoginControl;
import com.ralsadex.lehuo.login.UserUtils;
import com.ralsadex.lehuo.util.Util;
import com.umeng.socialize.sso.UMSsoHandler;

public class ActivityFeedBack extends ActivityBase implements View.OnClickListener,
		HTTPCallback<String> {
	private ImageView iv_back;
	private View submit;
	private EditText et_edit;
	private EditText et_contacts;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feed_back);
	}

	protected void initParams() {
		super.initParams();
	}

	protected void initViews() {
		super.initViews();
		iv_back = (ImageView) findViewById(R.id.iv_back);
		submit = findViewById(R.id.tv_submit);
		et_edit = (EditText) findViewById(R.id.et_edit);
		et_contacts = (EditText) findViewById(R.id.et_contacts);
	}

	protected void initListeners() {
		super.initListeners();
		submit.setOnClickListener(this);
		iv_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.tv_submit:
			// The values are read once into final locals, so the login callback submits what was
			// typed when submit was tapped.
			final String content = et_edit.getText().toString();
			final String contact = et_contacts.getText().toString();
			final String appVersion = Util.getAppVersion(this);
			// Content made only of whitespace counts as empty. The contact field is not checked.
			if (TextUtils.isEmpty(content.trim())) {
				Toast.makeText(
						getApplicationContext(),
						getResources()
								.getString(R.string.feed_back_no_content),
						Toast.LENGTH_SHORT).show();
				return;
			}
			if (UserUtils.isUnLogin()) {
				LoginControl loginNewControl = new LoginControl(
						ActivityFeedBack.this,
						new LoginControl.OnSimpleGetInfoResult() {
							@Override
							public void onResult(int respCode) {
								// Any other result code sends nothing and leaves the screen as it
								// is.
								if (200 == respCode) {
									showProgressDialog(true, null);
									HTTPManager.submitFeedBack(content,
											contact, appVersion,
											ActivityFeedBack.this);
								}
							}
						});
				loginNewControl.showLoginDialog();
			} else {
				showProgressDialog(true, null);
				HTTPManager.submitFeedBack(content, contact, appVersion, this);
			}
			break;
		}
	}

	/**
	 * Both callbacks do nothing once the activity is finishing, so a late response does not touch
	 * a closing screen.
	 */
	@Override
	public void onSuccess(String result) {
		if (ActivityFeedBack.this != null && !isFinishing()) {
			dismissProgressDialog();
			Toast.makeText(ActivityFeedBack.this,
					getResources().getString(R.string.feed_back_submit_success),
					Toast.LENGTH_SHORT).show();
			finish();
		}

	}

	@Override
	public void onFailure(int code, String errorMsg) {
		if (ActivityFeedBack.this != null && !isFinishing()) {
			dismissProgressDialog();
			Toast.makeText(ActivityFeedBack.this, errorMsg, Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * If mController's config has an SSO handler for this request code, the result is passed to it
	 * before the usual handling.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(
				requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
