/*
 * Drop-down list of image folders. The adapter shows an all-images row followed by one row per
 * entry of mGallery's tree map, each with a thumbnail and a count. A tap dismisses the popup and
 * reports the folder name and its image list to the listener. Show and dismiss each play an
 * animation, mIsAnimating turns both calls into no-ops while one runs, and the real dismiss waits
 * for the out animation to end. onItemClick and getView map positions to folders in the same way.
 */
package com.ralsadex.lehuo.ui.dialog;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.manage.LocalImageLoader;
import com.ralsadex.lehuo.model.Gallery;
import com.ralsadex.lehuo.model.GalleryItem;
import com.ralsadex.lehuo.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class GalleryPop extends PopupWindow implements AdapterView.OnItemClickListener{

	private ListView mListView;
	private Context mContext;
	private boolean mIsAnimating;
	private GalleryAdapter mAdapter;
	private Gallery mGallery;
	private OnGallerySelectListener mListener;
	
	public GalleryPop(Context context,Gallery gallery,OnGallerySelectListener listener){
		mContext = context;
		mGallery = gallery;
		mListener = listener;
		
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm=(WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		
		View view = LayoutInflater.from(context).inflate(R.layout.gallery_pop, null);
		mListView = (ListView) view.findViewById(R.id.gallery_tree);
		mListView.setOnItemClickListener(this);
		mAdapter = new GalleryAdapter();
		mListView.setAdapter(mAdapter);
		
		setContentView(view);
		// The popup spans the full width of the default display, and its height fits the list.
		setWidth(metrics.widthPixels);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setBackgroundDrawable(new BitmapDrawable());
	}
	
	@Override
	public void showAsDropDown(View anchor) {
		// Calls made while an animation runs are ignored. The flag turns true in onAnimationStart,
		// not at this call.
		if(!mIsAnimating){
			super.showAsDropDown(anchor);
			Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.pop_top_in);
			anim.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					mIsAnimating = true;
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					mIsAnimating = false;
				}
			});
			getContentView().startAnimation(anim);
		}
	}
	
	@Override
	public void dismiss() {
		if(!mIsAnimating){
			Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.pop_top_out);
			anim.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					mIsAnimating = true;
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					mIsAnimating = false;
					// The popup really closes only here, after the out animation, so its content
					// stays visible while the animation plays.
					GalleryPop.super.dismiss();
				}
			});
			getContentView().startAnimation(anim);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		dismiss();
		if(mListener!=null){
			String title = "";
			ArrayList<GalleryItem> arr = null;
			// Position 0 is the all-images row. Position n maps to the entry at index n-1 in the
			// tree map's iteration order, so position 3 selects the third entry.
			if(position!=0){
				Set<Map.Entry<String, ArrayList<GalleryItem>>> entrys = mGallery.getmTreeGallery().entrySet();
				int index = 0;
				Iterator<Map.Entry<String, ArrayList<GalleryItem>>> it = entrys.iterator();
				while(it.hasNext()){
					Map.Entry<String, ArrayList<GalleryItem>> entry = it.next();
					
					if(position-1==index){
						arr = entry.getValue();
						String path = entry.getKey();
						// The title is the last path segment: the key /sdcard/DCIM/Camera gives
						// Camera. A key with no slash gives lastIndexOf -1 plus 1, which is 0, so
						// the whole key is kept.
						title = path.substring(path.lastIndexOf("/")+1,path.length());
						break;
					}
					
					index++;
				}
			}else{
				arr = mGallery.getmAllGallery();
				title = "所有图片";
			}
			mListener.onGallerySelected(title, arr);
		}
	}
	
	class GalleryAdapter extends BaseAdapter{

		/**
		 * Thumbnail options shared by every row: an 80dp square, clipped, with a radius of 2dp.
		 */
		private LocalImageLoader.Options options = new LocalImageLoader.Options();
		
		public GalleryAdapter(){
			options.width = (int)Util.getPixelsFromDp(mContext, 80);
			options.height = options.width;
			options.clip = true;
			options.radius = (int)Util.getPixelsFromDp(mContext, 2);
		}
		
		@Override
		public int getCount() {
			int size = 0;
			size = mGallery.getmTreeGallery().size();
			
			// The all-images row counts only when that list is non-empty, so 5 folders and 120
			// images give 6 rows.
			size += mGallery.getmAllGallery().size()==0?0:1;
			
			return size;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled through a ViewHolder kept in the view's tag, so findViewById runs
			// only for newly inflated rows.
			if(convertView==null){
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.gallery_pop_item, null);
				holder.icon = (ImageView)convertView.findViewById(R.id.icon);
				holder.select = (ImageView) convertView.findViewById(R.id.selected);
				holder.text = (TextView) convertView.findViewById(R.id.text);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			String title = "";
			ArrayList<GalleryItem> arr = null;
			// This walk has to stay in step with onItemClick, so that a tapped row reports the
			// folder it displays.
			if(position!=0){
				Set<Map.Entry<String, ArrayList<GalleryItem>>> entrys = mGallery.getmTreeGallery().entrySet();
				int index = 0;
				Iterator<Map.Entry<String, ArrayList<GalleryItem>>> it = entrys.iterator();
				while(it.hasNext()){
					Map.Entry<String, ArrayList<GalleryItem>> entry = it.next();
					
					if(position-1==index){
						arr = entry.getValue();
						String path = entry.getKey();
						title = path.substring(path.lastIndexOf("/")+1,path.length());
						// Appends the image count, giving for example Camera(42).
						title = title + "("+arr.size()+")";
						break;
					}
					
					index++;
				}
			}else{
				arr = mGallery.getmAllGallery();
				title = "所有图片"+"("+arr.size()+")";
			}
			// The group's first image becomes the row thumbnail, so each group shown needs at
			// least one item.
			LocalImageLoader.getInstance().loadNativeImage(arr.get(0).getPath(), holder.icon,options);
			
			holder.text.setText(title);
			
			return convertView;
		}
		
		class ViewHolder{
			ImageView icon;
			ImageView select;
			TextView text;
		}
		
	}
	
	public static interface OnGallerySelectListener{
		void onGallerySelected(String title,ArrayList<GalleryItem> images);
	}
}
