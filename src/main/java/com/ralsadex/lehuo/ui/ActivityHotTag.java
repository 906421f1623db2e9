/*
 * Shows a list of hot tags, first from the local database and then from the network, which is
 * asked at most once every five minutes. initViews builds the list and calls getTagDatas. That
 * method reads the stored tags into mCacheData on a background thread, shows them, and then calls
 * loadTagFromNet. A successful reply replaces the stored tags, refreshes the list and saves the
 * request time in shared preferences. A failure shows a toast, and shows the no-network panel when
 * the cache is empty; tapping a row opens ActivityTagStory with that tag.
 */
package com.ralsadex.lehuo.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.data.SharedPreferenceUtil;
import com.ralsadex.lehuo.data.db.TagDAO;
import com.ralsadex.lehuo.http.HTTPCallback;
import com.ralsadex.lehuo.http.HTTPManager;
import com.ralsadex.lehuo.manage.ImageManager;
import com.ralsadex.lehuo.model.Tag;
import com.ralsadex.lehuo.ui.anim.AnimateFirstDisplayListener;

import java.util.ArrayList;
import java.util.List;

public class ActivityHotTag extends ActivityBase implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * Intent extra key under which the tapped Tag is passed to ActivityTagStory.
	 */
	public static final String TAG_DATA = "tag_hot";

	private ImageView mIV_Back;

	private ListView mLV_Tags;

	private LinearLayout mLL_NoNetwork;

	private TagsAdapter mTagAdapter;

	/**
	 * Rows the adapter shows; setData replaces its contents, and onItemClick reads it by row
	 * position, so it must match what the ListView displays.
	 */
	private ArrayList<Tag> mData = new ArrayList<Tag>();

	/**
	 * Tags last read from the database; onFailure checks its size to decide whether the no-network
	 * panel is needed.
	 */
	private ArrayList<Tag> mCacheData = new ArrayList<Tag>();

	AnimateFirstDisplayListener animateFirstDisplayListener = new AnimateFirstDisplayListener();

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_hot_tag);
	}

	@Override
	protected void initViews() {
		mLL_NoNetwork = (LinearLayout) findViewById(R.id.ll_no_network);

		mIV_Back = (ImageView) findViewById(R.id.iv_back);

		mLV_Tags = (ListView) findViewById(R.id.lv_all_tag);
		mTagAdapter = new TagsAdapter(this);
		mLV_Tags.setAdapter(mTagAdapter);

		// The dialog stays up until getTagDatas finds cached tags, or until the network call
		// finishes or is skipped.
		showProgressDialog();
		getTagDatas();
	}

	@Override
	protected void initListeners() {
		mIV_Back.setOnClickListener(this);
		mLV_Tags.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		// Retrying from the no-network panel calls the network directly and does not read the
		// database again.
		case R.id.ll_no_network:
			mLL_NoNetwork.setVisibility(View.GONE);
			showProgressDialog();
			loadTagFromNet();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position is an index into mData, because the adapter reports mData.size() as its count.
		Tag tag = mData.get(position);
		Intent intent = new Intent(this, ActivityTagStory.class);
		intent.putExtra(TAG_DATA, tag);
		startActivity(intent);
		
	}

	/**
	 * 从数据库获取热门标签
	 */
	private void getTagDatas() {
		new AsyncTask<Object, Integer, List<Tag>>() {

			@Override
			protected List<Tag> doInBackground(Object... params) {
				mCacheData.clear();
				mCacheData.addAll(TagDAO.getInstance().queryAllTags());
				return mCacheData;
			}

			@Override
			protected void onPostExecute(List<Tag> result) {
				super.onPostExecute(result);
				mTagAdapter.setData(mCacheData);
				// With an empty cache the dialog stays up, so the user waits for the network
				// instead of seeing an empty list.
				if (mCacheData.size() > 0) {
					dismissProgressDialog();
				}
				// The network refresh runs whether or not cached tags were found.
				loadTagFromNet();
			}

		}.execute();
	}

	/**
	 * 从网络获取热门标签
	 */
	private void loadTagFromNet() {
		final long thisTime = System.currentTimeMillis();
		long lastTime = SharedPreferenceUtil.getLongData(
				"ActivityHotTag_time", 0);

		// Whole minutes since the last saved fetch; integer division truncates, so 299,999 ms
		// gives 4 and the request is skipped, while 300,000 ms gives 5 and it goes ahead.
		long time = ((thisTime - lastTime) / 1000) / 60;

		// A lastTime of 0 is the default when no fetch has been saved, so the first load always
		// requests.
		if (lastTime > 0 && time < 5) {
			// 5分钟内已从网络刷新过，不再请求
			dismissProgressDialog();
			return;
		}

		HTTPManager.getHotTagList(new HTTPCallback<ArrayList<Tag>>() {

			@Override
			public void onSuccess(ArrayList<Tag> result) {
				dismissProgressDialog();
				if (ActivityHotTag.this == null || isFinishing())
					return;
				// A null result leaves the list and the saved time unchanged, so the next call
				// asks the network again.
				if (result != null) {
					// 删除旧数据，插入新数据
					TagDAO.getInstance().deleteAllTags();
					TagDAO.getInstance().insertTags(result);
					mTagAdapter.setData(result);

					// The time saved is when the request started (thisTime), not when the reply
					// arrived.
					SharedPreferenceUtil.saveLongData(
							"ActivityHotTag_time", thisTime);
				}

			}

			@Override
			public void onFailure(int code, String errorMsg) {
				dismissProgressDialog();
				if (ActivityHotTag.this == null || isFinishing())
					return;
				Toast.makeText(ActivityHotTag.this, errorMsg, Toast.LENGTH_SHORT)
						.show();

				// 如果数据加载失败且无缓存，显示无网络状态
				if (mCacheData.size() <= 0) {
					mLL_NoNetwork.setVisibility(View.VISIBLE);
				}

			}

		});

	}

	private class TagsAdapter extends BaseAdapter {
		private Context mContext;

		public TagsAdapter(Context context) {
			mContext = context;
		}

		/**
		 * Clears mData and copies the given elements into it, so later changes to the caller's
		 * list do not change the rows; notifyDataSetChanged makes the ListView redraw.
		 */
		public void setData(ArrayList<Tag> data) {
			mData.clear();
			mData.addAll(data);
			notifyDataSetChanged();
		}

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
			ViewHolder viewHolder;
			// A recycled row carries its ViewHolder as its tag, so the four findViewById lookups
			// run once per inflated row.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = View.inflate(mContext,
								R.layout.item_hot_tag_list, null);
				viewHolder.iv_head = (ImageView) convertView
						.findViewById(R.id.iv_tag_head);
				viewHolder.tv_tagName = (TextView) convertView
						.findViewById(R.id.tv_tag_name);
				viewHolder.tv_storyNumber = (TextView) convertView
						.findViewById(R.id.tv_story_number);
				viewHolder.tv_viewNumber = (TextView) convertView
						.findViewById(R.id.tv_view_number);
				convertView.setTag(viewHolder);

			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// The same loading drawable fills all three image slots of the option, and one
			// listener object is shared by every row.
			ImageManager.getImageLoader(mContext).displayImage(
					mData.get(position).getIcon(),
					viewHolder.iv_head,
					ImageManager.getCommonOption(null,
							R.drawable.bg_default_loading,
							R.drawable.bg_default_loading,
							R.drawable.bg_default_loading), animateFirstDisplayListener);

			viewHolder.tv_tagName.setText(mData.get(position).getName());

			viewHolder.tv_storyNumber.setText("故事 "
					+ mData.get(position).getStoryCount());

			viewHolder.tv_viewNumber.setText("浏览 "
					+ mData.get(position).getViewCount());

			return convertView;
		}

		class ViewHolder {
			ImageView iv_head;
			TextView tv_tagName;
			TextView tv_storyNumber;
			TextView tv_viewNumber;
		}

	}


}
