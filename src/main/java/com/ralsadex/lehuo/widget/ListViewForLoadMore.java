/*
 * A ListView with pull-to-refresh at the top and load-more at the bottom. dispatchTouchEvent
 * tracks finger movement: a downward drag while the first row is fully visible grows the top
 * padding of a header view, and release either animates the header open and calls
 * RefreshListener.onRefresh or hides it again. Reaching or nearing the last row while moving up
 * adds a footer and calls LoadMoreListener.loadData. The owner must call refreshFinish and
 * loadMoreFinish when its work ends, because mIsRefreshing and mIsLoadingMore block a second
 * refresh or load until then.
 */
package com.ralsadex.lehuo.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.util.LogUtil;

public class ListViewForLoadMore extends ListView {

    private LoadMoreListener mListener;
    /**
     * 定义滚动方向枚举
     */
    enum Direction {
        up, down
    }

    ;
    /**
     * Last vertical finger direction seen by dispatchTouchEvent; onScroll starts an early load
     * only when it is up.
     */
    private Direction mScrollDirection;
    private boolean mIsLastItemVisible;
    private boolean mIsLoadingMore;
    private float mLastY;
    /**
     * Copy of the last ACTION_DOWN, kept to compare horizontal and vertical movement; the previous
     * copy is recycled before it is replaced.
     */
    MotionEvent down;
    private int mFirstVisibleItem;
    private boolean mIsOnTop;
    /**
     * True while a downward drag is moving the header; during that time events are not passed to
     * the list, so the list does not scroll.
     */
    private boolean mPullStatus;
    private View mHeaderView;
    private boolean mHeaderMeared;
    /**
     * The header's full height, read once before its first draw; a top padding of -mHeaderHeight
     * hides the header and 0 shows it fully.
     */
    private int mHeaderHeight;
    private LoadMoreScrollListener mCustomerScrollListener;
    private RefreshListener mRefreshListener;
    private boolean mIsRefreshing;
    private View mFooterView;
    private TextView mFooterTxt;

    public ListViewForLoadMore(Context context) {
        super(context);
        init();
    }

    public ListViewForLoadMore(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ListViewForLoadMore(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Stays true when the pull consumes the event instead of the list.
        boolean handled = true;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getY();
                if (down != null) {
                    down.recycle();
                }
                down = MotionEvent.obtain(ev);
                checkIsOnTop();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (mPullStatus) {
                    changeHeaderStatus();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Compares squared distances from the down point. If horizontal movement exceeds
                // vertical, the event goes straight to the list with no pull or load logic; for
                // example, dx 30 and dy 10 give 900 - 100 > 0.
                if ((down.getX() - ev.getX()) * (down.getX() - ev.getX())
                        - (down.getY() - ev.getY()) * (down.getY() - ev.getY()) > 0) {
                    return super.dispatchTouchEvent(ev);
                }
                // A positive difference means the finger moved up, toward the end of the list.
                if (mLastY - ev.getY() > 0) {
                    checkIsOnTop();
                    mScrollDirection = Direction.up;
                    if (mIsLastItemVisible && mListener != null && !mIsLoadingMore) {
                        // The footer count check prevents a second footer, and a second loadData,
                        // while one is already showing.
                        if (mListener.canLoadMore() && this.getFooterViewsCount() == 0) {
                            addFooterView(mFooterView);
                            mIsLoadingMore = true;
                            mListener.loadData();
                        }

                    }
                } else if (mLastY - ev.getY() < 0) {
                    mScrollDirection = Direction.down;
                    // Pulling starts only when the list is already at its top, no refresh is
                    // running, and a refresh listener is set.
                    if (mIsOnTop && !mIsRefreshing && mRefreshListener != null) {
                        mPullStatus = true;
                        LogUtil.e("qlc", "mPullStatus");
                    }
                }

                if (mPullStatus && !mIsRefreshing) {
                    // Padding moves by half the finger distance and is clamped between
                    // -mHeaderHeight and mHeaderHeight. For example, with height 120 and padding
                    // -120, a 60 px downward move gives -90.
                    mHeaderView.setPadding(0, mHeaderView.getPaddingTop() + (int) (ev.getY() - mLastY) / 2, 0, 0);
                    if (mHeaderView.getPaddingTop() > mHeaderHeight) {
                        mHeaderView.setPadding(0, mHeaderHeight, 0, 0);
                    }
                    if (mHeaderView.getPaddingTop() < -mHeaderHeight) {
                        mHeaderView.setPadding(0, -mHeaderHeight, 0, 0);
                    }
                }
                // Updated on every move so that each step uses only the distance since the
                // previous event.
                mLastY = ev.getY();
                break;
        }

        // While pulling, the event is consumed here instead of reaching the list. Release or
        // cancel ends the pull after changeHeaderStatus has already run in the switch.
        if (mPullStatus) {
            LogUtil.e("qlc", "touch canceled");
            if (ev.getAction() == MotionEvent.ACTION_CANCEL || ev.getAction() == MotionEvent.ACTION_UP) {
                mPullStatus = false;
            }
        } else {
            handled = super.dispatchTouchEvent(ev);
        }

        return handled;
    }

    private void changeHeaderStatus() {
        int endPadding;
        // The threshold is half the header shown. With height 120, padding above -60 opens the
        // header to 0 and starts a refresh; otherwise it slides back to -120.
        if (mHeaderView.getPaddingTop() > -mHeaderHeight / 2) {
            endPadding = 0;
            changeHeaderContent(true);
        } else {
            endPadding = -mHeaderHeight;
            changeHeaderContent(false);
        }
        ValueAnimator animator = ValueAnimator.ofInt(mHeaderView
                .getPaddingTop(), endPadding);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                mHeaderView.setPadding(0, value, 0, 0);
                // The refresh is flagged and onRefresh called when the animated padding equals 0,
                // the fully open position.
                if (value == 0 && mRefreshListener != null) {
                    mIsRefreshing = true;
                    mRefreshListener.onRefresh();
                }
            }
        });
        animator.setDuration(200);
        animator.start();
    }

    private void changeHeaderContent(boolean refresh) {
        // Swaps the header between its idle look (icon and 美丽故事) and its loading look (GifView and
        // 加载中), starting or stopping the GifView along with it.
        View icon = mHeaderView.findViewById(R.id.icon);
        GifView progress = (GifView) mHeaderView.findViewById(R.id.progress);
        TextView content = (TextView) mHeaderView.findViewById(R.id.content);
        if (refresh) {
            icon.setVisibility(GONE);
            progress.setStart();
            progress.setVisibility(VISIBLE);
            content.setText("加载中");
        } else {
            icon.setVisibility(VISIBLE);
            progress.setVisibility(GONE);
            progress.setStop();
            content.setText("美丽故事");
        }
    }

    /**
     * 设置加载更多监听器
     */
    public void setLoadMoreListener(LoadMoreListener l) {
        mListener = l;
    }

    public void setLoadMoreScrollListener(LoadMoreScrollListener l) {
        mCustomerScrollListener = l;
    }

    public RefreshListener getRefreshListener() {
        return mRefreshListener;
    }

    public void setRefreshListener(RefreshListener refreshListener) {
        this.mRefreshListener = refreshListener;
    }

    /**
     * 定义加载更多监听器接口
     */
    public interface LoadMoreListener {
        /**
         * 滚动到最下方调用，旨在永远没有下一屏幕内容时调用(与是否可以加载更多无关)
         */
        void onScrollBottom(AbsListView view);

        /**
         * 判断是否可以加载更多，可以加载更多则会出现loading
         */
        boolean canLoadMore();

        /**
         * 加载下一页数据
         */
        void loadData();

        void onScrollStateChanged(AbsListView view, int scrollState);

    }

    public interface LoadMoreScrollListener {
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    public interface RefreshListener {
        public void onRefresh();
    }


    /**
     * 设置footer
     *
     * @param color 文本颜色
     */
    public void setFooterTxtColor(int color) {
        mFooterTxt.setTextColor(color);
    }

    private void init() {
        // ListView keeps a single scroll listener, so calling setOnScrollListener from outside
        // would replace this one and stop load-more detection; outside code gets scroll events
        // through setLoadMoreScrollListener instead.
        this.setOnScrollListener(mScrollListener);
        mFooterView = LayoutInflater.from(getContext()).inflate(R.layout.loading_more_layout, null);
        mFooterTxt = (TextView) mFooterView.findViewById(R.id.load_more_txt);
        mHeaderView = LayoutInflater.from(getContext()).inflate(R.layout.loading_refresh_layout, null);
        // On the header's first pre-draw, its height is stored and it is hidden with negative top
        // padding. Returning false cancels that draw, so the header never appears at full height;
        // later draws proceed.
        mHeaderView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                boolean result = false;
                if (!mHeaderMeared) {
                    mHeaderMeared = true;
                    mHeaderHeight = mHeaderView.getHeight();
                    mHeaderView.setPadding(0, -mHeaderHeight, 0, 0);
                } else {
                    result = true;
                }
                return result;
            }
        });
        addHeaderView(mHeaderView);
    }

    /**
     * Removes the footer and clears mIsLoadingMore; this must happen before another loadData can
     * be triggered.
     */
    public void loadMoreFinish() {
        if (getFooterViewsCount() > 0) {
            removeFooterView(mFooterView);
        }
        mIsLoadingMore = false;
    }

    /**
     * Animates the header back to hidden over 100 ms. When it reaches -mHeaderHeight, the refresh
     * flag is cleared and the idle content restored. Does nothing if no refresh is running.
     */
    public void refreshFinish() {
        if (mIsRefreshing) {
            ValueAnimator animator = ValueAnimator.ofInt(mHeaderView
                    .getPaddingTop(), -mHeaderHeight);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int v = (Integer) animation.getAnimatedValue();
                    mHeaderView.setPadding(0, v, 0, 0);
                    if (v == -mHeaderHeight) {
                        mIsRefreshing = false;
                        changeHeaderContent(false);
                    }
                }
            });
            animator.setDuration(100);
            animator.start();
        }
    }

    private OnScrollListener mScrollListener = new OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (mListener != null) {
                mListener.onScrollStateChanged(view, scrollState);
            }

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // Stored for checkIsOnTop even when the rest of the method returns early.
            mFirstVisibleItem = firstVisibleItem;
            if (view.getAdapter() == null || view.getAdapter().getCount() == 1) {
                return;
            }
            if (mCustomerScrollListener != null) {
                mCustomerScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
            mIsLastItemVisible = false;
            // Position one past the last visible row; it equals totalItemCount when the last row,
            // header and footer included, is on screen.
            int lastInScreen = firstVisibleItem + visibleItemCount;
            // 判断是否滚动到最后一个item
            int listViewSize = totalItemCount - getHeaderViewsCount() - getFooterViewsCount();
            //没有元素的时候，不增加footerview
            if (listViewSize != 0 && lastInScreen == totalItemCount) {
                // While the list is at its exact end, every scroll callback calls onScrollBottom
                // regardless of canLoadMore. The load itself is started by dispatchTouchEvent on
                // the next upward move.
                mIsLastItemVisible = true;
                if (mListener != null) {
                    mListener.onScrollBottom(view);
                }
            } else if (listViewSize != 0 && lastInScreen >= totalItemCount - 2) {
                if (mScrollDirection == Direction.up && mListener != null && !mIsLoadingMore) {
                    if (mListener.canLoadMore() && getFooterViewsCount() == 0) {
                        addFooterView(mFooterView);
                        mIsLoadingMore = true;
                        mListener.loadData();
                    }
                }
            }
        }
    };

    private void checkIsOnTop() {
        // The list counts as at its top only when row 0 is the first visible child and its top
        // edge is not above the list's top padding, so it is not partly scrolled off.
        if (mFirstVisibleItem == 0 && getChildAt(mFirstVisibleItem) != null && getChildAt(mFirstVisibleItem).getTop() >= getPaddingTop()) {
            mIsOnTop = true;
        } else {
            mIsOnTop = false;
        }

    }
}
