/*
 * Lets the user pick a background music track from categories and returns it to the calling
 * activity. Categories are fetched over HTTP, or replaced by one local category when offline or
 * when the request fails. setData builds a horizontal category strip and a pager with one
 * FragmentMusic per category, and mSelectPage keeps the two in step whichever one the user moves.
 * Fragments report a pick through setLastSelectMusic and a finished download through
 * onDownloadComplete, which enables the OK button and starts playback. MusicDownload is registered
 * in onCreate and unregistered in onDestroy.
 */
package com.ralsadex.lehuo.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralsadex.lehuo.ApplicationImp;
import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.http.HTTPCallback;
import com.ralsadex.lehuo.http.HTTPManager;
import com.ralsadex.lehuo.manage.MusicDownload;
import com.ralsadex.lehuo.model.Music;
import com.ralsadex.lehuo.model.MusicCategory;
import com.ralsadex.lehuo.service.MusicService;
import com.ralsadex.lehuo.ui.adapter.CustomPagerAdapter;
import com.ralsadex.lehuo.ui.fragment.FragmentMusic;
import com.ralsadex.lehuo.util.BitmapUtil;
import com.ralsadex.lehuo.util.LogUtil;
import com.ralsadex.lehuo.util.Util;
import com.ralsadex.lehuo.widget.HorizontalListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class ActivityMusic extends ActivityBase implements AdapterView.OnItemClickListener, View.OnClickListener {
	
	/**
	 * Result extras: KEY_CANCEL is set to true when the user backs out, and the other two carry
	 * the downloaded file path and the track id when OK is pressed.
	 */
	public static final String KEY_CANCEL = "cancel";
	public static final String KEY_MUSIC_PATH = "music_path";
	public static final String KEY_MUSIC_ID = "music_id";
	
	private HorizontalListView mCategoryListView;
	private CategoryAdapter mAdapter;
	/**
	 * Index of the selected category, shared by the strip highlight and the pager page; both are
	 * built from the same list, so their indexes line up.
	 */
	private int mSelectPage;
	private ViewPager mViewPager;
	private CustomPagerAdapter myFragmentPagerAdapter;
	/**
	 * The pick the fragments last reported; null until the first pick.
	 */
	private SelectMusic mLastSelectMusic;
	private TextView mOk;
	/**
	 * False while a picked track is downloading, so visibility changes leave the music service
	 * alone until onDownloadComplete sets it back to true.
	 */
	private boolean mShouldPlayMusic = true;
	private boolean mAppVisible = true;
	/**
	 * Category id that stands for locally stored music, used by setLocalData.
	 */
	public static final int CATEGORY_LOCAL = -101;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_music);
		// Paired with unRegister in onDestroy.
		MusicDownload.getInstance().register();
	}
	
	@Override
	protected void initViews() {
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		findViewById(R.id.bg).setBackground(new BitmapDrawable(BitmapUtil.getResBitmap(this, R.drawable.music_bg, metric.widthPixels, metric.heightPixels)));
		findViewById(R.id.back).setOnClickListener(this);
		mOk = (TextView) findViewById(R.id.ok);
		// Stays disabled until onDownloadComplete, because the OK handler reads the downloaded
		// path of the current pick.
		mOk.setEnabled(false);
		mOk.setOnClickListener(this);
		mCategoryListView = (HorizontalListView) findViewById(R.id.category_list);
		mCategoryListView.setOnItemClickListener(this);
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				mSelectPage = position;
				mAdapter.notifyDataSetChanged();
				// Scrolls the strip so the newly selected category sits in the middle.
				mCategoryListView.scrollTo(getSelectItemPostion());
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		loadData();
		
	}
	
	/**
	 * Computes the scroll offset that centres the selected item, assuming every item has the first
	 * child's width (getView gives each item a fifth of the display width). Example: a 100 px item
	 * in a 500 px strip with page 3 gives 3*100 - (500-100)/2 = 100. At least one child must be
	 * laid out.
	 */
	private int getSelectItemPostion() {
		View view = mCategoryListView.getChildAt(0);
		int width = view.getWidth();
		int screenWidth = mCategoryListView.getWidth();
		
		return mSelectPage * width - (screenWidth - width) / 2;
	}
	
	private void loadData() {
		// Offline: skip the request and show only the local category.
		if (!Util.isNetworkConnected(this)) {
			setLocalData();
		} else {
			showProgressDialog();
			
			HTTPManager.getMusicCategory(new HTTPCallback<ArrayList<MusicCategory>>() {
				
				@Override
				public void onSuccess(ArrayList<MusicCategory> result) {
					if (ActivityMusic.this == null || isFinishing()) {
						return;
					}
					
					dismissProgressDialog();
					setData(result);
				}
				
				@Override
				public void onFailure(int code, String errorMsg) {
					if (ActivityMusic.this == null || isFinishing()) {
						return;
					}
					dismissProgressDialog();
					// On a failed request, fall back to the local category so the screen stays
					// usable.
					setLocalData();
				}
			});
		}
		
	}
	
	/**
	 * Builds a one-entry list holding the local category, for use when the server list is
	 * unavailable.
	 */
	private void setLocalData() {
		ArrayList<MusicCategory> data = new ArrayList<MusicCategory>();
		MusicCategory category = new MusicCategory();
		category.setId(CATEGORY_LOCAL);
		category.setName("本地");
		data.add(category);
		setData(data);
	}
	
	private void setData(ArrayList<MusicCategory> data) {
		mAdapter = new CategoryAdapter(data);
		mCategoryListView.setAdapter(mAdapter);
		ArrayList<Fragment> viewpageData = new ArrayList<Fragment>();
		
		// One fragment per category receives the category id and its position, so pager page i
		// matches strip item i.
		for (int i = 0; i < data.size(); i++) {
			viewpageData.add(new FragmentMusic(data.get(i).getId(), i));
		}
		myFragmentPagerAdapter = new CustomPagerAdapter(getSupportFragmentManager(), viewpageData);
		mViewPager.setAdapter(myFragmentPagerAdapter);
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			onBackPressed();
		} else if (v.getId() == R.id.ok) {
			// Reports an analytics event before returning the pick.
			MobclickAgent.onEvent(ApplicationImp.getInstance(), "26");
			Intent intent = new Intent();
			// Reads the path that onDownloadComplete stored for the current pick.
			intent.putExtra(KEY_MUSIC_PATH, mLastSelectMusic.path);
			intent.putExtra(KEY_MUSIC_ID, mLastSelectMusic.music.getMusicId());
			setResult(RESULT_OK, intent);
			finish();
		}
		
	}
	
	@Override
	public void onBackPressed() {
		// Backing out still returns RESULT_OK, so callers tell a cancel apart by KEY_CANCEL.
		Intent intent = new Intent();
		intent.putExtra(KEY_CANCEL, true);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A strip tap updates the highlight and moves the pager; when the page changes,
		// onPageSelected also recentres the strip.
		mSelectPage = position;
		mAdapter.notifyDataSetChanged();
		mViewPager.setCurrentItem(mSelectPage);
	}
	
	class CategoryAdapter extends BaseAdapter {
		private ArrayList<MusicCategory> mCategoryData;
		
		public CategoryAdapter(ArrayList<MusicCategory> data) {
			mCategoryData = data;
		}
		
		@Override
		public int getCount() {
			return mCategoryData == null ? 0 : mCategoryData.size();
		}
		
		@Override
		public Object getItem(int position) {
			// getView looks categories up by position, so getItem returns only the index.
			return position;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(ActivityMusic.this).inflate(R.layout.music_category_item, null);
				// Each item is a fifth of the display width and 40dp tall; getSelectItemPostion
				// relies on this equal width.
				convertView.findViewById(R.id.layout).setLayoutParams(new RelativeLayout.LayoutParams(Util.getDisplayWidth(ActivityMusic.this) / 5, (int) Util.getPixelsFromDp(ActivityMusic.this, 40)));
				viewHolder = new ViewHolder();
				viewHolder.title = (TextView) convertView.findViewById(R.id.category);
				viewHolder.select = convertView.findViewById(R.id.select);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.title.setText(mCategoryData.get(position).getName());
			
			// The selected category shows its marker and accent colour, and all others are white
			// with the marker hidden.
			if (mSelectPage == position) {
				viewHolder.select.setVisibility(View.VISIBLE);
				viewHolder.title.setTextColor(getResources().getColor(R.color.rgb_ff5722));
			} else {
				viewHolder.title.setTextColor(Color.parseColor("#ffffff"));
				viewHolder.select.setVisibility(View.GONE);
			}
			return convertView;
		}
		
		class ViewHolder {
			TextView title;
			View select;
		}
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		MusicDownload.getInstance().unRegister();
	}
	
	/**
	 * One pick: the page and list row it came from, its MusicDownload id (set to -2 once
	 * finished), the track, and the local file path once downloaded.
	 */
	public static class SelectMusic {
		public int pageIndex;
		public int listPosition;
		public long downloadId;
		public Music music;
		public String path;
	}
	
	/**
	 * Replaces the current pick. Any unfinished download of the previous pick is stopped and its
	 * fragment row is reset. OK is then disabled and music is turned off until the new download
	 * completes.
	 */
	public void setLastSelectMusic(SelectMusic selectMusic) {
		if (mLastSelectMusic != null) {
			// -2 marks a download that has already finished
			if (mLastSelectMusic.downloadId != -2) {
				MusicDownload.getInstance().stopDownload(mLastSelectMusic.downloadId);
			}
			((FragmentMusic) myFragmentPagerAdapter.getItem(mLastSelectMusic.pageIndex)).setStatus(-1, -1);
		}
		mLastSelectMusic = selectMusic;
		mOk.setEnabled(false);
		// Clearing this flag also stops onAppVisibilityChanged from switching music back on during
		// the download.
		mShouldPlayMusic = false;
		MusicService.setMusicStatus(this, mShouldPlayMusic);
		LogUtil.e("qlc", "start download :" + mLastSelectMusic.pageIndex);
	}
	
	public SelectMusic getLastSelectMusic() {
		return mLastSelectMusic;
	}
	
	public void onDownloadComplete(String path) {
		if (mLastSelectMusic != null) {
			// Marking the download finished keeps a later setLastSelectMusic from calling
			// stopDownload on it.
			mLastSelectMusic.downloadId = -2;
			mLastSelectMusic.path = path;
		}
		mOk.setEnabled(true);
		mShouldPlayMusic = true;
		MusicService.play(this, path);
		// Passes the current visibility, so a download that finishes while the app is hidden
		// leaves the music status false.
		MusicService.setMusicStatus(this, mAppVisible);
		LogUtil.e("qlc", "onDownloadComplete:" + path);
	}
	
	@Override
	protected void onAppVisibilityChanged(boolean visibility) {
		mAppVisible = visibility;
		if (mShouldPlayMusic) {
			MusicService.setMusicStatus(this, visibility);
		}
	}
	
}
