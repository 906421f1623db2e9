/*
 * Shows sticker categories as a horizontal tab strip above a ViewPager that holds one
 * FragmentSticker page per category. Start-up reads the cached categories from the local database
 * on a background thread and shows them if there are any, then always asks the network for the
 * list. A non-empty network result replaces both the tab data and the database rows, and the pages
 * are rebuilt. Tab taps and page swipes both write mSelectPage, which the tab adapter reads to
 * highlight a tab, so strip and pager stay in step.
 */
package com.ralsadex.lehuo.ui;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.data.db.StickerTypeDAO;
import com.ralsadex.lehuo.http.HTTPCallback;
import com.ralsadex.lehuo.http.HTTPManager;
import com.ralsadex.lehuo.model.StickerType;
import com.ralsadex.lehuo.ui.fragment.FragmentSticker;
import com.ralsadex.lehuo.util.Util;
import com.ralsadex.lehuo.widget.HorizontalListView;

import java.util.ArrayList;

public class ActivitySticker extends ActivityBase{

    /**
     * Made visible only when the network request fails and no cached categories exist; tapping it
     * hides it and retries the network request.
     */
    private LinearLayout mLL_NoNetwork;
    private LinearLayout mLL_ShowContent;

	private HorizontalListView mHLV_StickerCategory;
	private StickerCategoryAdapter mStickerCategoryAdapter;
	/**
	 * Latest non-empty category list from the network, kept so the adapter and pages can be
	 * rebuilt from it.
	 */
	private ArrayList<StickerType> mCategoryData = new ArrayList<StickerType>();
    /**
     * Categories read from the database; loadStickerCategory appends to it, and onFailure falls
     * back to it when the network is unavailable.
     */
    private ArrayList<StickerType> mCacheData = new ArrayList<StickerType>();
	/**
	 * Width of one tab: a quarter of the display, so four tabs fill the screen (1080 px wide gives
	 * 270 px each).
	 */
	private int mCategoryWidth;

	private ViewPager mVP_StickerContent;
	private StickerContentAdapter mStickerContentAdapter;
	/**
	 * Pager pages in category order, so a fragment's index equals its tab position and mSelectPage
	 * addresses both.
	 */
	private ArrayList<FragmentSticker> mContentData = new ArrayList<FragmentSticker>();

    private ImageView mIV_GoBack;
	/**
	 * Index of the selected category, shared by the tab adapter's highlight, the pager position
	 * and the centring scroll; starts at 0.
	 */
	private int mSelectPage;

	public static final String KEY_STICKER_URL = "sticker_url";
	public static final String KEY_STICKER_BITMAP = "sticker_bitmap";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sticker);
    }

    @Override
    protected void initViews(){
		mCategoryWidth = Util.getDisplayWidth(this) / 4;
        mIV_GoBack = (ImageView)findViewById(R.id.iv_back);
        mLL_ShowContent = (LinearLayout)findViewById(R.id.ll_show_content);
        mLL_NoNetwork = (LinearLayout)findViewById(R.id.ll_no_network);
        mHLV_StickerCategory = (HorizontalListView)findViewById(R.id.hlv_sticker_category);
        mVP_StickerContent = (ViewPager)findViewById(R.id.vp_sticker_content);


		mStickerCategoryAdapter = new StickerCategoryAdapter();
		mHLV_StickerCategory.setAdapter(mStickerCategoryAdapter);
        // The dialog is dismissed by initPageData, by an empty network result, or by a failure
        // with no cache.
        showProgressDialog();
		loadStickerCategory();
    }

    @Override
    public void showProgressDialog() {
        super.showProgressDialog();
    }

    @Override
    public void dismissProgressDialog() {
        super.dismissProgressDialog();
    }

	@Override
	protected void initListeners(){
        mIV_GoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivitySticker.this.finish();
            }
        });

        mLL_NoNetwork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLL_NoNetwork.setVisibility(View.GONE);
                loadStickerCategoryFromNet();
            }
        });
		// A tap updates the highlight first and then moves the pager, whose onPageSelected repeats
		// the update and also centres the strip.
		mHLV_StickerCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mSelectPage = position;
				mStickerCategoryAdapter.notifyDataSetChanged();
				mVP_StickerContent.setCurrentItem(mSelectPage);
			}
		});

		mVP_StickerContent.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// Swipes take this path too, so the selected tab is scrolled to the middle of the
				// strip.
				mSelectPage = position;
				mStickerCategoryAdapter.notifyDataSetChanged();
				mHLV_StickerCategory.scrollTo(getSelectItemPostion());
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	private void loadStickerCategory(){
        new AsyncTask<Object, Integer, ArrayList<StickerType>>() {
            @Override
            protected ArrayList<StickerType> doInBackground(Object... params) {
                mCacheData.addAll(StickerTypeDAO.getInstance().queryAllType());
                return mCacheData;
            }

            @Override
            protected void onPostExecute(ArrayList<StickerType> result) {
                super.onPostExecute(result);
                // Cached categories are shown at once when present; the network refresh below runs
                // in either case.
                if(mCacheData.size() > 0){
                    mLL_ShowContent.setVisibility(View.VISIBLE);
                    mStickerCategoryAdapter.setData(mCacheData);
                    initPageData(mCacheData);
                } else{
                    mLL_ShowContent.setVisibility(View.GONE);
                }
                // The request starts only after the cache read has finished, so onFailure sees the
                // final mCacheData size when choosing its fallback.
                loadStickerCategoryFromNet();
            }
        }.execute();
	}

    private void loadStickerCategoryFromNet() {
        HTTPManager.getStickerCategory(new HTTPCallback<ArrayList<StickerType>>() {
            @Override
            public void onSuccess(ArrayList<StickerType> result) {
                if(ActivitySticker.this == null || ActivitySticker.this.isFinishing()){
                    return;
                }
                // A null or empty result keeps whatever cached pages are already shown and only
                // closes the dialog.
                if(result != null && result.size() > 0){
                    mCategoryData.clear();
                    mCategoryData.addAll(result);
                    mStickerCategoryAdapter.setData(mCategoryData);
                    // Delete-then-insert makes the next start-up's cache match exactly this list.
                    StickerTypeDAO.getInstance().deleteAllTypes();
                    StickerTypeDAO.getInstance().insertTypes(result);

                    mLL_ShowContent.setVisibility(View.VISIBLE);
                    initPageData(mCategoryData);
                } else{
                    dismissProgressDialog();
                }
            }

            @Override
            public void onFailure(int errorCode, String strError) {
                if(ActivitySticker.this == null || ActivitySticker.this.isFinishing()){
                    return;
                }
                // With a cache, the pages are rebuilt from it and the no-network view stays
                // hidden; without one, the retry view replaces the content.
                if(mCacheData.size() > 0){
                    initPageData(mCacheData);
                } else{
                    mLL_NoNetwork.setVisibility(View.VISIBLE);
                    mLL_ShowContent.setVisibility(View.GONE);
                    dismissProgressDialog();
                }
            }
        });
    }

	/**
	 * Rebuilds the pager for the given categories. FragmentPagerAdapter reuses an already-added
	 * fragment for a position before calling getItem, so the old fragments are removed first;
	 * otherwise the new adapter would show the previous pages.
	 */
	private void initPageData(ArrayList<StickerType> data){
		// the pager finds its pages by position, so the earlier ones go first
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		for (FragmentSticker fragment : mContentData) {
			// A fragment has a manager only once added, so fragments that were never attached are
			// skipped.
			if (fragment.getFragmentManager() != null) {
				transaction.remove(fragment);
			}
		}
		// Allowing state loss lets this run from a network callback even after the activity's
		// state was saved; executing pending transactions applies the removals before the new
		// adapter is set.
		transaction.commitAllowingStateLoss();
		getSupportFragmentManager().executePendingTransactions();
		mContentData.clear();
		for(int i = 0; i < data.size(); i++){
			FragmentSticker fragmentSticker = new FragmentSticker(data.get(i));
			mContentData.add(fragmentSticker);
		}
		// A fresh adapter is built each time, holding its own copy of mContentData.
		mStickerContentAdapter = new StickerContentAdapter(getSupportFragmentManager(), mContentData);
		mVP_StickerContent.setAdapter(mStickerContentAdapter);
        dismissProgressDialog();
	}

	public class StickerCategoryAdapter extends BaseAdapter{

		private ArrayList<StickerType> data = new ArrayList<StickerType>();

		/**
		 * Copies the entries into its own list, so later changes to the caller's list reach the
		 * strip only through another setData call.
		 */
		public void setData(ArrayList<StickerType> data){
			this.data.clear();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// New rows get a fixed size of mCategoryWidth by 40 dp; recycled rows keep it and
			// reuse the holder stored in their tag.
			if(convertView == null){
				convertView = View.inflate(ActivitySticker.this, R.layout.item_sticker_category, null);
				viewHolder = new ViewHolder();

				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(mCategoryWidth,
						(int)Util.getPixelsFromDp(ActivitySticker.this, 40));
				convertView.findViewById(R.id.layout).setLayoutParams(layoutParams);

				viewHolder.tv_Category = (TextView) convertView.findViewById(R.id.tv_Sticker_Category);
				viewHolder.v_Indicator = convertView.findViewById(R.id.v_Indicator);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder)convertView.getTag();
			}
			viewHolder.tv_Category.setText(data.get(position).getName());
			// Only the row whose position equals mSelectPage gets the accent colour and a visible
			// indicator; every other row is reset, because recycled views keep their old state.
			if(position == mSelectPage){
				viewHolder.tv_Category.setTextColor(Color.parseColor("#fe5823"));
				viewHolder.v_Indicator.setVisibility(View.VISIBLE);
			}else{
				viewHolder.tv_Category.setTextColor(Color.WHITE);
				viewHolder.v_Indicator.setVisibility(View.GONE);
			}
			return convertView;
		}

		class ViewHolder{
			TextView tv_Category;
			View v_Indicator;
		}
	}

	public class StickerContentAdapter extends FragmentPagerAdapter{

		private ArrayList<FragmentSticker> mData = new ArrayList<FragmentSticker>();

		/**
		 * Copies the fragment list, so clearing mContentData in initPageData does not empty a live
		 * adapter.
		 */
		public StickerContentAdapter(FragmentManager fm, ArrayList<FragmentSticker> data) {
			super(fm);
			this.mData.clear();
			this.mData.addAll(data);
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Fragment getItem(int position) {
			return mData.get(position);
		}
	}

	// Scroll offset that centres the selected category in the list
	private int getSelectItemPostion(){
		// Takes the first child's width as every tab's width, since all rows share mCategoryWidth.
		// Example: a 1080 px strip with 270 px tabs gives a margin of (1080 - 270) / 2 = 405, so
		// page 3 scrolls to 270 * 3 - 405 = 405 and page 0 gives -405.
		View itemView = mHLV_StickerCategory.getChildAt(0);
		int itemWidth = itemView.getWidth();
		int listViewWidth =  mHLV_StickerCategory.getWidth();
		int marginWidth = (listViewWidth - itemWidth) / 2;
		return itemWidth * mSelectPage - marginWidth;
	}

}
