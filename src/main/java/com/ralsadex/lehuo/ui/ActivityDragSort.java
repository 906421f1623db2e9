/*
 * Lets the user reorder, in a three-column drag grid, the cover images whose paths arrive in the
 * KEY_COVER_SORT extra. Cancel finishes with no result. Save returns the adapter's getIdxList
 * under the same key with RESULT_OK.
 */
package com.ralsadex.lehuo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.ui.adapter.DragAdapter;
import com.ralsadex.lehuo.util.LogUtil;
import com.ralsadex.lehuo.util.Util;
import com.ralsadex.lehuo.widget.DragGridView;

import java.util.ArrayList;

public class ActivityDragSort extends ActivityBase implements View.OnClickListener {

	public static final String KEY_COVER_SORT = "cover_sort";
	private DragGridView mDragGridView;
	private ArrayList<String> mSortImagePaths;
	private DragAdapter mDragAdapter;
	/**
	 * Makes the pre-draw listener size and attach the adapter only once, even though the listener
	 * stays registered and returns true on every pass.
	 */
	private boolean mFirst = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_drag_sort);
	}

	@Override
	protected void initParams() {
		Intent intent = getIntent();
		if (intent != null) {
			mSortImagePaths = intent
					.getStringArrayListExtra(KEY_COVER_SORT);
		}
	}

	@Override
	protected void initViews() {
		mDragGridView = (DragGridView) findViewById(R.id.drag_grid_view);

		// The grid's width is only known after layout, so the cell width is computed on the first
		// pre-draw pass. For example, a 1080px grid with no padding and 9dp spacing at 27px gives
		// (1080 - 54) / 3 = 342px per cell.
		mDragGridView.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						if (mFirst) {

							int paddingLeft = mDragGridView.getPaddingLeft();
							int paddingRight = mDragGridView.getPaddingRight();
							int spacing = (int) Util.getPixelsFromDp(
									ActivityDragSort.this, 9);
							final int itemWidth = (mDragGridView.getWidth()
									- paddingLeft - paddingRight - (2 * spacing))
									/ 3;
							// Attaching the adapter is posted, so it runs on a later turn of the
							// main thread instead of inside the pre-draw callback.
							mDragGridView.post(new Runnable() {
								@Override
								public void run() {
									mDragAdapter = new DragAdapter(
											ActivityDragSort.this,
											mSortImagePaths, itemWidth);
									mDragGridView.setAdapter(mDragAdapter);
								}
							});

							mFirst = false;
						}
						return true;
					}
				});

		findViewById(R.id.cancel).setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.cancel) {
			finish();
		} else if (v.getId() == R.id.save) {

			Intent intent = new Intent();
			intent.putExtra(KEY_COVER_SORT,
					mDragAdapter.getIdxList());
			setResult(RESULT_OK, intent);
			finish();
			LogUtil.e("tst", mDragAdapter.getIdxList().toString());
		}
	}
}
