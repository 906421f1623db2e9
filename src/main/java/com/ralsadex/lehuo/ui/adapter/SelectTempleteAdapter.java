/*
 * Grid adapter for template choices. Each cell shows a randomly colored level drawable under the
 * template's icon, plus the image count, the name, a "new" badge and one of three download states.
 * Binding is skipped while the parent MyGridView reports isMesure, and each cell is tagged with
 * its template id. Colors are cached per position so a cell keeps its color when it is rebound.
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

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.manage.ImageManager;
import com.ralsadex.lehuo.model.TempleteTaskInfo;
import com.ralsadex.lehuo.util.LogUtil;
import com.ralsadex.lehuo.widget.MyGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * 选择模版适配器
 * 
 * 
 */
public class SelectTempleteAdapter extends BaseAdapter {

	private List<TempleteTaskInfo> templeteTaskInfos = new ArrayList<TempleteTaskInfo>();
	private DisplayImageOptions options = ImageManager
			.getCommonOptionWithoutImage();
	private ImageLoader imageLoader;
	private LayoutInflater inflater;

	/**
	 * Position to color level, filled lazily by getColorLevel.
	 */
	private HashMap<Integer, Integer> mColorCache = new HashMap<Integer, Integer>();
	/**
	 * Unused levels of the current round of 12.
	 */
	private LinkedList<Integer> mColorTemporary = new LinkedList<Integer>();
	private final int COLOR_SIZE = 12;
	private Random mRandom = new Random();
	public static int TEMPLETE_ID_KEY = 1024;

	public SelectTempleteAdapter(List<TempleteTaskInfo> lists,
			Context mContext) {

		this.templeteTaskInfos = lists;

		this.inflater = LayoutInflater.from(mContext);
		ImageManager.getImageLoader(mContext);
		imageLoader = ImageLoader.getInstance();
	}

	@Override
	public int getCount() {
		return templeteTaskInfos != null ? templeteTaskInfos.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return templeteTaskInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = inflater
					.inflate(R.layout.templeate_item, null);

			viewHolder = new ViewHolder();

			viewHolder.iv_download = (ImageView) convertView
					.findViewById(R.id.iv_download);
			viewHolder.iv_new = (ImageView) convertView
					.findViewById(R.id.iv_new);
			viewHolder.siv_templete_conver = (ImageView) convertView
					.findViewById(R.id.siv_templete_conver);
			viewHolder.rl_progress = convertView.findViewById(R.id.rl_progress);
			viewHolder.tv_scenes_count = (TextView) convertView
					.findViewById(R.id.tv_scenes_count);
			viewHolder.tv_templete_name = (TextView) convertView
					.findViewById(R.id.tv_templete_name);
			viewHolder.progress = (ProgressBar) convertView
					.findViewById(R.id.progress);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// The parent must be a MyGridView, or this cast throws a ClassCastException.
		MyGridView gridView = (MyGridView) parent;

		// While isMesure is true the view is returned unbound, so no image load starts and no
		// color is drawn for that pass.
		if (!gridView.isMesure) {
			TempleteTaskInfo templeteTaskInfo = templeteTaskInfos.get(position);
			LogUtil.e("wf", templeteTaskInfo.getIcon());
			parseConvertView(viewHolder, templeteTaskInfo, position);

			// Stores the template id under a resource id key, separate from the ViewHolder kept in
			// the plain tag.
			convertView.setTag(R.string.auth_faild,
					templeteTaskInfo.getTemplateId());
		}

		return convertView;
	}

	private void parseConvertView(ViewHolder viewholder,
			TempleteTaskInfo templeteTaskInfo, int position) {
		// The colored level drawable is set first, and the loader then replaces it with the icon.
		viewholder.siv_templete_conver
				.setImageResource(R.drawable.templete_item_color);
		viewholder.siv_templete_conver.setImageLevel(getColorLevel(position));
		String tag = (String) viewholder.siv_templete_conver.getTag();
			imageLoader.displayImage(templeteTaskInfo.getIcon(),
					viewholder.siv_templete_conver, options, null);
		// Records which icon URL this reused ImageView was last asked to show.
		viewholder.siv_templete_conver.setTag(templeteTaskInfo.getIcon());
		// Count followed by "张", e.g. 8 images show as "8张".
		viewholder.tv_scenes_count.setText(templeteTaskInfo.getImageCount()
				+ "张");
		viewholder.tv_templete_name.setText(templeteTaskInfo.getName());
		if (templeteTaskInfo.isNew()) {
			viewholder.iv_new.setVisibility(View.VISIBLE);
		} else {
			viewholder.iv_new.setVisibility(View.GONE);
		}
		// Three states: downloaded hides all three indicators; downloading shows the progress area
		// and bar; otherwise only the download icon shows. isDownLoad is checked first, so it wins
		// if both flags are set.
		if (templeteTaskInfo.isDownLoad()) {
			viewholder.rl_progress.setVisibility(View.GONE);
			viewholder.iv_download.setVisibility(View.GONE);
			viewholder.progress.setVisibility(View.GONE);
		} else {
			if (templeteTaskInfo.isDownLoading()) {
				viewholder.rl_progress.setVisibility(View.VISIBLE);
				viewholder.iv_download.setVisibility(View.GONE);
				viewholder.progress.setVisibility(View.VISIBLE);
			} else {
				viewholder.iv_download.setVisibility(View.VISIBLE);
				viewholder.progress.setVisibility(View.GONE);
				viewholder.rl_progress.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 随机分配颜色
	 */
	private int getColorLevel(int position) {
		int color;
		if (mColorCache.containsKey(position)) {
			color = mColorCache.get(position);
		} else {
			// Levels are drawn without replacement, so the first 12 new positions get distinct
			// levels 0..11 in random order, and position 12 draws from a refilled set.
			if (mColorTemporary.size() == 0) {
				for (int i = 0; i < COLOR_SIZE; i++) {
					mColorTemporary.add(i);
				}
			}
			color = mColorTemporary.remove(mRandom.nextInt(mColorTemporary
					.size()));
			mColorCache.put(position, color);
		}
		return color;
	}

	public class ViewHolder {
		private ImageView siv_templete_conver;
		public ProgressBar progress;
		private TextView tv_scenes_count, tv_templete_name;
		public ImageView iv_download;
		private ImageView iv_new;
		public View rl_progress;
	}
}
