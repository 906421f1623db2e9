/*
 * A three-slot header view that shows up to three stories, each with a title, a date text and a
 * cover image over a placeholder with a random level. Every constructor runs init, which inflates
 * the layout, caches the three slot views and hides them. setData hides every slot again and fills
 * one slot per story, in order, through valueView. Cover loads go through the shared image loader,
 * and the load listener finds each slot's mask through the ImageView tag that valueView sets,
 * showing it only after a cover has loaded. Clicks reach the listener given to
 * setOnItemClickListener along with the story bound to that slot.
 */
package com.ralsadex.lehuo.ui.other;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.manage.ImageManager;
import com.ralsadex.lehuo.model.StoryListItemBean;
import com.ralsadex.lehuo.util.DateUtil;
import com.ralsadex.lehuo.util.LogUtil;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class StoryHeader extends FrameLayout {
    /**
     * Slot views item1, item2 and item3 in layout order; the array length of 3 also caps how many
     * stories setData shows.
     */
    private View[] mItems = new View[3];




    public StoryHeader(Context context) {
        super(context);
        init();
    }

    public StoryHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StoryHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public StoryHeader(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Must run before setData because it fills mItems; the reSet call here makes the header start
     * with every slot hidden.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.story_header, this);

        mItems[0] = findViewById(R.id.item1);
        mItems[1] = findViewById(R.id.item2);
        mItems[2] = findViewById(R.id.item3);
        reSet();
    }

    /**
     * Receives the story bound to the slot that was tapped.
     */
    public interface  OnItemClickListener {
        void onItemClickListener(StoryListItemBean data);
    }

    private OnItemClickListener mListener;
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mListener = listener;
    }

    /**
     * Hiding first means a shorter list leaves the extra slots hidden: two stories after three
     * fill slots 0 and 1, and slot 2 stays invisible. Null or empty data leaves all three hidden.
     */
    public void setData(List<StoryListItemBean> data) {
        reSet();
        if(data == null || data.size() == 0) return;
        // only as many stories as there are header slots
        for(int i = 0; i < data.size() && i < mItems.length; ++i) {
            valueView(i, data.get(i));
        }
    }

    /**
     * INVISIBLE rather than GONE keeps each hidden slot's space in the layout.
     */
    private void reSet() {
        for(View view : mItems) {
            view.setVisibility(View.INVISIBLE);
        }
    }

    private void valueView(int position, final StoryListItemBean data) {
        View item = mItems[position];
        item.setVisibility(VISIBLE);

        TextView tvTitle = (TextView) item.findViewById(R.id.tv_story_title);
        tvTitle.setText(data.title);

        TextView tvTime = (TextView) item.findViewById(R.id.tv_story_time);
        String time;
        // Today's stories show the localised today string. Others show yyyy-MM-dd from the
        // millisecond timestamp, which is first turned into text because getMillToDate5 parses a
        // string.
        if(DateUtil.isToday(data.createdTime)) {
            time = getContext().getString(R.string.today);
        } else {
            time = DateUtil.getMillToDate5("" + data.createdTime);
        }
        tvTime.setText("| " + time);

        final View mask = item.findViewById(R.id.mask);

        // The placeholder and a random level from getColorLevel are set first, so a slot with no
        // cover, or one still loading, still shows an image.
        ImageView ivConver = (ImageView) item.findViewById(R.id.iv_story_conver);
        ivConver.setImageResource(R.drawable.hot_item_color);
        ivConver.setImageLevel(getColorLevel(position));
        // The mask starts hidden and is stored as the ImageView's tag. onLoadingComplete reads
        // that tag to show it, so the tag must be set before displayImage is called.
        mask.setVisibility(GONE);
        ivConver.setTag(mask);
        DisplayImageOptions options = ImageManager.getCommonOptionWithoutImage();
        LogUtil.e("qlc", "data.coverPic:" + data.coverPic);
        if(!TextUtils.isEmpty(data.coverPic)){
            ImageManager.getImageLoader(getContext()).displayImage(data.coverPic, ivConver, options, mLoadFinishListener);
        } else {
            ImageManager.getImageLoader(getContext()).cancelDisplayTask(ivConver);
        }

        // Each call replaces the slot's click listener and binds the current story. mListener is
        // read at click time, so a listener set later still applies.
        item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener != null) {
                    mListener.onItemClickListener(data);
                }
            }
        });
    }

    /**
     * Pool of unused levels 0 to 11. Each call removes one at random, and the pool refills once it
     * is empty, so twelve calls in a row give twelve different levels.
     */
    private LinkedList<Integer> mColorTemporary = new LinkedList<>();
    private int getColorLevel(int position) {
        if (mColorTemporary.size() == 0) {
            for (int i = 0; i < 12; i++) {
                mColorTemporary.add(i);
            }
        }

        return mColorTemporary.remove(new Random().nextInt(mColorTemporary.size()));
    }

    private SimpleImageLoadingListener mLoadFinishListener  = new SimpleImageLoadingListener(){
        @Override
        public void onLoadingStarted(String imageUri, View view) {
            super.onLoadingStarted(imageUri, view);
            LogUtil.e("qlc", "onLoadingStarted:" + imageUri);
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            super.onLoadingComplete(imageUri, view, loadedImage);
            // The tag is the mask stored by valueView; it is shown only after a successful load.
            View v = (View) view.getTag();
            v.setVisibility(VISIBLE);
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            super.onLoadingCancelled(imageUri, view);
            LogUtil.e("qlc", "onLoadingCancelled:" + imageUri);
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            super.onLoadingFailed(imageUri, view, failReason);
            LogUtil.e("qlc", "onLoadingFailed:" + imageUri);
        }
    };
}
