package com.ralsadex.lehuo.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsadex.lehuo.R;

/**
 * A list with a large header picture (a tag's image with its title, description and counts from
 * R.layout.tag_head laid over the picture's bottom). Pulling down at the top stretches the
 * picture; released past a threshold it asks for a refresh. While scrolling it reports how far
 * the header has moved up, and at the end of the list it asks for the next page.
 */
public class PullToZoomListView extends ListView implements AbsListView.OnScrollListener {

    /** Header position while scrolling: currentTop is the header's top (negative when scrolled up). */
    public interface OnAlphaChangeLister {
        void onAlphaChange(int alphaValue, int currentTop);

        /** the header has scrolled out of the list, so no position can be given */
        void onScrollError();
    }

    public interface OnCallBackListener {
        /** pull released before the refresh threshold */
        void stopRefresh();

        /** pull released past the refresh threshold */
        void startRefresh();

        /** the header came back into view */
        void show();

        /** the header scrolled out of view */
        void hide();
    }

    public interface OnLoadMoreListener {
        void loadMore();

        boolean canLoadMore();
    }

    /** drag distance is halved while stretching */
    private static final float RESISTANCE = 0.5f;

    private HeaderLayout mHeaderContainer;
    private ImageView mHeaderImage;
    private View mHeadInfo;
    private View mFooterView;

    private OnAlphaChangeLister mAlphaListener;
    private OnCallBackListener mCallBackListener;
    private OnLoadMoreListener mLoadMoreListener;

    private int mZoomExtra;
    /** the stretch with its fraction, so slow drags add up */
    private float mZoomFloat;
    private ValueAnimator mZoomAnimator;
    private final int mRefreshDistance;
    private boolean mZooming;
    private float mLastY;
    private boolean mRefreshing;
    private boolean mLoadingMore;
    private boolean mHeaderShown = true;
    private int mScrollState = SCROLL_STATE_IDLE;

    public PullToZoomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRefreshDistance = (int) (60 * context.getResources().getDisplayMetrics().density);
        init(context);
    }

    private void init(Context context) {
        mHeaderContainer = new HeaderLayout(context);
        mHeaderImage = new ImageView(context);
        mHeaderImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mHeaderContainer.addView(mHeaderImage);
        mHeadInfo = LayoutInflater.from(context).inflate(R.layout.tag_head, mHeaderContainer,
                false);
        mHeaderContainer.addView(mHeadInfo);
        addHeaderView(mHeaderContainer, null, false);

        mFooterView = LayoutInflater.from(context).inflate(R.layout.loading_more_layout, null);
        super.setOnScrollListener(this);
    }

    /** the header picture; callers load the tag image into it */
    public ImageView getHeaderView() {
        return mHeaderImage;
    }

    public void setStoryCount(int count) {
        ((TextView) mHeadInfo.findViewById(R.id.tv_story_count)).setText(String.valueOf(count));
    }

    public void setSeeCount(long count) {
        ((TextView) mHeadInfo.findViewById(R.id.tv_story_see)).setText(String.valueOf(count));
    }

    public void setTagTitle(String title) {
        ((TextView) mHeadInfo.findViewById(R.id.tv_tag_title)).setText(title);
    }

    public void setTagDescript(String descript) {
        ((TextView) mHeadInfo.findViewById(R.id.tv_descript)).setText(descript);
    }

    /** click on the view count (ll_right of tag_head) */
    public void setOnClickStorySeeCount(View.OnClickListener listener) {
        mHeadInfo.findViewById(R.id.ll_right).setOnClickListener(listener);
    }

    /** click on the story count (ll_left of tag_head) */
    public void setOnClickStoryCount(View.OnClickListener listener) {
        mHeadInfo.findViewById(R.id.ll_left).setOnClickListener(listener);
    }

    public void setOnHeadHidListener(OnCallBackListener listener) {
        mCallBackListener = listener;
    }

    public void setAlphaListern(OnAlphaChangeLister listener) {
        mAlphaListener = listener;
    }

    public void setLoadMoreListener(OnLoadMoreListener listener) {
        mLoadMoreListener = listener;
    }

    /**
     * Tells the list whether a refresh is running. false = the refresh has finished: the header
     * goes back to its normal size.
     */
    public void setRefreshStatus(boolean refreshing) {
        mRefreshing = refreshing;
        if (!refreshing && !mZooming) {
            animateZoomTo(0);
        }
    }

    /** Ends a load started by OnLoadMoreListener.loadMore: the footer goes away. */
    public void loadMoreFinish() {
        removeFooterView(mFooterView);
        mLoadingMore = false;
    }

    private void setZoom(int extra) {
        mZoomFloat = extra;
        if (extra == mZoomExtra) {
            return;
        }
        mZoomExtra = extra;
        mHeaderContainer.requestLayout();
    }

    private int getMaxZoom() {
        return Math.max(mRefreshDistance, mHeaderContainer.mBaseHeight / 2);
    }

    private void animateZoomTo(int target) {
        if (mZoomAnimator != null) {
            mZoomAnimator.cancel();
            mZoomAnimator = null;
        }
        if (mZoomExtra == target) {
            return;
        }
        mZoomAnimator = ValueAnimator.ofInt(mZoomExtra, target);
        mZoomAnimator.setDuration(200);
        mZoomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setZoom((Integer) animation.getAnimatedValue());
            }
        });
        mZoomAnimator.start();
    }

    /** the header is the first row and its top is at the list's top */
    private boolean isHeaderAtTop() {
        if (getFirstVisiblePosition() != 0 || getChildCount() == 0) {
            return false;
        }
        return getChildAt(0).getTop() >= getPaddingTop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While a row holds the touch, the moves come here first; keep mLastY current so the
        // first move after the list takes over measures from the right place.
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            startTouch(ev);
        } else if (action == MotionEvent.ACTION_MOVE) {
            mLastY = ev.getY();
        }
        return super.onInterceptTouchEvent(ev);
    }

    private void startTouch(MotionEvent ev) {
        mLastY = ev.getY();
        mZooming = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            startTouch(ev);
            break;
        case MotionEvent.ACTION_MOVE:
            float dy = ev.getY() - mLastY;
            mLastY = ev.getY();
            if (mZooming || (dy > 0 && isHeaderAtTop())) {
                float stretch = Math.max(0, Math.min(mZoomFloat + dy * RESISTANCE, getMaxZoom()));
                int extra = (int) stretch;
                if (!mZooming && extra > 0) {
                    mZooming = true;
                    if (mZoomAnimator != null) {
                        mZoomAnimator.cancel();
                        mZoomAnimator = null;
                    }
                    sendToList(ev, MotionEvent.ACTION_CANCEL);
                }
                setZoom(extra);
                mZoomFloat = stretch;
                if (mZooming && extra == 0) {
                    // Pushed back to normal size: the list scrolls again from here.
                    mZooming = false;
                    sendToList(ev, MotionEvent.ACTION_DOWN);
                }
                if (mZooming) {
                    return true;
                }
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (mZooming) {
                mZooming = false;
                releaseZoom();
                return true;
            }
            break;
        default:
            break;
        }
        return super.onTouchEvent(ev);
    }

    private void sendToList(MotionEvent ev, int action) {
        MotionEvent event = MotionEvent.obtain(ev);
        event.setAction(action);
        super.onTouchEvent(event);
        event.recycle();
    }

    private void releaseZoom() {
        if (mZoomExtra >= mRefreshDistance) {
            mRefreshing = true;
            mCallBackListener.startRefresh();
        } else if (!mRefreshing) {
            mCallBackListener.stopRefresh();
        }
        animateZoomTo(0);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        mScrollState = scrollState;
        if (scrollState != SCROLL_STATE_IDLE) {
            checkLoadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        if (firstVisibleItem == 0 && getChildCount() > 0) {
            int top = getChildAt(0).getTop();
            int base = mHeaderContainer.mBaseHeight;
            int alpha = Math.max(0, Math.min(255, -top * 255 / base));
            mAlphaListener.onAlphaChange(alpha, top);
            if (!mHeaderShown) {
                mHeaderShown = true;
                mCallBackListener.show();
            }
        } else if (firstVisibleItem > 0) {
            mAlphaListener.onScrollError();
            if (mHeaderShown) {
                mHeaderShown = false;
                mCallBackListener.hide();
            }
        }
        // Only a user scroll asks for more, not the layout passes that follow new data.
        if (mScrollState != SCROLL_STATE_IDLE) {
            checkLoadMore();
        }
    }

    private void checkLoadMore() {
        if (mLoadingMore) {
            return;
        }
        int items = getAdapter().getCount() - getHeaderViewsCount() - getFooterViewsCount();
        if (items <= 0) {
            return;
        }
        if (getLastVisiblePosition() >= getAdapter().getCount() - 1
                && mLoadMoreListener.canLoadMore()) {
            mLoadingMore = true;
            addFooterView(mFooterView, null, false);
            mLoadMoreListener.loadMore();
        }
    }

    /**
     * The header: the picture fills it, the tag_head info lies along its bottom. Its normal
     * height is the info view's height; stretching adds mZoomExtra.
     */
    private class HeaderLayout extends FrameLayout {

        int mBaseHeight;

        HeaderLayout(Context context) {
            super(context);
            setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // tag_head gives its root a fixed height.
            mHeadInfo.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(mHeadInfo.getLayoutParams().height,
                            MeasureSpec.EXACTLY));
            mBaseHeight = mHeadInfo.getMeasuredHeight();
            int height = mBaseHeight + mZoomExtra;
            mHeaderImage.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int width = right - left;
            int height = bottom - top;
            mHeaderImage.layout(0, 0, width, height);
            mHeadInfo.layout(0, height - mHeadInfo.getMeasuredHeight(), width, height);
        }
    }
}
