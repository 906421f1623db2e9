/*
 * Lays out a flat list of stories two per row. parseData folds the list into PackStory pairs,
 * getView binds one pair per row, and clicks are reported back as indexes into the flat list. Each
 * tile gets a color level that is drawn at random but remembered per story index, so a tile keeps
 * its color when it is scrolled or rebound. Covers load through the image loader, and a tile's
 * mask appears only after its bitmap arrives. Because the adapter keeps the caller's list
 * reference, callers change that list and then call update to rebuild the rows.
 */
package com.ralsadex.lehuo.ui.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.manage.ImageManager;
import com.ralsadex.lehuo.model.StoryListItemBean;
import com.ralsadex.lehuo.widget.MyTagStoryImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class TagStoryAdapter extends BaseAdapter {
	/**
	 * This is the same list object the caller passed in; update reads it again rather than taking
	 * new data.
	 */
	List<StoryListItemBean> datas = new ArrayList<StoryListItemBean>();
	List<PackStory> rows = new ArrayList<PackStory>();
	LayoutInflater inflater;
	private DisplayMetrics mMetrics = new DisplayMetrics();
	private Activity mActivity;
	private OnTagItemClickListener mOnTagItemClickListener;
	
	/**
	 * Maps a flat story index to its chosen color level, so the choice stays fixed for the
	 * adapter's lifetime.
	 */
	private HashMap<Integer, Integer> mColorCache = new HashMap<Integer, Integer>();
	/**
	 * Holds the levels not yet handed out in the current round; it is refilled with 0 to
	 * COLOR_SIZE - 1 when it runs empty.
	 */
	private LinkedList<Integer> mColorTemporary = new LinkedList<Integer>();
	private Random mRandom = new Random();
	private final int COLOR_SIZE = 12;//现有12张图片

	public interface OnTagItemClickListener{
		void onItemclick(int position);
	}
	
	public TagStoryAdapter(Activity mActivity, List<StoryListItemBean> datas) {
		this.datas = datas;
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
		inflater = LayoutInflater.from(mActivity);
		this.mActivity = mActivity;
		if (datas != null && datas.size() > 0) {
			parseData(datas);
		}
	}
	
	public void update(){
		if (datas != null && datas.size() > 0) {
			parseData(datas);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getItem(int position) {
		return rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_tag_story, null);
			holder = new ViewHolder();
			holder.mask1 = convertView.findViewById(R.id.mask1);
			holder.mask2 = convertView.findViewById(R.id.mask2);
			holder.rl_right = convertView.findViewById(R.id.rl_right);
			holder.tagImageView1 = (MyTagStoryImageView) convertView.findViewById(R.id.tiv_01);
			holder.tagImageView2 = (MyTagStoryImageView) convertView.findViewById(R.id.tiv_02);
			holder.tv_left_writer = (TextView) convertView.findViewById(R.id.tv_left_writer);
			holder.tv_left_title = (TextView) convertView.findViewById(R.id.tv_left_title);
			holder.tv_right_writer = (TextView) convertView.findViewById(R.id.tv_right_writer);
			holder.tv_right_title = (TextView) convertView.findViewById(R.id.tv_right_title);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Masks start hidden on every bind, so a recycled row does not show a mask before its new
		// cover has loaded.
		holder.mask1.setVisibility(View.GONE);
		holder.mask2.setVisibility(View.GONE);
		// Levels are keyed by flat story index: for example, row 3 looks up the levels for stories
		// 6 and 7.
		int level1 = getColorLevel(position * 2);
		int level2 = getColorLevel(position * 2 + 1);

		holder.tagImageView1.setImageResource(R.drawable.hot_item_color);
		holder.tagImageView2.setImageResource(R.drawable.hot_item_color);
		holder.tagImageView1.setImageLevel(level1);
		holder.tagImageView2.setImageLevel(level2);
		PackStory row = rows.get(position);
		valueViewHolder(holder, row, position);
		return convertView;
	}

	private void valueViewHolder(final ViewHolder holder, final PackStory row,  final int position){
		DisplayImageOptions options = ImageManager.getCommonOptionWithoutImage();
		holder.tagImageView1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if( null != mOnTagItemClickListener){			
					// Converts the row back to the flat index of its left story; for example, row
					// 3 reports 6.
					mOnTagItemClickListener.onItemclick(position * 2);
				}
			}
		});
		ImageManager.getImageLoader(mActivity).displayImage(row.story1.coverPic,
				holder.tagImageView1, options, new MyImageLoadListener(holder.mask1));
		holder.tv_left_title.setText(row.story1.title);
		holder.tv_left_writer.setText( "| " + row.story1.nickname);
		StoryListItemBean story2 = row.story2;
		if (story2 != null) {
			holder.rl_right.setVisibility(View.VISIBLE);
			ImageManager.getImageLoader(mActivity).displayImage(story2.coverPic, holder.tagImageView2, options,
					new MyImageLoadListener(holder.mask2) );
			holder.tv_right_title.setText(story2.title);
			holder.tv_right_writer.setText("| " + story2.nickname);
			holder.rl_right.setVisibility(View.VISIBLE);
			holder.tagImageView2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if( null != mOnTagItemClickListener){			
						mOnTagItemClickListener.onItemclick(position * 2 + 1);
					}
				}
			});
		} else {
			// INVISIBLE, unlike GONE, keeps the right half taking up its space in the row.
			holder.rl_right.setVisibility(View.INVISIBLE);
		}
	}

	private void parseData(List<StoryListItemBean> datas) {
		rows.clear();
		int rowCount;
		// The row count rounds up, so 5 stories give 3 rows.
		if (datas.size() % 2 == 0) {
			rowCount = datas.size() / 2;
		} else {
			rowCount = datas.size() / 2 + 1;
		}
		for (int i = 0; i < rowCount; i++) {
			PackStory row = new PackStory();
			rows.add(row);
			// For an odd count, datas.get(2*i+1) in the last row throws out of range. The catch
			// leaves story2 null, which valueViewHolder shows as an empty right half. story1 is
			// assigned first, so it survives that failure.
			try{
				row.story1 = datas.get(2*i);
				row.story2 = datas.get(2*i+1);
			}catch( Exception e ){
				
			}
		}
	}

	private int getColorLevel(int postion) {
		int i;
		if (mColorCache.containsKey(postion)) {
			i = mColorCache.get(postion);
		} else {
			// Example: the first 12 new indices each get a different level from 0 to 11 in random
			// order, and the 13th refills the pool to start a new round.
			if (mColorTemporary.size() == 0) {
				for (int j = 0; j < COLOR_SIZE; j++) {
					mColorTemporary.add(j);
				}
			}
			i = mColorTemporary.remove(mRandom.nextInt(mColorTemporary.size()));
			mColorCache.put(postion, i);
		}
		return i;
	}

	class ViewHolder {
		private View rl_right;
		private MyTagStoryImageView tagImageView1, tagImageView2;
		private View mask1, mask2;
		private TextView tv_right_writer,tv_right_title , tv_left_writer, tv_left_title;
	}

	class PackStory {
		private StoryListItemBean story1;
		private StoryListItemBean story2;
	}
	
	/**
	 * 点击标签回调接口，返回点击的position
	 * @param onTagItemClickListener
	 */
	public void setOnItemClick(OnTagItemClickListener onTagItemClickListener){
		// A null listener is ignored, so any previously set listener stays registered.
		if( null != onTagItemClickListener){
			this.mOnTagItemClickListener = onTagItemClickListener;
		}
	}
	
	/**
	 * Holds the row's mask view, because the loader's own view parameter is the image view rather
	 * than the mask.
	 */
	private class MyImageLoadListener extends SimpleImageLoadingListener{
		
		private View view;
		
		public MyImageLoadListener( View view ){
			this.view = view;
		}

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			// A failed or empty load leaves the mask hidden.
			if( null != loadedImage){
				this.view.setVisibility(View.VISIBLE);
			}
		}
		
	}
}
