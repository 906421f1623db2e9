/*
 * Backs a grid of cloud albums, binding each row's title, cover image, delete-selection marks and
 * upload progress. The caller owns both the album list and the list of selected positions, and
 * swaps them in through update and updateDelLists. delAble switches the whole grid between normal
 * and delete mode, and AlbumUploadService supplies the id and progress of the album currently
 * uploading. Binding is skipped while the parent MyGridView reports a measuring pass.
 */
package com.ralsadex.lehuo.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.manage.ImageManager;
import com.ralsadex.lehuo.model.CloudGalleryBean;
import com.ralsadex.lehuo.service.AlbumUploadService;
import com.ralsadex.lehuo.ui.anim.AnimateFirstDisplayListener;
import com.ralsadex.lehuo.widget.MyGridView;

import java.util.ArrayList;
import java.util.List;

public class CloudGrlleryAdapter extends BaseAdapter {
	List<CloudGalleryBean.CloudGallery> lists = new ArrayList<CloudGalleryBean.CloudGallery>();
	Context mContext;
	private ImageLoader imageLoader;
	AnimateFirstDisplayListener animateFirstDisplayListener = new AnimateFirstDisplayListener();

	/**
	 * Any value other than 0 shows the delete overlay on every row.
	 */
	private int delAble; // 0:不可删除 1:可删除
	/**
	 * Holds row positions, not album ids, so a selection points at whatever album sits at that
	 * index after the list changes.
	 */
	List<Integer> delLists = new ArrayList<Integer>();

	public CloudGrlleryAdapter(List<CloudGalleryBean.CloudGallery> lists,
			Context context, List<Integer> dels) {
		this.lists = lists;
		this.mContext = context;
		this.delLists = dels;
		ImageManager.getImageLoader(mContext);
		imageLoader = ImageLoader.getInstance();

	}

	public void update(List<CloudGalleryBean.CloudGallery> lists, int delAble) {
		this.delAble = delAble;
		this.lists = lists;
		notifyDataSetChanged();
	}

	public void updateDelLists(List<Integer> dels) {
		// Does not call notifyDataSetChanged, so visible marks change only at the next redraw, for
		// example through setDelStatus.
		this.delLists = dels;
	}

	public void setDelStatus(int delAble) {
		this.delAble = delAble;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		int count = 0;
		// A null or empty list gives a count of 0, so the grid shows no rows instead of failing.
		if (lists != null && lists.size() > 0) {
			count = lists.size();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		return lists.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			LayoutInflater mInflate = LayoutInflater.from(mContext);
			convertView = mInflate
					.inflate(R.layout.cloud_gallery_item, null);
			viewHolder = new ViewHolder();
			viewHolder.cloud_gallery_conver = (ImageView) convertView
					.findViewById(R.id.cloud_gallery_conver);
			viewHolder.iv_del_select = (ImageView) convertView
					.findViewById(R.id.iv_del_select);
			viewHolder.gallery_title = (TextView) convertView
					.findViewById(R.id.gallery_title);
			viewHolder.progressBar = (ProgressBar)convertView.findViewById(R.id.progress);
			viewHolder.rl_del = convertView.findViewById(R.id.rl_del);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// During a measuring pass the view is returned unbound, possibly still showing a recycled
		// row's content; contents are set only on a real layout pass.
		if(false == ((MyGridView)parent).isMesure){					
			
			CloudGalleryBean.CloudGallery cloudGallery = lists.get(position);
			// Tags the row with its album id under a resource-id key, leaving the default tag free
			// for the ViewHolder.
			convertView.setTag(R.string.app_name, cloudGallery.getAlbumId());
			paintConvertView(viewHolder, cloudGallery, position,parent);
		}
		return convertView;
	}

	private void paintConvertView(ViewHolder holder,
			CloudGalleryBean.CloudGallery cloudGallery, Integer position,ViewGroup parent) {

		holder.gallery_title.setText(cloudGallery.getTitle());
		imageLoader.displayImage(cloudGallery.getCoverpic(), holder.cloud_gallery_conver, ImageManager.getCommonOption(null,R.drawable.albums_cover_nophotos,
			R.drawable.albums_cover_nophotos,R.drawable.albums_cover_nophotos), animateFirstDisplayListener);
		
		if (delAble == 0){ // 不能删除
			holder.rl_del.setVisibility(View.GONE);
		} else {  // 可删除
			holder.rl_del.setVisibility(View.VISIBLE);
			// position is an Integer here, so contains compares boxed values with equals; row 3 is
			// marked only if the list holds the value 3.
			if (delLists.contains(position)) {
				holder.iv_del_select.setVisibility(View.VISIBLE);
			} else {
				holder.iv_del_select.setVisibility(View.INVISIBLE);
			}
		}
		
		// Compares the row's long album id with the service's boxed id after a null check; only
		// the matching row shows the bar and reads its progress.
		if(AlbumUploadService.getUpLoadingAlbumId() != null && cloudGallery.getAlbumId() == AlbumUploadService.getUpLoadingAlbumId().longValue()){
			holder.progressBar.setVisibility(View.VISIBLE);
			holder.progressBar.setProgress(AlbumUploadService.getProgress());
		}else{
			// Recycled views must hide the bar explicitly, or a row that used to show the
			// uploading album would keep it.
			holder.progressBar.setVisibility(View.GONE);
		}
	}

	public class ViewHolder {

		private ImageView cloud_gallery_conver;
		TextView gallery_title;
		public ProgressBar progressBar;
		View rl_del;		
		private ImageView iv_del_select;
	}

}
