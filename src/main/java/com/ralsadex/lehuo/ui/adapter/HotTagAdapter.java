/*
 * Builds a row of square tag tiles directly inside a LinearLayout rather than serving a list view.
 * With no tags it shows five colored placeholder tiles that ignore clicks; with N tags it shows
 * N+1 tiles, where tiles 0..N-1 show a tag's icon and name and open ActivityTagStory, and tile N
 * opens ActivityHotTag. Existing child views are reused by index and only missing ones are
 * inflated, so updateData trims surplus children before initView rebinds. Each position keeps one
 * random background color level across rebinds.
 */
package com.ralsadex.lehuo.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.manage.ImageManager;
import com.ralsadex.lehuo.model.Tag;
import com.ralsadex.lehuo.ui.ActivityHotTag;
import com.ralsadex.lehuo.ui.ActivityTagStory;
import com.ralsadex.lehuo.util.LogUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class HotTagAdapter {
	private Context mContext;
	private DisplayMetrics mMetrics;
	private ArrayList<Tag> mData;
	/**
	 * Read by click listeners at click time, so reused tiles follow the current mode rather than
	 * the one they were built in.
	 */
	private boolean noData; // false:需要作为更多按钮使用

	private LinearLayout mLL_Containers;
	private DisplayImageOptions options = ImageManager
			.getCommonOptionWithoutImage();
	/**
	 * Maps a tile position to its color level, so the same tile keeps its color on every rebind.
	 */
	private HashMap<Integer, Integer> mColorCache = new HashMap<Integer, Integer>();
	/**
	 * Levels still unused in the current round of 12; refilled with 0..11 when empty.
	 */
	private LinkedList<Integer> mColorTemporary = new LinkedList<Integer>();
	private final int COLOR_SIZE = 12;
	private Random mRandom = new Random();

	public HotTagAdapter(Context context, LinearLayout containers,
			List<Tag> data) {
		mMetrics = new DisplayMetrics();
		mData = new ArrayList<Tag>();
		noData = false;
		mContext = context;
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(mMetrics);
		mLL_Containers = containers;
		mData.addAll(data);
		initView();
	}

	private void initView() {
		if (mData.size() == 0) {
			noData = true;
			for (int i = 0; i < 5; i++) {
				initItemView(i, false);
			}
		} else {
			noData = false;
			// Inclusive bound on purpose: the extra index mData.size() is the "more" tile, e.g. 3
			// tags give positions 0..3.
			for (int i = 0; i <= mData.size(); i++) {
				initItemView(i, true);
			}
		}
	}

	public void updateData(List<Tag> data) {
		mData.clear();
		mData.addAll(data);
		int dataSize = mData.size();
		if (dataSize == 0) {
			dataSize = 5;
		}
		int viewSize = mLL_Containers.getChildCount();
		LogUtil.e("wf", "viewSize1=" + viewSize);
		// Keeps only the first dataSize children; initView then adds the "more" tile at that
		// index. For example, 6 old views and 2 new tags remove views 2..5, reuse 0 and 1, and
		// inflate a new view at 2.
		if (viewSize > dataSize) {
			mLL_Containers.removeViews(dataSize, viewSize - dataSize);
		}
		LogUtil.e("wf", "viewSize2=" + viewSize);
		initView();
	}

	private void initItemView(final int position, boolean hasMore) {
		View view = null;
		if (position < mLL_Containers.getChildCount()) {
			view = mLL_Containers.getChildAt(position);
		} else {
			view = View.inflate(mContext, R.layout.item_main_hot_tag, null);
			// Square tile sized from the screen width, e.g. 1080 px / 3.7 gives 291 px after
			// truncation.
			float width = mMetrics.widthPixels / 3.7f;
			RelativeLayout layout = (RelativeLayout) view
					.findViewById(R.id.rl_layout);
			RelativeLayout.LayoutParams paramLayout = (RelativeLayout.LayoutParams) layout
					.getLayoutParams();
			paramLayout.width = (int) width;
			paramLayout.height = (int) width;
			layout.setLayoutParams(paramLayout);

			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The listener captured this view's position when it was created; reused views
					// keep it, and mData is looked up only on click.
					if (!noData) {
						if (position == mData.size()) {
							Intent intent = new Intent(mContext,
									ActivityHotTag.class);
							mContext.startActivity(intent);
						} else {
							Intent intent = new Intent(mContext,
									ActivityTagStory.class);
							intent.putExtra("tag_hot", (Serializable) mData
									.get(position));
							mContext.startActivity(intent);
						}

					}
				}
			});
			mLL_Containers.addView(view, position);
		}

		ImageView iv_TagIcon = (ImageView) view.findViewById(R.id.siv_tagIcon);
		TextView tv_TagName = (TextView) view.findViewById(R.id.tv_tagName);
		TextView tv_TagMore = (TextView) view.findViewById(R.id.tv_tagMore);
		iv_TagIcon.destroyDrawingCache();
		iv_TagIcon.setImageResource(R.drawable.hot_item_color);
		iv_TagIcon.setImageLevel(getColorLevel(position));
		// Cancels any load still pending for a reused ImageView, so an older tag's icon cannot
		// land on this tile.
		ImageManager.getImageLoader(mContext).cancelDisplayTask(iv_TagIcon);
		if (!hasMore) {
			tv_TagMore.setVisibility(View.GONE);
			tv_TagName.setVisibility(View.GONE);
		} else if (position == mData.size()) {
			iv_TagIcon.setImageResource(R.drawable.tag_more);
			tv_TagMore.setVisibility(View.VISIBLE);
			tv_TagName.setVisibility(View.GONE);
		} else {
			String icon = mData.get(position).getIcon();
			// Without an icon URL the tile keeps only its colored level drawable.
			if (!TextUtils.isEmpty(icon)) {
				ImageManager.getImageLoader(mContext).displayImage(icon,
						iv_TagIcon, options);
			}
			tv_TagMore.setVisibility(View.GONE);
			tv_TagName.setVisibility(View.VISIBLE);
			tv_TagName.setText(mData.get(position).getName());
		}
	}

	private int getColorLevel(int position) {
		int color;
		if (mColorCache.containsKey(position)) {
			color = mColorCache.get(position);
		} else {
			// Levels are drawn without replacement, so positions 0..11 get 12 distinct colors;
			// position 12 starts a new round.
			if (mColorTemporary.size() == 0) {
				for (int i = 0; i < COLOR_SIZE; i++) {
					mColorTemporary.add(i);
				}
			}
			color = mColorTemporary.remove(mRandom.nextInt(mColorTemporary
					.size()));
			mColorCache.put(position, color);
		}
		return color;
	}
}
