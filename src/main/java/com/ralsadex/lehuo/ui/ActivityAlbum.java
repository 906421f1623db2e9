/*
 * Lets the user pick gallery photos and videos in one of three modes taken from the "model" extra:
 * multi-select for story editing, single-select that returns one path, or upload, which toggles
 * items and returns their paths. Gallery data loads asynchronously through GalleryHelper and fills
 * a sticky-header grid of four square columns built by AlbumAdapter. A popup lets the user switch
 * to another album, replacing the grid data. In multi mode, picked paths collect in mSelected and
 * appear in a horizontal strip with delete buttons; "next" hands them to ActivityStoryEdit. In
 * upload mode mUploadSelected keeps one flag per grid position and is rebuilt whenever the grid
 * data changes.
 */
package com.ralsadex.lehuo.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsadex.lehuo.ApplicationImp;
import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.data.GalleryHelper;
import com.ralsadex.lehuo.manage.LocalImageLoader;
import com.ralsadex.lehuo.model.Gallery;
import com.ralsadex.lehuo.model.GalleryItem;
import com.ralsadex.lehuo.ui.dialog.GalleryPop;
import com.ralsadex.lehuo.util.Util;
import com.ralsadex.lehuo.widget.HorizontalListView;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class ActivityAlbum extends ActivityBase implements View.OnClickListener, AdapterView.OnItemClickListener {

    // intent type
    public static final String KEY_MODEL = "model";

    //  album model ,multi select
    private static final int MODEL_MULTI = 0;

    //  album model ,single select
    private static final int MODEL_SINGLE = 1;

    //  album model ,multi select,for upload
    private static final int MODEL_UPLOAD = 2;

    //  picture count,for selected
    public static final String KEY_IMAGE_COUNT = "image_count";

    public final static String KEY_SELECT_PIC_IDX = "select_pic_idxs";

    /**
     * Extra key for the result; it holds a single path String in single mode and an
     * ArrayList<String> of paths in multi and upload modes.
     */
    public final static String KEY_SELECT_PIC = "select_pic";

    private StickyGridHeadersGridView mGridview;
    private AlbumAdapter mAdapter;
    private Gallery mData;
    private Button mSelectOk;
    private View mTitleLayout;
    private TextView mTitle;
    private ImageView mTitleIcon;
    private GalleryPop mPop;
    /**
     * Stays multi-select when the intent carries no model extra.
     */
    private int mModelType = MODEL_MULTI;
    /**
     * Upper limit for multi mode; 0 means no limit, because the limit check in onItemClick needs a
     * value above 0.
     */
    private int mImageCount;
    /**
     * Paths picked in multi mode, in tap order; tapping the same item again adds it a second time.
     */
    private ArrayList<String> mSelected = new ArrayList<String>();
    private LocalImageLoader.Options mOpts;
    private int mItemWidth;
    private HorizontalListView mSelectedListView;
    private SelectAdapter mSelectAdapter;
    /**
     * One flag per position of the grid's current list, replaced together with that list in
     * setGalleryData.
     */
    private boolean[] mUploadSelected;
    private TextView mSelectCount;

    public static void start(Context context) {
        Intent intent = new Intent(context, ActivityAlbum.class);
        context.startActivity(intent);
    }

    /**
     * Opens in the default multi mode; the template id is forwarded to ActivityStoryEdit when
     * "next" is pressed.
     */
    public static void startWithTemplete(Context context, String templete_id, int imageCount){
        Intent in = new Intent(context,ActivityAlbum.class);
        in.putExtra("story_template",templete_id);
        in.putExtra(KEY_IMAGE_COUNT,imageCount);
        context.startActivity(in);
    }

    /**
     * 多选上传
     */
    public static void startWithUpload(Activity context, int reqId) {
        // The caller gets the chosen paths in onActivityResult under the given request id.
        Intent in = new Intent(context, ActivityAlbum.class);
        in.putExtra(KEY_MODEL, MODEL_UPLOAD);
        context.startActivityForResult(in, reqId);
    }

    /**
     * 单选
     */
    public static void startSelectOne(Activity context, int reqId) {
        Intent intent = new Intent(context, ActivityAlbum.class);
        intent.putExtra(KEY_MODEL, MODEL_SINGLE);
        context.startActivityForResult(intent, reqId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_album);
        loadImage();
    }

    @Override
    protected void initParams() {
        Intent intent = getIntent();
        if (intent != null) {
            mModelType = intent.getIntExtra(KEY_MODEL, MODEL_MULTI);
            mImageCount = intent.getIntExtra(KEY_IMAGE_COUNT, 0);
        }
    }

    @Override
    protected void initViews() {
        mGridview = (StickyGridHeadersGridView) findViewById(R.id.album);
        mGridview.setOnItemClickListener(this);
        mAdapter = new AlbumAdapter();
        mGridview.setAdapter(mAdapter);
        int padding = mGridview.getPaddingLeft();
        int paddingRight = mGridview.getPaddingRight();
        int spacing = (int) Util.getPixelsFromDp(this,3);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Four columns have three gaps between them. For example, width 1080, paddings 12 and 12
        // and 9px spacing give (1080-24-27)/4 = 257 after integer division.
        mItemWidth = (metrics.widthPixels - padding - paddingRight - spacing * 3) / 4;
        mGridview.setColumnWidth(mItemWidth);
        findViewById(R.id.cancel).setOnClickListener(this);
        mSelectOk = (Button) findViewById(R.id.next);
        // Stays disabled until setSelectCount sees at least 3 picks.
        mSelectOk.setEnabled(false);
        mSelectOk.setOnClickListener(this);
        View mUpload = findViewById(R.id.upload);
        if (mModelType == MODEL_UPLOAD) {
            mUpload.setVisibility(View.VISIBLE);
            mUpload.setOnClickListener(this);
        }
        mSelectCount = (TextView) findViewById(R.id.select_count);
        setSelectCount();
        mTitle = (TextView) findViewById(R.id.title);
        mTitleIcon = (ImageView) findViewById(R.id.title_icon);
        mTitleLayout = findViewById(R.id.title_layout1);
        mTitleLayout.setOnClickListener(this);
        // The bottom bar with the selection strip and the OK button is used only in multi mode.
        if (mModelType != MODEL_MULTI) {
            findViewById(R.id.bottom).setVisibility(View.GONE);
        }
        mSelectedListView = (HorizontalListView) findViewById(R.id.select_list);
        mSelectAdapter = new SelectAdapter();
        mSelectedListView.setAdapter(mSelectAdapter);
        // Grid cells share these options; width and height match the square cell so thumbnails are
        // clipped to it.
        mOpts = new LocalImageLoader.Options();
        mOpts.defaultIcon = R.drawable.pic_bg;
        mOpts.clip = true;
        mOpts.width = mItemWidth;
        mOpts.height = mItemWidth;
    }

    
    private void setSelectCount(){
    	// The hint never changes; the button shows picks against the limit, e.g. "选好了 2/9", and is
    	// enabled from 3 picks upward.
    	mSelectCount.setText("请您至少选择3张照片");
    	mSelectOk.setText("选好了 "+mSelected.size()+"/"+mImageCount);
    	if(mSelected.size()>= 3){
    		mSelectOk.setEnabled(true);
    	}
    	else{
    		mSelectOk.setEnabled(false);
    	}
    }
    
    private void loadImage() {
        showProgressDialog();
        // The flag is true only in upload mode; GalleryHelper decides what it changes.
        GalleryHelper.loadGalleryData(mModelType == MODEL_UPLOAD, new GalleryHelper.LoadGalleryListener() {
			
			@Override
			public void onLoaded(Gallery data) {
				dismissProgressDialog();
				mData = data;
                // The grid first shows the whole gallery; picking an album in the popup replaces
                // this list later.
                mAdapter.setGalleryData(mData.getmAllGallery());
			}

			@Override
			public void onError() {
				dismissProgressDialog();
				Toast.makeText(ActivityAlbum.this, "加载照片失败!", Toast.LENGTH_SHORT).show();
			}
		});
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // The position indexes whichever album list the grid currently shows, not the full
            // gallery.
            GalleryItem item = mAdapter.getGalleryData().get(position);
            if (mModelType == MODEL_SINGLE) {
                LocalImageLoader.getInstance().compressImageFile(
                        item.getPath(), null);
                Intent intent = new Intent();
                intent.putExtra(KEY_SELECT_PIC,
                        item.getPath());
                setResult(RESULT_OK, intent);
                finish();
            } else if (mModelType == MODEL_MULTI) {
                // With a limit of 9 and 9 already picked, the tap is refused with a toast and
                // nothing is added.
                if (mImageCount > 0 && mSelected.size() == mImageCount) {
                    Toast.makeText(this, "最多选择" + mImageCount + "张照片!",
                            Toast.LENGTH_SHORT).show();
                } else {
                    mSelected.add(item.getPath());
                    mSelectAdapter.notifyDataSetChanged();
                    // The first strip child's width serves as the width of one cell. The scroll is
                    // posted so it runs after the strip has laid out the new item. With 6 picks
                    // and cells 150px wide it scrolls to 150*(6-3) = 450, which brings the newest
                    // entries into view.
                    final View child = mSelectedListView.getChildAt(0);
                    if (mSelected.size() > 4 && child != null) {
                        getWindow().getDecorView().post(new Runnable() {
                            @Override
                            public void run() {
                                mSelectedListView.scrollTo(child.getWidth() * (mSelected.size() - 3));
                            }
                        });
                    }
                    setSelectCount();
                    // Each picked image is handed to compressImageFile right away, as in single
                    // mode.
                    LocalImageLoader.getInstance().compressImageFile(
                            item.getPath(), null);
                }
            } else if (mModelType == MODEL_UPLOAD) {
                // Flips the flag and updates only the tapped cell's check mark, so the grid is not
                // rebound.
                mUploadSelected[position] = !mUploadSelected[position];
                ((ImageHolder) view.getTag()).selected.setVisibility(mUploadSelected[position] ?
                        View.VISIBLE : View.GONE);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cancel) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else if (v.getId() == R.id.next) {
            if (mModelType == MODEL_MULTI) {
                LocalImageLoader.getInstance().cancelClipTaskExcept(
                        mSelected);
                Intent intent = new Intent(this, ActivityStoryEdit.class);
                intent.putExtra(KEY_SELECT_PIC, mSelected);
                // The template id is forwarded only when this screen was started with one.
                if(getIntent() != null && getIntent().hasExtra("story_template")){
                    intent.putExtra("story_template",getIntent().getStringExtra("story_template"));
                }
                MobclickAgent.onEvent(ApplicationImp.getInstance(), "4");
                startActivity(intent);
                finish();
            }
        } else if (v.getId() == R.id.title_layout1) {
            if (mData != null) {
                // The popup is built once and reused. Its listener swaps the grid data and the
                // title. The arrow points up while the popup is shown and is set back down in
                // onDismiss.
                if (mPop == null) {
                    mPop = new GalleryPop(this, mData, new GalleryPop.OnGallerySelectListener() {

                        @Override
                        public void onGallerySelected(String name,
                                ArrayList<GalleryItem> data) {
                            mTitle.setText(name);
                            mAdapter.setGalleryData(data);
                            mGridview.smoothScrollToPosition(0);
                        }
                    });
                    mPop.setOnDismissListener(new PopupWindow.OnDismissListener() {

                        @Override
                        public void onDismiss() {
                            mTitleIcon.setImageResource(R.drawable.arrow_down);
                        }
                    });
                }
                mTitleIcon.setImageResource(R.drawable.arrow_up);
                mPop.showAsDropDown(mTitleLayout);
            }
        } else if (v.getId() == R.id.upload) {
            ArrayList<GalleryItem> data = mAdapter.getGalleryData();
            ArrayList<String> result = new ArrayList<String>();
            // Walks the grid list and the flags together; this relies on setGalleryData having
            // sized mUploadSelected for this same list.
            for (int i = 0; i < data.size(); i++) {
                if (mUploadSelected[i]) {
                    result.add(data.get(i).getPath());
                }
            }
            // With nothing flagged the screen finishes without setResult, so the caller receives
            // the default RESULT_CANCELED.
            if (result.size() != 0) {
                Intent intent = new Intent();
                intent.putExtra(
                        ActivityAlbum.KEY_SELECT_PIC, result);
                setResult(RESULT_OK, intent);
            }
            finish();
        }
    }

    private class AlbumAdapter extends BaseAdapter implements
            StickyGridHeadersSimpleAdapter {

        private ArrayList<GalleryItem> mGalleryData = new ArrayList<GalleryItem>();

        public AlbumAdapter() {
        }

        public ArrayList<GalleryItem> getGalleryData() {
            return mGalleryData;
        }

        /**
         * Null or empty data is ignored, so the previous list and flags stay. New data resets
         * every upload flag to false, so switching albums drops earlier upload picks.
         */
        public void setGalleryData(ArrayList<GalleryItem> data) {
            if (data != null && data.size() != 0) {
                mUploadSelected = new boolean[data.size()];
                mGalleryData = data;
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return mGalleryData == null ? 0 : mGalleryData.size();
        }

        @Override
        public Object getItem(int position) {
            return mGalleryData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageHolder holder;
            if (convertView == null) {
                // The shared options are set back to the cell size on each inflate.
                mOpts.width = mItemWidth;
                mOpts.height = mItemWidth;
                convertView = LayoutInflater.from(ActivityAlbum.this).inflate(
                        R.layout.album_item, null);
                convertView.setLayoutParams(new AbsListView.LayoutParams(mItemWidth, mItemWidth));
                holder = new ImageHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.image);
                holder.selected = (ImageView) convertView
                        .findViewById(R.id.selected);
                holder.isVideo = (ImageView) convertView
                        .findViewById(R.id.is_video);
                convertView.setTag(holder);
            } else {
                holder = (ImageHolder) convertView.getTag();
            }
            GalleryItem item = mGalleryData.get(position);
            LocalImageLoader.getInstance().loadNativeImage(item.getPath(),
                    holder.image, mOpts);
            // Type 0 hides the video badge and type 1 shows it; any other value leaves the badge
            // as the recycled view had it.
            if (item.getMediaType() == 0) {// 图片
                holder.isVideo.setVisibility(View.GONE);
            } else if (item.getMediaType() == 1) {// 视频
                holder.isVideo.setVisibility(View.VISIBLE);
            }

            // Only upload mode ever sets these flags, so in the other modes no check marks appear.
            if (mUploadSelected[position]) {
                holder.selected.setVisibility(View.VISIBLE);
            } else {
                holder.selected.setVisibility(View.GONE);
            }
            return convertView;
        }

        @Override
        public long getHeaderId(int position) {
            // Items with the same header id are grouped under one sticky header.
            return mGalleryData.get(position).getHeaderId();
        }

        @Override
        public View getHeaderView(int position, View convertView,
                ViewGroup parent) {
            HeaderHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(ActivityAlbum.this).inflate(
                        R.layout.album_header, null);
                convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT,
                        AbsListView.LayoutParams.WRAP_CONTENT));
                holder = new HeaderHolder();
                holder.header = (TextView) convertView.findViewById(R.id.header);
                convertView.setTag(holder);
            } else {
                holder = (HeaderHolder) convertView.getTag();
            }
            // The header text is the display time of the item at the given position.
            holder.header.setText(mGalleryData.get(position).getDisTime());
            return convertView;
        }

        class HeaderHolder {
            TextView header;
        }
    }

    class ImageHolder {
        ImageView image;

        ImageView selected;

        ImageView isVideo;
    }

    private class SelectAdapter extends BaseAdapter {
        private LocalImageLoader.Options mOpts;

        public SelectAdapter() {
            super();
            mOpts = new LocalImageLoader.Options();
            // Thumbnails in the strip are square at 55dp, smaller than the grid cells.
            mOpts.width = (int) Util.getPixelsFromDp(ActivityAlbum.this,55);
            mOpts.height = mOpts.width;
            mOpts.defaultIcon = R.drawable.pic_bg;
            mOpts.clip = true;
        }

        @Override
        public int getCount() {
            return mSelected.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the path.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(ActivityAlbum.this).inflate(
                        R.layout.album_select_item, null);
                holder = new ViewHolder();
                holder.image = (ImageView) convertView
                        .findViewById(R.id.image);
                holder.delete = (ImageView) convertView.findViewById(R.id.delete);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            LocalImageLoader.getInstance().loadNativeImage(mSelected.get(position),
                    holder.image, mOpts);
            // A new listener is made on each bind so it captures the current position. Removing an
            // entry shifts the later ones, and notifyDataSetChanged rebinds them with new
            // positions. setSelectCount can then disable the button again when fewer than 3 picks
            // remain.
            holder.delete.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mSelected.remove(position);
                    notifyDataSetChanged();
                    setSelectCount();
                }
            });
            return convertView;
        }

        class ViewHolder {
            ImageView image;

            ImageView delete;
        }

    }

}
