/*
 * Shows template categories as fixed-size tabs and highlights the one at mSelectPage.
 * setSelectItem moves the highlight and redraws the list. The selected tab shows its select marker
 * and accent text, while all others show white text and no marker.
 */
package com.ralsadex.lehuo.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.model.TempleteCategory;
import com.ralsadex.lehuo.util.Util;

import java.util.ArrayList;
import java.util.List;

public class TempleteCategoryAdapter extends BaseAdapter{

	private Context mContext;
	private Activity mActivity;
	private List<TempleteCategory> templeateCategorys = new ArrayList<TempleteCategory>();
	/**
	 * Starts at 0, so the first category is highlighted until setSelectItem is called.
	 */
	private int mSelectPage;

	public TempleteCategoryAdapter(List<TempleteCategory> infos, Activity mActivity){
		this.templeateCategorys = infos;
		this.mContext = mActivity;
		this.mActivity = mActivity;
	}

	@Override
	public int getCount() {
		// A null category list gives an empty strip instead of failing.
		return templeateCategorys != null ? templeateCategorys.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return templeateCategorys.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if( convertView == null ){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.scenes_category_item, null);
			View layout = convertView.findViewById(R.id.layout);
			// The size is set only when the view is first inflated, since recycled views keep
			// these params. Each tab is a fifth of the display width, for example 216 px on a 1080
			// px wide screen, and 42 dp tall converted to pixels.
			layout.setLayoutParams(new RelativeLayout.LayoutParams(Util.getDisplayWidth(mActivity) / 5,
					(int)Util.getPixelsFromDp(mActivity, 42)));
			viewHolder = new ViewHolder();
			viewHolder.title = (TextView) convertView.findViewById(R.id.category);
			viewHolder.select = convertView.findViewById(R.id.select);
			convertView.setTag(viewHolder);
		}else viewHolder = (ViewHolder) convertView.getTag();
		viewHolder.title.setText(templeateCategorys.get(position).getType());
		// Both branches set the text color and the marker, because a recycled view may carry the
		// other state.
		if( mSelectPage == position ){
			viewHolder.select.setVisibility(View.VISIBLE);
			viewHolder.title.setTextColor(mContext.getResources().getColor(R.color.rgb_ff5722));
		}else{
			viewHolder.title.setTextColor(Color.parseColor("#ffffff"));
			viewHolder.select.setVisibility(View.GONE);
		}
		return convertView;
	}

	class ViewHolder{
		TextView title;
		View select;
	}

	public void setSelectItem( int position ){
		mSelectPage = position;
		notifyDataSetChanged();
	}
}
