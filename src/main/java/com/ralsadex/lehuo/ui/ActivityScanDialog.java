package com.ralsadex.lehuo.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.util.Util;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 扫描结果的非文本提示
 */
public class ActivityScanDialog extends ActivityBase implements View.OnClickListener {

	private View btn_layout;

	private View btn_confirm;

	private TextView tv_title;

	private TextView open_url;

	private IWXAPI wxapi;

	private String filtResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_scan_result);
	}

	@Override
	protected void initParams() {
		super.initParams();
		wxapi = WXAPIFactory.createWXAPI(getApplicationContext(),
				"YOUR_WECHAT_APP_ID");
		filtResult = getIntent().getStringExtra("result");
	}

	@Override
	protected void initViews() {
		super.initViews();
		btn_layout = findViewById(R.id.btn_layout);
		btn_confirm = findViewById(R.id.btn_confirm);
		tv_title = (TextView) findViewById(R.id.tv_title);
		open_url = (TextView) findViewById(R.id.open_url);
		// Results with this prefix get their own prompt and a single confirm button instead of the
		// button row. The check is case-sensitive, and filtResult must be non-null.
		if (filtResult.startsWith("http://weixin.qq.com")) {
			tv_title.setText(getString(R.string.scan_warm_open_wx_link)
					+ filtResult);
			btn_layout.setVisibility(View.GONE);
			btn_confirm.setVisibility(View.VISIBLE);
		} else {
			tv_title.setText(getString(R.string.scan_warm_open_link)
					+ filtResult);
		}
	}

	@Override
	protected void initListeners() {
		super.initListeners();
		findViewById(R.id.open_url).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
		findViewById(R.id.btn_confirm).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel:
		case R.id.btn_confirm:
			finish();
			break;

		case R.id.open_url:
			if (!filtResult.startsWith("http://weixin.qq.com")) {
				boolean isInstall = Util.isInstalled(this,
						Intent.ACTION_VIEW);
				// Breaking here without finish keeps the dialog open after the toast, so the user
				// can still cancel.
				if (!isInstall) {
					Toast.makeText(this, "无应用可打开该链接", Toast.LENGTH_SHORT)
							.show();
					break;
				}
				Uri uri = Uri.parse(filtResult);
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			}
			// Also reached for weixin-prefixed text, so for those results open_url only closes the
			// dialog.
			finish();
			break;
		default:
			break;
		}

	}
}
