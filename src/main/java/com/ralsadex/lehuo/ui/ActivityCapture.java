package com.ralsadex.lehuo.ui;

import android.os.Bundle;

import com.ralsadex.lehuo.R;

/**
 * Only sets the album layout; both init hooks are empty.
 */
public class ActivityCapture extends ActivityBase {

	@Override
	protected void initParams() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_album);

	}

	@Override
	protected void initViews() {

	}

}
