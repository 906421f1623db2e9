/*
 * Wraps one scrolling child in a vertical LinearLayout and carries out every pull by changing the
 * header's top margin, which shifts the header, the content and the footer together.
 * onInterceptTouchEvent decides, on the first move past the touch slop, whether a pull starts and
 * records its direction in mPullState. onTouchEvent then follows the finger. On release it either
 * animates back to -mHeaderHeight or, for a far enough pull up, parks the footer in view and calls
 * the listener. mLoading stays true from that call until onFooterLoadComplete, and meanwhile
 * touches go to the children as if this view were a plain layout.
 */
package com.ralsadex.lehuo.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsadex.lehuo.R;

/**
 * A vertical container around one scrolling view (a ScrollView, ListView or GridView). When that
 * view is scrolled to its end and the user keeps pulling up, a footer (R.layout.footer_loading_view)
 * comes up; released far enough, it stays and OnLoadListener.onLoading is called, until
 * onFooterLoadComplete() puts it away. With refresh enabled, pulling down at the top shows the
 * header (R.layout.header_refresh_view), which springs back on release.
 */
public class PullToRefreshView extends LinearLayout {

    public interface OnLoadListener {
        void onLoading(PullToRefreshView view);
    }

    /**
     * Values of mPullState; PULL_UP means the finger moves up while the content is at its end,
     * which reveals the footer.
     */
    private static final int PULL_NONE = 0;
    private static final int PULL_DOWN = 1;
    private static final int PULL_UP = 2;
    /** drag distance is halved so the pull feels heavy */
    private static final float RESISTANCE = 0.5f;

    private View mHeaderView;
    private View mFooterView;
    private TextView mFooterText;
    /**
     * Measured once at inflation, before any layout pass, so the margins can be set and clamped
     * from the start.
     */
    private int mHeaderHeight;
    private int mFooterHeight;

    private boolean mEnableRefresh = true;
    private boolean mEnableLoad = true;
    /**
     * Set only by a release that qualifies for a load, and cleared only by onFooterLoadComplete.
     */
    private boolean mLoading;
    private OnLoadListener mOnLoadListener;

    private final int mTouchSlop;
    private float mDownY;
    private float mLastY;
    private int mPullState = PULL_NONE;
    private ValueAnimator mAnimator;

    public PullToRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Moves shorter than this never start a pull, so taps and small jitter reach the children.
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Added here, before the XML children are inflated, so the header becomes child 0, ahead
        // of the content.
        addHeaderView();
    }

    private void addHeaderView() {
        mHeaderView = LayoutInflater.from(getContext()).inflate(R.layout.header_refresh_view,
                this, false);
        measureView(mHeaderView);
        mHeaderHeight = mHeaderView.getMeasuredHeight();
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, mHeaderHeight);
        // The header sits above the top edge; the top margin moves everything below it.
        params.topMargin = -mHeaderHeight;
        addView(mHeaderView, 0, params);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The footer goes after the content view from XML.
        mFooterView = LayoutInflater.from(getContext()).inflate(R.layout.footer_loading_view,
                this, false);
        mFooterText = (TextView) mFooterView.findViewById(R.id.pull_to_load_text);
        measureView(mFooterView);
        mFooterHeight = mFooterView.getMeasuredHeight();
        addView(mFooterView, new LayoutParams(LayoutParams.MATCH_PARENT, mFooterHeight));
        setFooterText("上拉加载更多");
    }

    private void measureView(View view) {
        // Both layouts give their root a fixed height.
        int heightSpec = MeasureSpec.makeMeasureSpec(view.getLayoutParams().height,
                MeasureSpec.EXACTLY);
        view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), heightSpec);
    }

    public void setEnableRefresh(boolean enable) {
        mEnableRefresh = enable;
    }

    public void setEnableLoad(boolean enable) {
        mEnableLoad = enable;
    }

    public void setOnLoadListener(OnLoadListener listener) {
        mOnLoadListener = listener;
    }

    /** Ends a load started by onLoading: the footer goes away. */
    public void onFooterLoadComplete() {
        mLoading = false;
        setFooterText("上拉加载更多");
        // -mHeaderHeight is the resting margin: the header sits just above the top and the footer
        // lies below the content.
        animateTopMargin(-mHeaderHeight);
    }

    private void setFooterText(String text) {
        mFooterText.setText(text);
    }

    /** the scrolling view between header and footer */
    private View getContentView() {
        // Returns the first child that is neither header nor footer, which with one XML child is
        // the scrolling view.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != mHeaderView && child != mFooterView) {
                return child;
            }
        }
        return null;
    }

    private boolean isContentAtTop() {
        // canScrollVertically(-1) being false means nothing is left above, so a pull down may
        // start.
        return !getContentView().canScrollVertically(-1);
    }

    private boolean isContentAtBottom() {
        return !getContentView().canScrollVertically(1);
    }

    private int getTopMargin() {
        return ((LayoutParams) mHeaderView.getLayoutParams()).topMargin;
    }

    private void setTopMargin(int margin) {
        LayoutParams params = (LayoutParams) mHeaderView.getLayoutParams();
        params.topMargin = margin;
        mHeaderView.setLayoutParams(params);
    }

    /**
     * Any running animation is cancelled first so that the newest target wins; a 200 ms animation
     * then steps the margin through setTopMargin on each frame.
     */
    private void animateTopMargin(int target) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        int from = getTopMargin();
        if (from == target) {
            return;
        }
        mAnimator = ValueAnimator.ofInt(from, target);
        mAnimator.setDuration(200);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setTopMargin((Integer) animation.getAnimatedValue());
            }
        });
        mAnimator.start();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // During a load nothing is intercepted, so the content keeps scrolling normally.
        if (mLoading) {
            return false;
        }
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDownY = mLastY = ev.getY();
            mPullState = PULL_NONE;
            break;
        case MotionEvent.ACTION_MOVE:
            // dy is measured from the down point, so a negative value means the finger has moved
            // up.
            float dy = ev.getY() - mDownY;
            if (Math.abs(dy) < mTouchSlop) {
                break;
            }
            if (dy < 0 && mEnableLoad && isContentAtBottom()) {
                mPullState = PULL_UP;
            } else if (dy > 0 && mEnableRefresh && isContentAtTop()) {
                mPullState = PULL_DOWN;
            }
            if (mPullState != PULL_NONE) {
                // Measuring from here rather than from mDownY drops the slop distance, so the pull
                // starts without a jump.
                mLastY = ev.getY();
                return true;
            }
            break;
        default:
            break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mLoading || mPullState == PULL_NONE) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_MOVE:
            // With a RESISTANCE of 0.5, a 7 px move gives a delta of 3 and mLastY advances by 6
            // px, so the leftover 1 px counts toward the next move.
            int delta = (int) ((ev.getY() - mLastY) * RESISTANCE);
            // Keep the unused fraction, so slow drags add up.
            mLastY += delta / RESISTANCE;
            int margin = getTopMargin() + delta;
            if (mPullState == PULL_UP) {
                // Up to the whole footer (and a little more) may come into view.
                margin = Math.min(-mHeaderHeight, Math.max(margin, -mHeaderHeight - mFooterHeight * 2));
                setFooterText(margin <= -mHeaderHeight - mFooterHeight ? "松开加载更多" : "上拉加载更多");
            } else {
                // A pull down lets the margin range from -mHeaderHeight to +mHeaderHeight, which
                // shows the header plus an equal gap above it; the release only springs back.
                margin = Math.max(-mHeaderHeight, Math.min(margin, mHeaderHeight));
            }
            setTopMargin(margin);
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // Only an ACTION_UP with the whole footer in view starts a load; ACTION_CANCEL always
            // springs back.
            if (mPullState == PULL_UP && ev.getActionMasked() == MotionEvent.ACTION_UP
                    && getTopMargin() <= -mHeaderHeight - mFooterHeight) {
                mLoading = true;
                setFooterText("正在加载...");
                // Parks the margin so that exactly the footer is in view while the listener loads.
                animateTopMargin(-mHeaderHeight - mFooterHeight);
                mPullState = PULL_NONE;
                mOnLoadListener.onLoading(this);
            } else {
                mPullState = PULL_NONE;
                animateTopMargin(-mHeaderHeight);
            }
            return true;
        default:
            // Other actions are consumed so that the rest of the gesture stays with this view.
            return true;
        }
    }
}
