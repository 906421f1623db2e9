/*
 * Binds a paged list of stories into a MyGridView, where each cell shows a cover image, a title
 * and a date. While more pages may exist, one extra cell at the end shows a progress bar and asks
 * the listener for the next page. Callers push pages in through update and flag the last page with
 * setIfHasNoMoreData. They mark cells for deletion by changing the position list shared through
 * the constructor, and getView reads that list and editStatus on every bind.
 */
package com.ralsadex.lehuo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.animal.AnimateFirstDisplayListener;
import com.ralsadex.lehuo.manage.ImageManager;
import com.ralsadex.lehuo.model.StoryListItemBean;
import com.ralsadex.lehuo.util.DateUtil;
import com.ralsadex.lehuo.util.LogUtil;
import com.ralsadex.lehuo.widget.MyGridView;
import com.ralsadex.lehuo.widget.StoryListImageView;

import java.util.ArrayList;
import java.util.List;

public class StoryListAdapter extends BaseAdapter {

	Context mContext;
	List<StoryListItemBean> story_listStories = new ArrayList<StoryListItemBean>();
	private OnLoadMoreDataListener onLoadMoreData;
	/**
	 * False means another page may follow, which makes getCount add the loading cell.
	 */
	private boolean noMoreDada;
	List<Integer> willDelDatas = new ArrayList<Integer>();
	AnimateFirstDisplayListener animateFirstDisplayListener = new AnimateFirstDisplayListener();
	// 0 = read mode, 1 = edit mode
	private byte editStatus = 0;

	/**
	 * The story list is copied, but the deletion list is kept by reference, so positions the
	 * caller adds or removes show up on the next redraw.
	 */
	public StoryListAdapter(List<StoryListItemBean> lists, Context context, OnLoadMoreDataListener onLoadMoreData,
			List<Integer> list) {
		mContext = context;
		story_listStories.clear();
		story_listStories.addAll(lists);
		this.onLoadMoreData = onLoadMoreData;
		this.willDelDatas = list;
	}

	public void setIfHasNoMoreData(Boolean value) {
		noMoreDada = value;
	}

	/**
	 * Page 1 replaces the content and later pages append; null clears everything whatever the
	 * page. This overload also returns to read mode, while the three-argument one sets editStatus
	 * to the given status.
	 */
	public void update(List<StoryListItemBean> updatedata, int pageIndex) {
		editStatus = 0;
		if (pageIndex == 1) {
			story_listStories.clear();
		}
		if (updatedata == null) {
			story_listStories.clear();
		} else {
			story_listStories.addAll(updatedata);
		}
		notifyDataSetChanged();
	}

	public void update(List<StoryListItemBean> updatedata, int pageIndex, byte status) {
		editStatus = status;
		if (pageIndex == 1) {
			story_listStories.clear();
		}
		if (updatedata == null) {
			story_listStories.clear();
		} else {
			story_listStories.addAll(updatedata);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Counts the stories plus one loading cell unless no more data is expected. For example,
		// 10 stories with noMoreDada false give 11, and position 10 becomes the loading cell. An
		// empty list gives 0, so no loading cell is shown and no load is triggered.
		return story_listStories == null || story_listStories.size() == 0 ? 0
				: (noMoreDada ? story_listStories.size() : story_listStories.size() + 1);
	}

	@Override
	public Object getItem(int position) {
		return story_listStories.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder = null;

		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.story_list_item, null);
			holder = new ViewHolder();
			holder.tv_story_time = (TextView) view.findViewById(R.id.tv_story_time);
			holder.tv_story_title = (TextView) view.findViewById(R.id.tv_story_title);
			holder.pb = (ProgressBar) view.findViewById(R.id.pb);
			holder.iv_story_conver = (StoryListImageView) view.findViewById(R.id.iv_story_conver);
			holder.ll_story_detail = (LinearLayout) view.findViewById(R.id.ll_story_detail);
			holder.iv_del_select = (ImageView) view.findViewById(R.id.iv_del_select);
			holder.iv_add_bg = (StoryListImageView) view.findViewById(R.id.iv_add_bg);
			holder.iv_add = (StoryListImageView) view.findViewById(R.id.iv_add);
			holder.view_add_conver = view.findViewById(R.id.view_add_conver);
			holder.iv_mask = (StoryListImageView) view.findViewById(R.id.mask);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// Binding happens only when the grid's isMesure flag is clear; otherwise the view is
		// returned as is, with whatever state it last had.
		MyGridView gridView = (MyGridView) parent;

		if (!gridView.isMesure) {

			// Recycled cells keep the visibility of their previous item, so these views are reset
			// before the branch below sets them for this position.
			holder.iv_story_conver.setVisibility(View.VISIBLE);
			holder.iv_add_bg.setVisibility(View.GONE);
			holder.iv_del_select.setVisibility(View.GONE);
			holder.view_add_conver.setVisibility(View.GONE);

			holder.iv_mask.setVisibility(View.GONE);

			if (position == story_listStories.size()) {

				holder.iv_add.setVisibility(View.GONE);
				holder.pb.setVisibility(View.VISIBLE);
				holder.ll_story_detail.setVisibility(View.GONE);
				holder.iv_story_conver.setVisibility(View.INVISIBLE);
				// Called each time the loading cell is bound, not once per page.
				onLoadMoreData.onLoadMoreData();

			} else {

				StoryListItemBean map = story_listStories.get(position);

				String date = "";
				// Stories created today show the localized today string; others are formatted by
				// DateUtil.getMillToDate5 from createdTime turned into a string.
				if (DateUtil.isToday(map.createdTime))
					date = mContext.getString(R.string.today);
				else
					date = DateUtil.getMillToDate5(map.createdTime + "");

				holder.pb.setVisibility(View.GONE);
				holder.iv_add.setVisibility(View.GONE);
				holder.iv_mask.setVisibility(View.VISIBLE);
				holder.ll_story_detail.setVisibility(View.VISIBLE);
				holder.iv_story_conver.setVisibility(View.VISIBLE);

				holder.tv_story_time.setText("|  " + date);
				holder.tv_story_title.setText(map.title);
				holder.iv_story_conver.setBackgroundColor(mContext.getResources().getColor(R.color.transparent));

				if (editStatus == 1) {
					LogUtil.e("FragmentMain", "editstatus:" + editStatus);
					holder.view_add_conver.setVisibility(View.VISIBLE);
				}

				ImageManager.getImageLoader(mContext).displayImage(map.coverPic, holder.iv_story_conver,
						ImageManager.getCommonOption(null, null, null, null), this.animateFirstDisplayListener);

				// contains autoboxes position, so the list must hold Integer positions rather than
				// story ids; when the list is null, the mark stays hidden by the reset above.
				if (willDelDatas != null) {
					if (willDelDatas.contains(position)) {
						holder.iv_del_select.setVisibility(View.VISIBLE);
					} else {
						holder.iv_del_select.setVisibility(View.GONE);
					}
				}

			}

		}
		return view;
	}

	class ViewHolder {
		private TextView tv_story_time;
		private TextView tv_story_title;
		private ProgressBar pb;
		private StoryListImageView iv_story_conver;
		private LinearLayout ll_story_detail;
		private ImageView iv_del_select;
		private StoryListImageView iv_add_bg;
		private StoryListImageView iv_add;
		private View view_add_conver;
		private StoryListImageView iv_mask;
	}

	public interface OnLoadMoreDataListener {
		public void onLoadMoreData();
	}
}
