/*
 * Shows a scrollable list of popular stories, three tiles per row, under a header that shows the
 * user's own stories. When the view is created, background tasks read the cached lists from
 * StoryListDAO and show them, then request fresh lists from HTTPManager; the first hot page and
 * non-empty header results are handed back to the DAO. Paging state (pageNo, mTotleCount) is
 * shared between loadHotData and the ListViewForLoadMore callbacks: pull-to-refresh restarts at
 * page one and load-more appends the next page. HotStoryAdapter maps each row to three consecutive
 * items and picks a layout and a placeholder color per tile at random. It caches both choices so a
 * rebound row looks the same.
 */
package com.ralsadex.lehuo.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.control.LoginControl;
import com.ralsadex.lehuo.daos.StoryListDAO;
import com.ralsadex.lehuo.http.HTTPCallback;
import com.ralsadex.lehuo.http.HTTPManager;
import com.ralsadex.lehuo.manage.ImageManager;
import com.ralsadex.lehuo.model.StoryListBean;
import com.ralsadex.lehuo.model.StoryListItemBean;
import com.ralsadex.lehuo.ui.ActivityAlbum;
import com.ralsadex.lehuo.ui.ActivityMain;
import com.ralsadex.lehuo.ui.ActivityMyStory;
import com.ralsadex.lehuo.ui.ActivityWeb;
import com.ralsadex.lehuo.util.DateUtil;
import com.ralsadex.lehuo.util.UserUtils;
import com.ralsadex.lehuo.util.Util;
import com.ralsadex.lehuo.widget.ListViewForLoadMore;
import com.ralsadex.lehuo.widget.StoryHeader;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * Acts as both the refresh listener and the load-more listener for its list, so the list widget
 * drives paging by calling onRefresh, canLoadMore and loadData.
 */
public class FragmentHotStory extends Fragment implements ListViewForLoadMore.RefreshListener,
        ListViewForLoadMore.LoadMoreListener {

    private View headView;
    private ListViewForLoadMore mListView;
    private StoryListDAO dao;
    private StoryHeader mMyStory;
    private HotStoryAdapter mHotStoryAdapter;
    private View ll_my_more_story;
    private View tv_my_story;
    /**
     * Kept a multiple of three so a full page fills whole adapter rows; getCount drops any items
     * past the last full group of three.
     */
    private final int pageSize = 30;
    /**
     * Next page to request. loadHotData sends it and then increments it, so after the first
     * request it is 2; a failed request decrements it back so the same page is asked for again.
     */
    private int pageNo = 1;
    /**
     * Total reported by the last successful hot-list reply; while it is still 0, canLoadMore
     * returns false.
     */
    private int mTotleCount = 0;
    private TextView tv_no_data;

    /**
     * Returns a new fragment on every call; no instance is shared.
     */
    public static FragmentHotStory getInstatnce() {
        return new FragmentHotStory();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so container is not used to resolve the root's layout params.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_hot_story, null);
        // initParams must run first because the load methods use dao, and initView must precede
        // initListener since the listeners attach to the header views it looks up.
        initParams();
        initView(view);
        initListener();
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading starts here, after onCreateView, so the views and the adapter already exist when
        // the cache tasks post their results.
        loadStoryData();
    }

    private void initParams() {
        dao = StoryListDAO.getInstance();
    }

    private void initView(View view) {
        // The header is a separate layout. Its story grid, empty prompt, "more" view and title
        // view are looked up here and shown or hidden by the load methods.
        headView = LayoutInflater.from(getActivity()).inflate(R.layout.head_of_hotstory, null);
        mMyStory = (StoryHeader) headView.findViewById(R.id.gv_my_story);
        tv_no_data = (TextView) headView.findViewById(R.id.tv_no_data);
        ll_my_more_story = headView.findViewById(R.id.ll_my_more_story);
        tv_my_story = headView.findViewById(R.id.tv_my_story);

        mListView = (ListViewForLoadMore) view.findViewById(R.id.hot_story);
        mListView.setRefreshListener(this);
        mListView.setLoadMoreListener(this);
        mHotStoryAdapter = new HotStoryAdapter();
        mListView.setAdapter(mHotStoryAdapter);
        mListView.addHeaderView(headView);
    }

    private void initListener() {
        mMyStory.setOnItemClickListener(new StoryHeader.OnItemClickListener() {
            @Override
            public void onItemClickListener(StoryListItemBean story) {
                Intent webIntent = new Intent(getActivity(), ActivityWeb.class);
                webIntent.putExtra("story",story);
                startActivity(webIntent);
            }
        });
        tv_no_data.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            ActivityAlbum.start(getActivity());
            }
        });
        ll_my_more_story.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no user logged in, the login dialog is shown first and the my-story screen
                // opens only when login reports code 200; other codes leave the user here. Both
                // branches start it through the host with request code 2, so the host must be
                // ActivityMain, and it receives the result.
                if(UserUtils.isUnLogin()) {
                    LoginControl loginNewControl = new LoginControl(getActivity(), new LoginControl.OnGetInfoResult() {
                        @Override
                        public void onstartLogin(SHARE_MEDIA platform) {
                        }

                        @Override
                        public void onStartGetUserInfo() {
                        }

                        @Override
                        public void onStartAppComplate() {
                        }

                        @Override
                        public void onStartAPP() {
                        }

                        @Override
                        public void onResult(int code) {
                            if (200 == code) {
                                Intent intent = new Intent(getActivity(), ActivityMyStory.class);
                                ((ActivityMain) getActivity()).startActivityForResult(intent, 2);
                            }
                        }
                    });
                    loginNewControl.showLoginDialog();
                }else{
                    Intent intent = new Intent(getActivity(), ActivityMyStory.class);
                    ((ActivityMain) getActivity()).startActivityForResult(intent, 2);
                }
            }
        });
    }

    private void loadStoryData() {
        // Starts two background reads, one for each cached list; each one then triggers its own
        // network request.
        loadHotCacheData();
        loadMyCacheData();
    }

    private void loadHotCacheData() {
        new AsyncTask<String, Integer, List<StoryListItemBean>>() {

            @Override
            protected List<StoryListItemBean> doInBackground(String... params) {
                // Reads the cached hot list off the main thread.
                return dao.getHotStoryList();
            }

            protected void onPostExecute(java.util.List<StoryListItemBean> result) {
                // refresh=true makes the network reply replace the adapter's list instead of
                // appending to it, while the cached list from the DAO is shown in the meantime.
                loadHotData(true);
                mHotStoryAdapter.setData(dao.getHotStoryList());
            };
        }.execute();
    }

    /**
     * Shows the cached header stories, or the empty prompt when the cache returns null or an empty
     * list, and also starts the network fetch for the header.
     */
    public void loadMyCacheData() {
        new AsyncTask<String, Integer, List<StoryListItemBean>>() {

            @Override
            protected List<StoryListItemBean> doInBackground(String... params) {
                return dao.getMyStoryListWith3counts();
            }

            protected void onPostExecute(List<StoryListItemBean> result) {
                loadMyData();
                if (result == null || result.size() == 0) {
                    tv_no_data.setVisibility(View.VISIBLE);
                    mMyStory.setVisibility(View.GONE);
                } else {
                    tv_no_data.setVisibility(View.GONE);
                    mMyStory.setVisibility(View.VISIBLE);
                    mMyStory.setData(result);
                }
            };

        }.execute();
    }

    public void loadMyData() {
        // On success it reveals the "more" and title views. A non-empty list is stored through the
        // DAO and shown; a null or empty list shows the empty prompt instead. A failure changes
        // nothing, so whatever the cache showed stays on screen.
        HTTPManager.getStoryList(3, 1, new HTTPCallback<StoryListBean>() {

            @Override
            public void onSuccess(StoryListBean result) {
                // The reply can arrive after the fragment is detached or while its activity is
                // finishing; views are not touched then.
                if(getActivity() == null || getActivity().isFinishing()){
                    return;
                }
                ll_my_more_story.setVisibility(View.VISIBLE);
                tv_my_story.setVisibility(View.VISIBLE);
                if(result.list == null || result.list.size() == 0){
                    tv_no_data.setVisibility(View.VISIBLE);
                    mMyStory.setVisibility(View.GONE);
                }else{
                    tv_no_data.setVisibility(View.GONE);
                    dao.insertMyStorysWith3(result.list);
                    mMyStory.setVisibility(View.VISIBLE);
                    mMyStory.setData(result.list);
                }
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                if(getActivity() == null || getActivity().isFinishing()){
                    return;
                }
            }
        } );

    }

    /**
     * Requests one page of hot stories and advances pageNo. refresh chooses between replacing and
     * appending the adapter data. Both finish calls run on success and on failure, so the list's
     * refresh indicator and load-more indicator stop whichever one started the request.
     */
    private void loadHotData(final boolean refresh) {
        // Post-increment: the call sends the current page, for example 1, and pageNo is already 2
        // when the reply arrives.
        HTTPManager.getHotStoryList(pageSize, pageNo++, new HTTPCallback<StoryListBean>() {

            @Override
            public void onSuccess(StoryListBean result) {
                if(null == (ActivityMain) getActivity() || ((ActivityMain) getActivity()).isFinishing()){
                    return;
                }
                mTotleCount = result.totalCount;
                // Only a first-page reply goes to the DAO for caching; later pages stay in memory
                // only.
                if(result.pageNo == 1){
                    StoryListDAO.getInstance().saveAndDeleteOldHotStory(result.list);
                }
                if(refresh){
                    mHotStoryAdapter.setData(result.list);
                }else{
                    mHotStoryAdapter.addData(result.list);
                }

                mListView.refreshFinish();
                mListView.loadMoreFinish();
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                if(null == (ActivityMain) getActivity() || ((ActivityMain) getActivity()).isFinishing()){
                    return;
                }
                // Undoes the post-increment so the next load-more retries the failed page; for
                // example, pageNo is 3 after page 2 was requested and goes back to 2.
                pageNo--;
                mListView.refreshFinish();
                mListView.loadMoreFinish();
            }
        });
    }

    @Override
    public void onRefresh() {
        // Resetting before the call makes the request use page 1 and leaves pageNo at 2; the
        // header stories are reloaded as well.
        pageNo = 1;
        loadHotData(true);
        loadMyData();
    }

    @Override
    public boolean canLoadMore() {
        // Counts items, not rows, against the server total; for example, 60 held of 75 allows one
        // more page of 30.
        return mHotStoryAdapter.getData().size()<mTotleCount;
    }

    @Override
    public void loadData() {
        // Appends the next page, using pageNo as earlier requests left it.
        loadHotData(false);
    }

    @Override
    public void onScrollBottom(AbsListView absListView) {

    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {

    }

    /**
     * Adapter where each row holds three consecutive stories, so row r shows items 3r, 3r+1 and
     * 3r+2.
     */
    private class HotStoryAdapter extends BaseAdapter{

        private List<StoryListItemBean> mData = new ArrayList<StoryListItemBean>();
        private static final int TYPE_ONE = 0;
        private static final int TYPE_TWO = 1;
        private static final int TYPE_THREE = 2;
        private DisplayMetrics mMetrics = new DisplayMetrics();
        /**
         * Maps a row index to its layout type. Filled lazily by getItemViewType and never cleared,
         * so a row keeps its layout across scrolling, setData and addData.
         */
        private HashMap<Integer,Integer> mTypeCache = new HashMap<Integer,Integer>();
        /**
         * Maps an item index to its color level, so a tile keeps its placeholder color when its
         * row is rebound.
         */
        private HashMap<Integer,Integer> mColorCache = new HashMap<Integer,Integer>();
        /**
         * Pool of color levels not yet handed out; getColorLevel refills it with 0 to COLOR_SIZE-1
         * whenever it is empty.
         */
        private LinkedList<Integer> mColorTemporary = new LinkedList<Integer>();
        private final int COLOR_SIZE = 12;
        private Random mRandom = new Random();
        /**
         * Each ImageView is tagged with its mask view in initViewHolder, so the mask becomes
         * visible once that cover image has loaded.
         */
        private SimpleImageLoadingListener animateFirstDisplayListener = new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                ((View)view.getTag()).setVisibility(View.VISIBLE);

            }
        };
        public  HotStoryAdapter() {
            // Screen metrics are read once here, and every tile size in getView comes from
            // widthPixels; the fragment must be attached because getActivity is used.
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
        }

        /**
         * Appends in place to the current list and ignores null; after setData, the list being
         * appended to is the one that was passed in.
         */
        public void addData(List<StoryListItemBean> data){
            if(data != null){
                mData.addAll(data);
                notifyDataSetChanged();
            }

        }
        /**
         * Keeps the given list itself, not a copy, so later addData calls add into the caller's
         * list.
         */
        public void setData(List<StoryListItemBean> data){
            mData = data;
            notifyDataSetChanged();
        }

        public List<StoryListItemBean> getData(){
            return mData;
        }
        @Override
        public int getItemViewType(int position) {
            // Row 0 is always TYPE_ONE. A row that is not cached yet gets its type once and keeps
            // it.
            int type = TYPE_ONE;
            if(mTypeCache.containsKey(position)){
                type = mTypeCache.get(position);
            }else{
                // The first request for a far row recurses down to the nearest cached row and
                // fills every row in between; for example, asking for row 5 with only row 0 cached
                // fills rows 1 to 4 first.
                if(position == 0){
                    mTypeCache.put(0,0);
                }else{
                    // Works out row position-1 first when it is not cached yet.
                    int typeAbove = getItemViewType(position-1);
                    // Picks (above + 2) % 3 or (above + 1) % 3 at random, and neither can equal
                    // the row above; for example, under a TYPE_ONE (0) row this row becomes
                    // TYPE_THREE (2) or TYPE_TWO (1).
                    if(mRandom.nextInt(2) == 0){
                        type = (typeAbove + 2)%3;
                        mTypeCache.put(position,type);
                    }else{
                        type =  (typeAbove + 1)%3;
                        mTypeCache.put(position,type);
                    }
                }
            }
            return type;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getCount() {
            // Integer division: 31 items give 10 rows, so the 31st item is not shown until more
            // items arrive to complete its row.
            return mData == null ? 0 : mData.size() / 3;

        }

        @Override
        public Object getItem(int i) {
            // Returns the row index itself; valueViewHolder reads item data straight from mData.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ViewHolder viewHolder = null;
            int type = getItemViewType(i);
            // Each type inflates its own layout. Because getViewTypeCount reports three types, a
            // recycled convertView comes from the same type, so its tag holds a ViewHolder built
            // for that layout.
            if(type == TYPE_ONE){
                if(convertView == null){
                    // TYPE_ONE puts the big square in layout1 and small squares in layout2 and
                    // layout3.
                    int bigWidth = getBigWidth();
                    int smallWidth = getSmallWidth();
                    viewHolder = new ViewHolder();
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.hot_story_item_1, null);
                    viewHolder.layout1 = convertView.findViewById(R.id.layout1);
                    viewHolder.layout2 = convertView.findViewById(R.id.layout2);
                    viewHolder.layout3 = convertView.findViewById(R.id.layout3);
                    // The row's root is sized to the full screen width so the computed tile widths
                    // add up against it.
                    RelativeLayout.LayoutParams paramLayout= new RelativeLayout.LayoutParams(mMetrics.widthPixels,ViewGroup.LayoutParams.WRAP_CONTENT);
                    convertView.findViewById(R.id.layout).setLayoutParams(paramLayout);
                    LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(bigWidth, bigWidth);
                    viewHolder.layout1.setLayoutParams(param1);
                    LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(smallWidth, smallWidth);
                    viewHolder.layout2.setLayoutParams(param2);
                    LinearLayout.LayoutParams param3 = new LinearLayout.LayoutParams(smallWidth, smallWidth);
                    viewHolder.layout3.setLayoutParams(param3);
                    initViewHolder(viewHolder);
                    convertView.setTag(viewHolder);
                }else{
                    viewHolder = (ViewHolder) convertView.getTag();
                }

            }else if(type == TYPE_TWO){
                if(convertView == null){
                    // TYPE_TWO uses three small squares.
                    int smallWidth = getSmallWidth();
                    viewHolder = new ViewHolder();
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.hot_story_item_2, null);
                    viewHolder.layout1 = convertView.findViewById(R.id.layout1);
                    viewHolder.layout2 = convertView.findViewById(R.id.layout2);
                    viewHolder.layout3 = convertView.findViewById(R.id.layout3);
                    RelativeLayout.LayoutParams paramLayout= new RelativeLayout.LayoutParams(mMetrics.widthPixels,ViewGroup.LayoutParams.WRAP_CONTENT);
                    convertView.findViewById(R.id.layout).setLayoutParams(paramLayout);
                    LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(smallWidth, smallWidth);
                    viewHolder.layout1.setLayoutParams(param1);
                    LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(smallWidth, smallWidth);
                    viewHolder.layout2.setLayoutParams(param2);
                    LinearLayout.LayoutParams param3 = new LinearLayout.LayoutParams(smallWidth, smallWidth);
                    viewHolder.layout3.setLayoutParams(param3);
                    initViewHolder(viewHolder);
                    convertView.setTag(viewHolder);
                }else{
                    viewHolder = (ViewHolder) convertView.getTag();
                }
            }else if(type == TYPE_THREE){
                if(convertView == null){
                    // TYPE_THREE mirrors TYPE_ONE, with the big square in layout3.
                    int bigWidth = getBigWidth();
                    int smallWidth = getSmallWidth();
                    viewHolder = new ViewHolder();
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.hot_story_item_3, null);
                    viewHolder.layout1 = convertView.findViewById(R.id.layout1);
                    viewHolder.layout2 = convertView.findViewById(R.id.layout2);
                    viewHolder.layout3 = convertView.findViewById(R.id.layout3);
                    RelativeLayout.LayoutParams paramLayout= new RelativeLayout.LayoutParams(mMetrics.widthPixels,ViewGroup.LayoutParams.WRAP_CONTENT);
                    convertView.findViewById(R.id.layout).setLayoutParams(paramLayout);
                    LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(smallWidth, smallWidth);
                    viewHolder.layout1.setLayoutParams(param1);
                    LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(smallWidth, smallWidth);
                    viewHolder.layout2.setLayoutParams(param2);
                    LinearLayout.LayoutParams param3 = new LinearLayout.LayoutParams(bigWidth, bigWidth);
                    viewHolder.layout3.setLayoutParams(param3);
                    initViewHolder(viewHolder);
                    convertView.setTag(viewHolder);
                }else{
                    viewHolder = (ViewHolder) convertView.getTag();
                }
            }
            // Binding runs for new and recycled views alike, so every per-item value is reset
            // there.
            valueViewHolder(viewHolder,i);
            return convertView;
        }

        private void initViewHolder(ViewHolder viewHolder) {
            // Each tile gets one listener, created once per holder; rebinding only updates the
            // listener's position.
            viewHolder.listener1 = new MyListener();
            viewHolder.layout1.setOnClickListener(viewHolder.listener1);
            viewHolder.listener2 = new MyListener();
            viewHolder.layout2.setOnClickListener(viewHolder.listener2);
            viewHolder.listener3 = new MyListener();
            viewHolder.layout3.setOnClickListener(viewHolder.listener3);
            viewHolder.image1 = (ImageView) viewHolder.layout1.findViewById(R.id.iv_story_conver);
            viewHolder.image2 = (ImageView) viewHolder.layout2.findViewById(R.id.iv_story_conver);
            viewHolder.image3 = (ImageView) viewHolder.layout3.findViewById(R.id.iv_story_conver);
            viewHolder.title1 = (TextView) viewHolder.layout1.findViewById(R.id.tv_story_title);
            viewHolder.title2 = (TextView) viewHolder.layout2.findViewById(R.id.tv_story_title);
            viewHolder.title3 = (TextView) viewHolder.layout3.findViewById(R.id.tv_story_title);
            viewHolder.time1 = (TextView) viewHolder.layout1.findViewById(R.id.tv_story_time);
            viewHolder.time2 = (TextView) viewHolder.layout2.findViewById(R.id.tv_story_time);
            viewHolder.time3 = (TextView) viewHolder.layout3.findViewById(R.id.tv_story_time);
            viewHolder.mask1 = viewHolder.layout1.findViewById(R.id.mask);
            viewHolder.mask2 = viewHolder.layout2.findViewById(R.id.mask);
            viewHolder.mask3 = viewHolder.layout3.findViewById(R.id.mask);

            // The mask is stored as the image's tag so animateFirstDisplayListener can reach it
            // from the loaded view.
            viewHolder.image1.setTag(viewHolder.mask1);
            viewHolder.image2.setTag(viewHolder.mask2);
            viewHolder.image3.setTag(viewHolder.mask3);

        }

        private void valueViewHolder(ViewHolder viewHolder,int position) {
            // Needs the three items from 3 * position onward; getCount counts only full groups, so
            // they exist.
            StoryListItemBean story1 = mData.get(position * 3);
            StoryListItemBean story2 = mData.get(position * 3 + 1);
            StoryListItemBean story3 = mData.get(position * 3 + 2);
            int colorLevel1 = getColorLevel(position * 3);
            int colorLevel2 = getColorLevel(position * 3 + 1);
            int colorLevel3 = getColorLevel(position * 3 + 2);
            // Recycled images first get the colored placeholder at this tile's level, and the
            // masks are hidden, so the previous item's cover and mask do not show while the new
            // cover loads.
            viewHolder.image1.setImageResource(R.drawable.hot_item_color);
            viewHolder.image2.setImageResource(R.drawable.hot_item_color);
            viewHolder.image3.setImageResource(R.drawable.hot_item_color);
            viewHolder.image1.setImageLevel(colorLevel1);
            viewHolder.image2.setImageLevel(colorLevel2);
            viewHolder.image3.setImageLevel(colorLevel3);
            viewHolder.mask1.setVisibility(View.GONE);
            viewHolder.mask2.setVisibility(View.GONE);
            viewHolder.mask3.setVisibility(View.GONE);

            DisplayImageOptions options = ImageManager.getCommonOptionWithoutImage(null);
            ImageManager.getImageLoader(getActivity()).displayImage(story1.coverPic, viewHolder.image1, options, animateFirstDisplayListener);
            ImageManager.getImageLoader(getActivity()).displayImage(story2.coverPic, viewHolder.image2, options, animateFirstDisplayListener);
            ImageManager.getImageLoader(getActivity()).displayImage(story3.coverPic, viewHolder.image3, options, animateFirstDisplayListener);

            // Dates show as the "today" string or as a DateUtil format, after a bar and two
            // spaces.
            viewHolder.time1.setText("|  " + getTime(story1.createdTime));
            viewHolder.time2.setText("|  " + getTime(story2.createdTime));
            viewHolder.time3.setText("|  " + getTime(story3.createdTime));
            viewHolder.title1.setText(story1.title);
            viewHolder.title2.setText(story2.title);
            viewHolder.title3.setText(story3.title);
			// The listeners hold item indexes into mData, so a click opens the story that the tile
			// shows now.
			viewHolder.listener1.position = position * 3;
            viewHolder.listener2.position  = position * 3 + 1;
            viewHolder.listener3.position = position * 3 + 2;
        }

        private int getColorLevel(int position) {
            int color;
            // An item's first request takes a random level from the pool without replacement, so
            // each run of 12 new items gets 12 distinct levels; after 12 draws the pool is empty,
            // and the 13th draw refills it with 0 to 11.
            if(mColorCache.containsKey(position)){
                color = mColorCache.get(position);
            }else{
                if(mColorTemporary.size() == 0){
                    for(int i = 0 ; i < COLOR_SIZE ; i++){
                        mColorTemporary.add(i);
                    }
                }
                // nextInt returns an int, so remove(int) removes by index and returns the element
                // stored there, not the element equal to that number.
                color = mColorTemporary.remove(mRandom.nextInt(mColorTemporary.size()));
                mColorCache.put(position,color);
            }

            return color;
        }

        private String getTime(long createTime) {
            String time;
            if(DateUtil.isToday(createTime)){
                time = getActivity().getString(R.string.today);
            }else{
                time = DateUtil.getMillToDate5(createTime + "");
            }
            return time;
        }

        private int getBigWidth(){
            // The row width is the screen width minus 8dp of padding on each side. The big tile is
            // (2 * width - divider) / 3, which equals two small tiles plus one divider. For
            // example, width 1032 px and divider 15 px give big 683 and small 334, and 334 + 15 +
            // 334 = 683.
            int padding = (int) Util.getPixelsFromDp(getActivity(),8F);
            int divider = (int) Util.getPixelsFromDp(getActivity(),5F);
            int width = mMetrics.widthPixels - padding * 2;
            return (width * 2 - divider)/3;
        }
        private int getSmallWidth(){
            int padding = (int) Util.getPixelsFromDp(getActivity(),8F);
            int divider = (int) Util.getPixelsFromDp(getActivity(),5F);
            int width = mMetrics.widthPixels - padding * 2;
            // Three small tiles and two dividers fill the row: with the same numbers, 3 * 334 + 2
            // * 15 = 1032.
            return (width - divider * 2)/3;
        }
        class ViewHolder{
            /**
             * Views and listeners for the three tiles of one row, built once for each inflated row
             * view.
             */
            View layout1,layout2,layout3;
            MyListener listener1;
            MyListener listener2;
            MyListener listener3;
            ImageView image1,image2,image3;
            TextView time1,time2,time3;
            TextView title1,title2,title3;
            View mask1,mask2,mask3;
        }

		class MyListener implements View.OnClickListener{
            /**
             * Item index into mData, set at each bind.
             */
            int position;

            @Override
            public void onClick(View view) {
				Intent webIntent = new Intent(getActivity(), ActivityWeb.class);
				// Reads mData at click time, so the story comes from the adapter's current list.
				webIntent.putExtra("story",(Serializable)mData.get(position));
				startActivity(webIntent);
			}
		}
    }

    /**
     * Hides the header stories and shows the empty prompt; the "more" and title views are left as
     * they are.
     */
    public void setLogoutView(){
        mMyStory.setVisibility(View.GONE);
        tv_no_data.setVisibility(View.VISIBLE);
    }
}
