/*
 * Backs a grid of stories that ends in a loading cell. The adapter keeps its own copy of the story
 * list: update replaces it for page 1 and appends for later pages, and while more data may exist
 * getCount reports one extra position. Binding that extra position shows a progress bar and calls
 * OnLoadMoreDataListener, so drawing the end of the grid is what asks the caller for the next
 * page. Edit mode and the positions marked for deletion only change how each story cell is
 * decorated.
 */
package com.ralsadex.lehuo.ui.adapter;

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
import com.ralsadex.lehuo.manage.ImageManager;
import com.ralsadex.lehuo.model.StoryListItemBean;
import com.ralsadex.lehuo.util.DateUtil;
import com.ralsadex.lehuo.widget.MyGridView;
import com.ralsadex.lehuo.widget.SquareImageView;

import java.util.ArrayList;
import java.util.List;

public class StoryListAdapter extends BaseAdapter{

	/**
	 * The constructor and update add items into this list, so the adapter never keeps the caller's
	 * list object here.
	 */
	List<StoryListItemBean> story_listStories = new ArrayList<StoryListItemBean>();
	Context mContext;
	private OnLoadMoreDataListener onLoadMoreData;


	/**
	 * When true no loading cell is appended; it starts false, so a new adapter asks for more as
	 * soon as its end is drawn.
	 */
	private boolean noMoreDada;
	
	/**
	 * Holds cell positions, not story ids. The constructor keeps the caller's list reference, so
	 * changes the caller makes show on the next redraw.
	 */
	List<Integer> willDelDatas = new ArrayList<Integer>();
	/**
	 * A value of 1 shows the edit overlay on every story cell; any other value leaves the overlay
	 * hidden.
	 */
	private byte editStatus = 0; //默认没进入删除编辑模式
	

	public interface OnLoadMoreDataListener{
		void onLoadMoreData();
	}
	
	public StoryListAdapter(List<StoryListItemBean> story_listStories, Context mContext, OnLoadMoreDataListener onLoadMoreData, List<Integer> willDelDatas) {
		super();
		this.mContext = mContext;
		this.story_listStories.clear();
		this.story_listStories.addAll(story_listStories);
		this.onLoadMoreData = onLoadMoreData;
		this.willDelDatas = willDelDatas;
	}

	public void setIfHasNoMoreData(Boolean ifHasNoMoreData){
		this.noMoreDada = ifHasNoMoreData;
	}

	/**
	 * Page 1 replaces the contents and any other page appends; a null list empties the adapter
	 * whatever the page. This overload also leaves edit mode by resetting editStatus to 0.
	 */
	public void update(List<StoryListItemBean> datas, int pageNo) {
		editStatus = 0;
		if (pageNo == 1) {
			story_listStories.clear();
		}
		if (null == datas) {
			story_listStories.clear();
		} else {
			story_listStories.addAll(datas);
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Same page rules as the other update, but the caller chooses the edit status instead of it
	 * being reset.
	 */
	public void update(List<StoryListItemBean> datas, int pageNo, byte status) {
		editStatus = status;
		if (pageNo == 1) {
			story_listStories.clear();
		}
		if (null == datas) {
			story_listStories.clear();
		} else {
			story_listStories.addAll(datas);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Example: with 10 stories and noMoreDada false this returns 11, and position 10 is the
		// loading cell. An empty list returns 0, so no loading cell is drawn and no load is
		// requested.
		if(story_listStories != null && story_listStories.size() != 0 ){
			if(noMoreDada)
				return story_listStories.size();
			else return story_listStories.size() + 1;
		}
		return 0;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if( null == convertView ){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.story_list_item, null);
			holder = new ViewHolder();
			holder.tv_story_time = (TextView)convertView.findViewById(R.id.tv_story_time);
			holder.tv_story_title = (TextView)convertView.findViewById(R.id.tv_story_title);
			holder.pb = (ProgressBar)convertView.findViewById(R.id.pb);
			holder.iv_story_conver = (SquareImageView)convertView.findViewById(R.id.iv_story_conver);
			holder.ll_story_detail = (LinearLayout)convertView.findViewById(R.id.ll_story_detail);
			holder.iv_del_select = (ImageView)convertView.findViewById(R.id.iv_del_select);
			holder.view_add_conver = convertView.findViewById(R.id.view_add_conver);
			holder.iv_mask = (SquareImageView)convertView.findViewById(R.id.mask);
			convertView.setTag(holder);
		} else{
			holder = (ViewHolder)convertView.getTag();
		}

		// While the parent grid's isMesure flag is set, the cell is returned without binding any
		// data.
		if( !((MyGridView)parent).isMesure){

			/**
			 * 默认先隐藏 
			 */
			holder.iv_story_conver.setVisibility(View.VISIBLE);
			holder.iv_del_select.setVisibility(View.GONE);
			holder.view_add_conver.setVisibility(View.GONE);
			holder.iv_mask.setVisibility(View.GONE);

			// The loading cell is the position one past the last story, and it only exists when
			// getCount added it.
			int lastItemPostion = story_listStories.size();
			if( position == lastItemPostion ){
				holder.pb.setVisibility(View.VISIBLE);
				holder.ll_story_detail.setVisibility(View.GONE);
				holder.iv_story_conver.setVisibility(View.INVISIBLE);
				// This runs every time the loading cell is bound, so the listener can be called
				// again before the next page arrives.
				onLoadMoreData.onLoadMoreData();
			}else{
				StoryListItemBean story = story_listStories.get(position);
				String time = null;
				// Stories created today show a localized label instead of a formatted date.
				if( DateUtil.isToday(story.createdTime)){
					time = mContext.getString(R.string.today);
				}else{
					time = DateUtil.getMillToDate5(story.createdTime + "");
				}
				holder.pb.setVisibility(View.GONE);
				
				holder.iv_mask.setVisibility(View.VISIBLE);
				holder.ll_story_detail.setVisibility(View.VISIBLE);
				holder.iv_story_conver.setVisibility(View.VISIBLE);
				
				holder.tv_story_time.setText("| " + time);
				holder.tv_story_title.setText(story.title);

				holder.iv_story_conver.setBackgroundColor(mContext.getResources().getColor(R.color.transparent));
				if(editStatus == 1){
					//进入了删除模式
					holder.view_add_conver.setVisibility(View.VISIBLE);
				}
				ImageManager.getImageLoader(mContext).displayImage(story.coverPic , holder.iv_story_conver, ImageManager.getCommonOption(null, R.drawable.bg_default_loading ,R.drawable.bg_default_loading, R.drawable.bg_default_loading), null);
				// Both branches are needed because a recycled cell may still show the tick from
				// another position.
				if(willDelDatas != null){
					if(willDelDatas.contains(position)){
						holder.iv_del_select.setVisibility(View.VISIBLE);
					}else{
						holder.iv_del_select.setVisibility(View.GONE);
					}
				}
			}
		}
		return convertView;
	}

	class ViewHolder{
		private ProgressBar pb;
		private TextView tv_story_time, tv_story_title;
		private SquareImageView iv_story_conver, iv_mask;
		private LinearLayout ll_story_detail;
		private ImageView iv_del_select;
		private View view_add_conver;
	}
	
}
