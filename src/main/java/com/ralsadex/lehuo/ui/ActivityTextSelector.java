/*
 * Lets the user type a caption or pick one from a paged list of suggestions fetched for the
 * template type given in the launching intent. Pages are appended to mData as the list reaches its
 * end, and the server's total count decides when to stop. Tapping a suggestion copies it into the
 * edit box and reports the click. OK returns the edit box text as the "text" extra.
 */
package com.ralsadex.lehuo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.http.HTTPCallback;
import com.ralsadex.lehuo.http.HTTPManager;
import com.ralsadex.lehuo.model.Subtitle;
import com.ralsadex.lehuo.model.SubtitleList;
import com.ralsadex.lehuo.util.Util;
import com.ralsadex.lehuo.widget.ListViewForLoadMore;

import java.util.ArrayList;

public class ActivityTextSelector extends ActivityBase implements
		View.OnClickListener, ListViewForLoadMore.LoadMoreListener {
	private ArrayList<Subtitle> mData = new ArrayList<Subtitle>();
	/**
	 * Last page requested; 0 means none yet, so the first request asks for page 1.
	 */
	private int mPageIndex = 0;
	private EditText mSubtitleEdit;
	private ListViewForLoadMore mSubtitleListView;
	private SubTitleAdapter mAdapter;
	/**
	 * Total suggestion count from the latest successful page, compared with mData.size() to stop
	 * paging.
	 */
	private int mTotleAppCount;
	/**
	 * Ensures the no-network toast at the list bottom is shown at most once per screen.
	 */
	private boolean mHasShowedNoNetwork;
	private long templateTypeId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_text_selector);
		// Either callback of the first request dismisses the dialog. loadSubtitles reads
		// templateTypeId and mAdapter, which initViews sets, so it must run after them.
		showProgressDialog();
		loadSubtitles();
	}

	@Override
	protected void initViews() {
		templateTypeId = getIntent().getLongExtra("template_type", 0);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.ok).setOnClickListener(this);
		mSubtitleEdit = (EditText) findViewById(R.id.txt);
		mSubtitleEdit.setText(getIntent().getStringExtra("text"));
		mSubtitleListView = (ListViewForLoadMore) findViewById(R.id.subtitle_list);
		mSubtitleListView.setLoadMoreListener(this);
		mAdapter = new SubTitleAdapter();
		mSubtitleListView.setAdapter(mAdapter);
		Util.setEditTextLength(mSubtitleEdit, 40);
	}

	private void loadSubtitles() {
		// Incremented before the request and decremented on failure. With pages 1 and 2 loaded, a
		// failed page 3 resets the index to 2, so the next load retries page 3.
		mPageIndex++;
		HTTPManager.getSubtiles(templateTypeId, mPageIndex,
				new HTTPCallback<SubtitleList>() {
					@Override
					public void onSuccess(SubtitleList result) {
						// Callbacks that arrive after the screen starts finishing touch no views.
						if (ActivityTextSelector.this != null
								&& !ActivityTextSelector.this.isFinishing()) {
							dismissProgressDialog();
							mData.addAll(result.getList());
							mAdapter.notifyDataSetChanged();
							mTotleAppCount = result.getTotalCount();
							mSubtitleListView.loadMoreFinish();
						}
					}

					@Override
					public void onFailure(int errorCode, String errorMsg) {
						if (ActivityTextSelector.this != null
								&& !ActivityTextSelector.this.isFinishing()) {
							dismissProgressDialog();
							mPageIndex--;
							mSubtitleListView.loadMoreFinish();
							Toast.makeText(ActivityTextSelector.this,
									errorMsg, Toast.LENGTH_SHORT).show();
						}
					}
				});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			finish();
		} else if (v.getId() == R.id.ok) {
			// Back finishes without setResult, so the caller gets the default canceled result;
			// only OK sends the text.
			Intent data = new Intent();
			data.putExtra("text", mSubtitleEdit.getText().toString());
			setResult(RESULT_OK, data);
			finish();
		}

	}

	private class SubTitleAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Viewholder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(ActivityTextSelector.this)
						.inflate(R.layout.text_selector_item, null);
				holder = new Viewholder();
				holder.text = (TextView) convertView.findViewById(R.id.text);
				holder.listener = new OnClickListenerImp();
				holder.text.setOnClickListener(holder.listener);
				convertView.setTag(holder);
			} else {
				holder = (Viewholder) convertView.getTag();
			}
			// Rows are recycled, so each bind points the reused row's listener at its new
			// position.
			holder.listener.position = position;
			holder.text.setText(mData.get(position).getText());
			return convertView;
		}

		class Viewholder {
			TextView text;
			OnClickListenerImp listener;
		}

		class OnClickListenerImp implements View.OnClickListener {
			int position;

			@Override
			public void onClick(View v) {
				mSubtitleEdit.setText(mData.get(position).getText());
				// Moves the cursor to the end of the copied text before reporting the click by
				// text id.
				mSubtitleEdit.setSelection(mSubtitleEdit.getText().length());
				HTTPManager.uploadSubtileClick(mData.get(position).getTextId());
			}
		}

	}

	@Override
	public boolean canLoadMore() {
		// Example: with 25 reported and 20 loaded, a connected device may load again; at 25 of 25,
		// or offline, it may not.
		return Util.isNetworkConnected(this) && mData.size() < mTotleAppCount;
	}

	@Override
	public void loadData() {
		loadSubtitles();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScrollBottom(AbsListView view) {
		if (!mHasShowedNoNetwork && !Util.isNetworkConnected(this)) {
			mHasShowedNoNetwork = true;
			Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT)
					.show();
		}
	}

}
