/*
 * Shows the outcome of a scan in one of two modes chosen by the intent extras. A non-empty
 * "result" string is shown as text. Otherwise the bind-TV panel shows success or failure from the
 * "boundTVSuccess" flag, which reads as false when absent. On failure, the retry button and the
 * back icon both just close the screen.
 */
package com.ralsadex.lehuo.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsadex.lehuo.R;

/**
 * 扫描结果
 */
public class ActivityScanResult extends ActivityBase {
	private TextView tv_result;
	private View rl_bound_result;
	private ImageView iv_bound_result_icon;
	private TextView tv_bound_result_text;
	private String result;
	private boolean boundTVSuccess;
	private Button btn_try_agin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan_result);
	}

	@Override
	protected void initParams() {
		super.initParams();
		// getExtras() must return non-null, so callers have to start this screen with at least one
		// extra.
		result = getIntent().getExtras().getString("result");
		boundTVSuccess = getIntent().getExtras().getBoolean("boundTVSuccess");
	}

	@Override
	protected void initViews() {
		super.initViews();
		tv_result = (TextView) findViewById(R.id.tv_result);
		rl_bound_result = findViewById(R.id.rl_bound_result);
		iv_bound_result_icon = (ImageView) findViewById(R.id.iv_bound_result_icon);
		tv_bound_result_text = (TextView) findViewById(R.id.tv_bound_result_text);
		btn_try_agin = (Button) findViewById(R.id.btn_try_agin);
		// isEmpty treats both null and "" as no result. For example, an intent carrying only
		// boundTVSuccess=true lands in the success branch.
		if (TextUtils.isEmpty(result)) {
			// 没有结果，则显示绑定电视的结果
			rl_bound_result.setVisibility(View.VISIBLE);
			tv_result.setVisibility(View.GONE);
			if (boundTVSuccess) {
				iv_bound_result_icon.setImageResource(R.drawable.scan_success);
				tv_bound_result_text
						.setText(getString(R.string.scan_bound_success));
				btn_try_agin.setVisibility(View.GONE);
			} else {
				iv_bound_result_icon.setImageResource(R.drawable.scan_faild);
				tv_bound_result_text
						.setText(getString(R.string.scan_bound_faild));
				// Retry only calls finish, so the screen below is what the user sees next. In this
				// branch the button keeps whatever visibility the layout gives it.
				btn_try_agin.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
			}
		} else {
			rl_bound_result.setVisibility(View.GONE);
			tv_result.setVisibility(View.VISIBLE);
			tv_result.setText(result);
		}

		findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
