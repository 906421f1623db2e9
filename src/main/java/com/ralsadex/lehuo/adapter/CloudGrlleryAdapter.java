/*
 * Feeds a grid of cloud albums, where each cell shows the album title, a cover image loaded
 * through the shared UIL ImageLoader, an optional delete overlay with a selection mark, and an
 * upload progress bar. The caller owns both the album list and the list of selected positions,
 * which it hands in through the constructor, update and updateDelLists. update and setDelStatus
 * redraw the grid, but updateDelLists does not. Cells are bound only when the parent MyGridView is
 * not measuring. Upload state is read at bind time from static AlbumUploadService getters.
 */
package com.ralsadex.lehuo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.animal.AnimateFirstDisplayListener;
import com.ralsadex.lehuo.manage.ImageManager;
import com.ralsadex.lehuo.model.CloudGalleryBean;
import com.ralsadex.lehuo.service.AlbumUploadService;
import com.ralsadex.lehuo.widget.FontTextView;
import com.ralsadex.lehuo.widget.MyGridView;
import com.ralsadex.lehuo.widget.StoryListImageView;

import java.util.ArrayList;
import java.util.List;

public class CloudGrlleryAdapter extends BaseAdapter {

	List<CloudGalleryBean.CloudGallery> lists = new ArrayList<CloudGalleryBean.CloudGallery>();

	private ImageLoader imageLoader; // 原ImageLoader，即UIL框架类，通过ImageManager类管理的
	AnimateFirstDisplayListener animateFirstDisplayListener = new AnimateFirstDisplayListener();

	List<Integer> delLists = new ArrayList<Integer>();// 删除列表数据

	Context mContext;

	private int delAble;// 删除标识，0代表不可删除，其他可删除

	/**
	 * Both lists are kept by reference, so later changes the caller makes to them appear on the
	 * next redraw. ImageManager.getImageLoader runs before ImageLoader.getInstance so the
	 * singleton is fetched after ImageManager has handled it.
	 */
	public CloudGrlleryAdapter(List<CloudGalleryBean.CloudGallery> lists, Context c, List<Integer> delLists) {
		this.lists = lists;
		this.mContext = c;
		this.delLists = delLists;
		ImageManager.getImageLoader(mContext);
		imageLoader = ImageLoader.getInstance();
	}

	/**
	 * Replaces the album list and the delete flag together, then redraws every visible cell with
	 * both.
	 */
	public void update(List<CloudGalleryBean.CloudGallery> list, int delAble) {
		this.delAble = delAble;
		this.lists = list;
		notifyDataSetChanged();
	}

	/**
	 * This swaps the selection list without calling notifyDataSetChanged, so the new marks appear
	 * only after a later redraw such as update or setDelStatus.
	 */
	public void updateDelLists(List<Integer> delLists) {
		this.delLists = delLists;
	}

	public void setDelStatus(int delAble) {
		this.delAble = delAble;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null or empty list yields zero cells, so getView is never asked for a position in that
		// case.
		return (lists == null || lists.size() <= 0) ? 0 : lists.size();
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
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.cloud_gallery_item, null);
			holder = new ViewHolder();
			holder.cloud_gallery_conver = (StoryListImageView) convertView.findViewById(R.id.cloud_gallery_conver);
			holder.iv_del_select = (StoryListImageView) convertView.findViewById(R.id.iv_del_select);
			holder.gallery_title = (FontTextView) convertView.findViewById(R.id.gallery_title);
			holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress);
			holder.rl_del = convertView.findViewById(R.id.rl_del);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// getView casts parent to MyGridView, so this adapter only works inside one. While
		// isMesure is set, the cell is returned unbound, which skips text, image loading and state
		// updates during measuring.
		if (!((MyGridView) parent).isMesure) {
			CloudGalleryBean.CloudGallery cloud = lists.get(position);
			// The album id is stored under the R.string.app_name key so it does not overwrite the
			// untagged ViewHolder set on the same view.
			convertView.setTag(R.string.app_name, cloud.getAlbumId());
			paintConvertView(holder, cloud, position, parent);
		}
		return convertView;
	}

	private void paintConvertView(ViewHolder holder, CloudGalleryBean.CloudGallery cloudGallery, Integer position,
			ViewGroup parent) {
		holder.gallery_title.setText(cloudGallery.getTitle());
		imageLoader.displayImage(cloudGallery.getCoverpic(), holder.cloud_gallery_conver, ImageManager
				.getCommonOption(null, R.drawable.albums_cover_nophotos, R.drawable.albums_cover_nophotos,
						R.drawable.albums_cover_nophotos), animateFirstDisplayListener);

		// Each branch sets every visibility it touches, so a recycled cell never keeps the overlay
		// or mark state of the album it showed before.
		if (delAble == 0) {
			holder.rl_del.setVisibility(View.GONE);
		} else {
			holder.rl_del.setVisibility(View.VISIBLE);
			// delLists holds adapter positions, not album ids, so a selection stays with the slot
			// if the list order changes. Here position is boxed to an Integer, so contains matches
			// by value.
			if (delLists.contains(position)) {
				holder.iv_del_select.setVisibility(View.VISIBLE);
			} else {
				holder.iv_del_select.setVisibility(View.INVISIBLE);
			}
		}

		// Only the album the service reports as uploading shows the bar, filled with the service's
		// current progress. Every other cell sets it to GONE so recycled cells do not keep a stale
		// bar.
		if (AlbumUploadService.getUpLoadingAlbumId() != null
				&& cloudGallery.getAlbumId() == AlbumUploadService.getUpLoadingAlbumId()) {
			holder.progressBar.setVisibility(ProgressBar.VISIBLE);
			holder.progressBar.setProgress(AlbumUploadService.getProgress());
		} else {
			holder.progressBar.setVisibility(ProgressBar.GONE);
		}
	}

	public class ViewHolder {

		private StoryListImageView cloud_gallery_conver;
		private StoryListImageView iv_del_select;
		FontTextView gallery_title;
		public ProgressBar progressBar;
		View rl_del;
	}

}
