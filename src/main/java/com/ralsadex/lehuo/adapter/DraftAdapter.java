/*
 * Lists saved story drafts, showing only each draft's time formatted by DateUtil.getMillToDate.
 * The adapter keeps its own copy of the drafts: the constructor and update clear the internal list
 * and add all given items. Later edits to the caller's list therefore stay hidden until update is
 * called again.
 */
package com.ralsadex.lehuo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.model.StoryDraft;
import com.ralsadex.lehuo.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

public class DraftAdapter extends BaseAdapter {

	Context mContext;
	List<StoryDraft> story_listStories = new ArrayList<StoryDraft>();

	/**
	 * lsits must not be null here, because addAll throws on null, whereas update simply ignores a
	 * null list.
	 */
	public DraftAdapter(List<StoryDraft> lsits, Context mContext) {
		super();
		this.mContext = mContext;
		this.story_listStories.clear();
		this.story_listStories.addAll(lsits);
	}

	public void update(List<StoryDraft> lsits) {
		// A null argument leaves both the current drafts and the displayed list unchanged, with no
		// redraw.
		if (lsits != null) {
			this.story_listStories.clear();
			this.story_listStories.addAll(lsits);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return story_listStories == null ? 0 : story_listStories.size();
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
	public View getView(int position, View convertView, ViewGroup arg2) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.draft_item, null);
			holder = new ViewHolder();
			holder.textView = (TextView) convertView.findViewById(R.id.tv_draft_title);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		StoryDraft draft = story_listStories.get(position);
		// The draft's time value is the only thing shown, so two drafts saved at the same moment
		// look identical.
		holder.textView.setText(DateUtil.getMillToDate(draft.getTime()));
		return convertView;
	}

	class ViewHolder {
		private TextView textView;
	}

}
