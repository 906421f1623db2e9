/*
 * Grid adapter for scene thumbnails. Each cell is sized from the screen width, loads its icon from
 * a remote URL or a local path, and shows a cover view while the scenes are not yet downloaded.
 * update swaps in a new list and download flag and redraws the grid.
 */
package com.ralsadex.lehuo.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.manage.ImageManager;
import com.ralsadex.lehuo.model.Scenes;
import com.ralsadex.lehuo.ui.anim.AnimateFirstDisplayListener;
import com.ralsadex.lehuo.util.Util;

import java.util.ArrayList;
import java.util.List;

public class ScenesAdapter extends BaseAdapter {

	private List<Scenes> scenes = new ArrayList<Scenes>();
	private Context mContext;
	private ImageLoader imageLoader;

	AnimateFirstDisplayListener animateFirstDisplayListener = new AnimateFirstDisplayListener();
	/**
	 * The same flag applies to every cell: the cover view is shown on all of them while this is
	 * false.
	 */
	private boolean downLoaded;//false:正在下载,true:下载完成

	public ScenesAdapter(List<Scenes> scenes, Context context,
			boolean downLoaded) {
		this.scenes = scenes;
		this.mContext = context;
		// The returned loader is ignored; the ImageLoader singleton is fetched on the next line.
		ImageManager.getImageLoader(mContext);
		imageLoader = ImageLoader.getInstance();
		this.downLoaded=downLoaded;
	}

	public void update(List<Scenes> scenes, boolean downLoaded) {
		// Keeps the caller's list itself, so later changes to that list appear on the next redraw.
		this.scenes = scenes;
		this.downLoaded=downLoaded;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return scenes != null ? scenes.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return scenes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.scenes_item, null);
			viewHolder.iv_scenes = (ImageView) convertView
					.findViewById(R.id.iv_scenes);
			viewHolder.view_conver = convertView
					.findViewById(R.id.view_conver);
			// Sizing runs only when a cell is inflated; recycled cells keep their layout params.
			DisplayMetrics dm = new DisplayMetrics();
			WindowManager manager = (WindowManager) mContext
					.getSystemService(Context.WINDOW_SERVICE);
			manager.getDefaultDisplay().getMetrics(dm);
			int padding = (int) Util.getPixelsFromDp(mContext, 64.0f);
			// Three columns share the width left after 64 dp of padding, e.g. 1080 px wide at
			// density 3 gives (1080 - 192) / 3 = 296 px, and a height of 296 * 1.62037037, which
			// truncates to 479 px.
			int width = (dm.widthPixels - padding) / 3;
			int heigth = (int) (width * 1.62037037f);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					width, heigth);
			viewHolder.iv_scenes.setLayoutParams(lp);
			// The cover view gets the same size as the image so that it lies exactly over it.
			viewHolder.view_conver.setLayoutParams(lp);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		String iconUrl = scenes.get(position).getIconUrl();
		if (!TextUtils.isEmpty(iconUrl) && !iconUrl.startsWith("http")) {
			iconUrl = "file://" + iconUrl;
		}
		if (!TextUtils.isEmpty(iconUrl)) {
			try {
				imageLoader.displayImage(
						iconUrl,
						viewHolder.iv_scenes,
						ImageManager.getCommonOption(null,
								R.drawable.bg_default_loading,
								R.drawable.bg_default_loading,
								R.drawable.bg_default_loading));
			} catch (Exception e) {

			}
		}
		if(downLoaded){
			viewHolder.view_conver.setVisibility(View.GONE);
		}else{
			viewHolder.view_conver.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	public class ViewHolder {
		private ImageView iv_scenes;
		public View view_conver;
	}

}
