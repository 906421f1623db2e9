/*
 * Lists saved drafts whose stored strings are turned into display text by DateUtil.getMillToDate,
 * with a check box per row shown only in delete mode. Checking or unchecking a box adds or removes
 * that row's string in deleteList, which the caller reads through getDeleteList. update replaces
 * the rows and the mode together.
 */
package com.ralsadex.lehuo.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

public class DraftAdapter extends BaseAdapter {

	private Context mContext;

	private boolean isDelete;

	private List<String> story_listStories = new ArrayList<String>();
	private ArrayList<String> deleteList = new ArrayList<String>();

	public DraftAdapter(List<String> drafts, Context context) {
		mContext = context;
		// The adapter keeps its own copy, so later changes to the caller's list are not seen until
		// update.
		story_listStories.clear();
		story_listStories.addAll(drafts);
	}

	/**
	 * A null list is ignored entirely, including the isDelete value passed with it.
	 */
	public void update(List<String> drafts, boolean isDelete) {
		if (drafts != null) {
			this.isDelete = isDelete;
			story_listStories.clear();
			story_listStories.addAll(drafts);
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

	class ViewHolder {
		private TextView textView;
		private CheckBox checkBox;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			LayoutInflater layoutInflater = LayoutInflater.from(mContext);
			convertView = layoutInflater.inflate(R.layout.draft_item, null);
			holder = new ViewHolder();
			holder.textView = (TextView) convertView
					.findViewById(R.id.tv_draft_title);
			holder.checkBox = (CheckBox) convertView
					.findViewById(R.id.cb_del_status);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final String story = story_listStories.get(position);
		holder.textView.setText(DateUtil.getMillToDate(story));
		// setChecked(false) comes before the listener is replaced, so unchecking a recycled box
		// removes the previous row's entry and a row shown unchecked is never deleted.
		holder.checkBox.setChecked(false);
		holder.checkBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							// Stores the draft string itself, so selections follow content rather
							// than position.
							deleteList.add(story);
						} else {
							deleteList.remove(story);
						}

					}
				});
		// Hiding the box does not clear deleteList; entries stay until their boxes are unchecked.
		if (isDelete) {
			holder.checkBox.setVisibility(View.VISIBLE);
		} else {
			holder.checkBox.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Returns the live list rather than a copy, and update never clears it.
	 */
	public ArrayList<String> getDeleteList() {
		return deleteList;
	}

}
