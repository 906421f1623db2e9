/*
 * Shows the stickers of one type in a four-column grid. Cached rows come from the local database
 * first, then pages of 24 are fetched from the network, with pull-up loading. Bitmaps the image
 * loader finishes are kept by grid position in mAvailableBitmap, and only those positions can be
 * picked. A pick reports the use and resizes the bitmap to the cell size. It reuses or writes a
 * PNG named from the URL and size, then returns the URL and path to ActivitySticker. mStickerData
 * and mPageIndex are shared by the cache load, the network callbacks and the pick task.
 */
package com.ralsadex.lehuo.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.data.db.StickerDAO;
import com.ralsadex.lehuo.http.HTTPCallback;
import com.ralsadex.lehuo.http.HTTPManager;
import com.ralsadex.lehuo.manage.ImageManager;
import com.ralsadex.lehuo.manage.LocalImageLoader;
import com.ralsadex.lehuo.model.Sticker;
import com.ralsadex.lehuo.model.StickerList;
import com.ralsadex.lehuo.model.StickerType;
import com.ralsadex.lehuo.ui.ActivitySticker;
import com.ralsadex.lehuo.util.BitmapUtil;
import com.ralsadex.lehuo.util.LogUtil;
import com.ralsadex.lehuo.util.Util;
import com.ralsadex.lehuo.widget.GifView;
import com.ralsadex.lehuo.widget.MyGridView;
import com.ralsadex.lehuo.widget.PullToRefreshView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class FragmentSticker extends Fragment implements AdapterView.OnItemClickListener,
		PullToRefreshView.OnLoadListener {
	private StickerAdapter mStickerAdapter;
	private GifView mProgressGif;
	private LinearLayout mLL_NoNetwork;
	private MyGridView mGV_Sticker;
	private PullToRefreshView mRefreshView;
	private ArrayList<Sticker> mStickerData = new ArrayList<Sticker>();
	// 已加载完成的图片，按位置保存
	private HashMap<Integer, Bitmap> mAvailableBitmap = new HashMap<Integer, Bitmap>();
	/**
	 * The next page to request; it starts at 1 and grows by one after each successful response.
	 */
	private int mPageIndex = 1;
	private int mTotalCount = 0;
	/**
	 * This survives view recreation, so a second onCreateView reuses mStickerData instead of
	 * loading again.
	 */
	private boolean isCreated = false;
	private StickerType mStickerType;

	public FragmentSticker(StickerType type) {
		this.mStickerType = type;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = View.inflate(getActivity(), R.layout.fragment_sticker, null);
		initView(view);
		return view;
	}

	private void initView(View view) {
		mRefreshView = (PullToRefreshView) view.findViewById(R.id.refresh_view);
		mRefreshView.setEnableRefresh(false);
		mRefreshView.setEnableLoad(true);
		mRefreshView.setOnLoadListener(this);
		
		mGV_Sticker = (MyGridView) view.findViewById(R.id.gv_sticker_content);
		mStickerAdapter = new StickerAdapter();
		mGV_Sticker.setAdapter(mStickerAdapter);
		mGV_Sticker.setOnItemClickListener(this);

		mProgressGif = (GifView) view.findViewById(R.id.progress_bar);

		// 显示无网络情况
		mLL_NoNetwork = (LinearLayout) view.findViewById(R.id.ll_nonetwork);
		mLL_NoNetwork.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mLL_NoNetwork.setVisibility(View.GONE);
				mProgressGif.setVisibility(View.VISIBLE);
				// A retry asks for whatever page mPageIndex currently holds.
				loadStickerFromNet();
			}
		});

		if (!isCreated) {
			isCreated = true;
			mProgressGif.setVisibility(View.VISIBLE);
			loadStickers();
		} else {
			mStickerAdapter.setData(mStickerData);
		}
	}

	@Override
	public void onLoading(PullToRefreshView view) {
		if (Util.isNetworkConnected(getActivity())) {
			loadStickerFromNet();
		} else {
			Toast.makeText(getActivity(), "网络链接有问题，请检查您的网络", Toast.LENGTH_SHORT).show();
			// The footer is closed even when offline, so the user can pull again.
			mRefreshView.onFooterLoadComplete();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A sticker whose image is still loading or has failed has no entry here, so it cannot be
		// chosen.
		if (mAvailableBitmap.containsKey(position)) {
			HTTPManager.sendStickerUsed(mStickerData.get(position).getId());
			new GetBitmapTask().execute(position);
		} else {
			Toast.makeText(getActivity(), "未加载完，不能使用", Toast.LENGTH_SHORT).show();
		}
	}

	private void loadStickers() {
		new AsyncTask<Object, Integer, ArrayList<Sticker>>() {

			@Override
			protected ArrayList<Sticker> doInBackground(Object... params) {
				// This runs on a background thread and appends the cached rows for this type.
				mStickerData.addAll(StickerDAO.getInstance().queryItemsByType(mStickerType.getId()));
				return mStickerData;
			}

			@Override
			protected void onPostExecute(ArrayList<Sticker> result) {
				super.onPostExecute(result);

				// With an empty cache the progress stays visible until the network answers.
				if (mStickerData.size() > 0) {
					mStickerAdapter.setData(mStickerData);
					mProgressGif.setVisibility(View.GONE);
				}

				// The network load always follows the cache, starting at page 1.
				loadStickerFromNet();

			}

		}.execute();

	}

	/**
	 * 联网查询贴图
	 */
	private void loadStickerFromNet() {
		HTTPManager.getStickerItemList(mStickerType.getId(), 24, mPageIndex,
				new HTTPCallback<StickerList>() {

					@Override
					public void onSuccess(StickerList result) {
						// This ignores responses that arrive after the fragment lost its activity
						// or the activity is finishing.
						if (getActivity() == null || getActivity().isFinishing()) {
							return;
						}
						mRefreshView.onFooterLoadComplete();
						mTotalCount = result.getTotalCount();

						ArrayList<Sticker> data = result.getStickerList();
						// Page 1 replaces this type's rows in the database and the cached items on
						// screen; later pages are appended.
						if (mPageIndex == 1) {
							StickerDAO.getInstance().insertAndDeleteOld(mStickerType.getId(), data);
							mStickerData.clear();
							mStickerAdapter.setData(data);
						} else {
							mStickerAdapter.addData(data);
						}

						// This runs after the page-1 clear, so mStickerData mirrors the adapter's
						// list.
						mStickerData.addAll(data);
						mPageIndex++;

						// Exact match: with a total of 50, pages of 24, 24 and 2 bring the size to
						// 50 and loading is switched off.
						if (mTotalCount == mStickerData.size()) {
							mRefreshView.setEnableLoad(false);
						}
						mProgressGif.setVisibility(View.GONE);
					}

					@Override
					public void onFailure(int code, String errorMsg) {
						if (getActivity() == null || getActivity().isFinishing()) {
							return;
						}

						mRefreshView.onFooterLoadComplete();
						// The no-network panel appears only when there is nothing to show.
						if (mStickerData.size() <= 0) {
							mLL_NoNetwork.setVisibility(View.VISIBLE);
							mProgressGif.setVisibility(View.GONE);
						}
						mProgressGif.setVisibility(View.GONE);
					}

				});
	}

	private class StickerAdapter extends BaseAdapter {
		private ImageLoader imageLoader;

		public StickerAdapter() {
			ImageManager.getImageLoader(getActivity());
			imageLoader = ImageLoader.getInstance();
		}

		private ArrayList<Sticker> data = new ArrayList<Sticker>();

		public void setData(ArrayList<Sticker> data) {
			mAvailableBitmap.clear();
			this.data.clear();
			this.data.addAll(data);
			notifyDataSetChanged();
		}

		public void addData(ArrayList<Sticker> data) {
			this.data.addAll(data);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			ViewHolder viewHolder;

			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = View.inflate(getActivity(), R.layout.item_sticker_grid, null);
				// Each cell is a square of getItemWidth() on both sides, set once when the view is
				// inflated.
				convertView.findViewById(R.id.item_layout).setLayoutParams(
						new RelativeLayout.LayoutParams(getItemWidth(), getItemWidth()));
				viewHolder.iv_sticker = (ImageView) convertView.findViewById(R.id.iv_sticker);
				
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			// 异步加载图片
			if (!((MyGridView) parent).isMesure) {
				// The listener carries the position, so the finished bitmap is stored under it; a
				// transparent drawable is used as the placeholder for all three image states.
				imageLoader.displayImage(data.get(position).getUrl(), viewHolder.iv_sticker,
						ImageManager.getCommonOption(null, R.drawable.transparent,
								R.drawable.transparent, R.drawable.transparent),
						new MyImageLoadingListener(position));
			}

			 return convertView;
		}

		class MyImageLoadingListener extends SimpleImageLoadingListener {

			/**
			 * 下标
			 */
			private int position;

			List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

			public MyImageLoadingListener(int position) {
				this.position = position;
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

				if (loadedImage != null) {

					ImageView imageView = (ImageView) view;
					LogUtil.e("wf", "position=" + position + "   url=" + imageUri);
					// A later load for the same position overwrites the earlier bitmap.
					mAvailableBitmap.put(position, loadedImage);
				}
			}
		}

		class ViewHolder {
			ImageView iv_sticker;
		}
	}

	private int getItemWidth() {
		int screenWidth = Util.getDisplayWidth(getActivity());
		int gap = Util.dip2px(getActivity(), 5);// 间距
		// Four columns with five gaps: on a 1080 px screen with a 15 px gap, (1080 - 75) / 4 = 251
		// px.
		return (screenWidth - gap * 5) / 4;
	}

	private class GetBitmapTask extends AsyncTask<Integer, Integer, String> {

		private int position;

		@Override
		protected void onPreExecute() {
			((ActivitySticker) getActivity()).showProgressDialog();
		}

		@Override
		protected String doInBackground(Integer... params) {
			position = params[0];
			// The name is the URL followed by the width twice, for example url + "251251", and its
			// hashCode becomes the file name.
			String imageName = mStickerData.get(position).getUrl() + getItemWidth() + getItemWidth();
			String fileName = imageName.hashCode() + "";
			Bitmap bitmap = BitmapUtil.resizeBitmap(mAvailableBitmap.get(position), getItemWidth(),
					getItemWidth(), false);
			File file = LocalImageLoader.getInstance().getBitmapFile(fileName);
			// An existing file is reused by its absolute path; otherwise this returns whatever
			// saveBitmapFile returns.
			if (file != null && file.exists()) {
				return file.getAbsolutePath();
			} else {

				fileName = LocalImageLoader.getInstance().saveBitmapFile(bitmap, fileName,
						Bitmap.CompressFormat.PNG);

			}
			return fileName;

		}

		@Override
		protected void onPostExecute(String result) {
			((ActivitySticker) getActivity()).dismissProgressDialog();

			Intent intent = new Intent();
			// The chosen sticker's URL and the saved file path go back to the host activity, which
			// then finishes.
			intent.putExtra("sticker_url", mStickerData.get(position).getUrl());
			intent.putExtra("sticker_bitmap", result);
			getActivity().setResult(Activity.RESULT_OK, intent);
			getActivity().finish();
		}
	}
}
