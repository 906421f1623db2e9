package com.ralsadex.lehuo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * A side menu that slides in from the left. It holds exactly two children: the first is the menu,
 * the second the content. The menu is as wide as the view less 80dp; the content fills the view.
 * <p>
 * Closed, only a drag starting at the left edge opens the menu. Open, the content can be dragged
 * back, and a tap on the visible strip of content closes the menu.
 */
public class SliderMenu extends ViewGroup {

    private static final int DURATION = 250;

    private final Scroller mScroller;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private final int mEdgeSize;
    private final int mContentVisibleWidth;

    private int mMenuWidth;
    private boolean mIsOpened;

    private VelocityTracker mVelocityTracker;
    private float mDownX;
    private float mDownY;
    private float mLastX;
    private boolean mIsDragging;
    /** the touch began where it may drag the menu (left edge when closed, anywhere when open) */
    private boolean mDragAllowed;

    public SliderMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 4;
        float density = context.getResources().getDisplayMetrics().density;
        mEdgeSize = (int) (30 * density);
        mContentVisibleWidth = (int) (80 * density);
    }

    /** Opens the menu when closed, closes it when open. */
    public void toggle() {
        if (mIsOpened) {
            closeMenu();
        } else {
            openMenu();
        }
    }

    public void openMenu() {
        mIsOpened = true;
        smoothScrollTo(0);
    }

    public void closeMenu() {
        mIsOpened = false;
        smoothScrollTo(mMenuWidth);
    }

    /** Whether the menu is open or opening. */
    public boolean isOpened() {
        return mIsOpened;
    }

    private View getMenu() {
        return getChildAt(0);
    }

    private View getContent() {
        return getChildAt(1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        mMenuWidth = Math.max(0, width - mContentVisibleWidth);
        getMenu().measure(MeasureSpec.makeMeasureSpec(mMenuWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        getContent().measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int height = b - t;
        getMenu().layout(0, 0, mMenuWidth, height);
        getContent().layout(mMenuWidth, 0, mMenuWidth + (r - l), height);
        // The menu lies left of the content; scrolled by mMenuWidth only the content shows.
        if (mScroller.isFinished() && !mIsDragging) {
            scrollTo(mIsOpened ? 0 : mMenuWidth, 0);
        }
    }

    private void smoothScrollTo(int x) {
        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
        }
        int dx = x - getScrollX();
        if (dx == 0) {
            return;
        }
        int duration = mMenuWidth > 0 ? Math.max(100, DURATION * Math.abs(dx) / mMenuWidth)
                : DURATION;
        mScroller.startScroll(getScrollX(), 0, dx, 0, duration);
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), 0);
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDownX = mLastX = ev.getX();
            mDownY = ev.getY();
            mIsDragging = false;
            mDragAllowed = mIsOpened || mDownX < mEdgeSize;
            // Open, a touch on the uncovered content is ours: it closes the menu.
            if (mIsOpened && isOnContent(ev.getX())) {
                return true;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (mDragAllowed) {
                float dx = ev.getX() - mDownX;
                float dy = ev.getY() - mDownY;
                if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
                    startDrag(ev);
                    return true;
                }
            }
            break;
        default:
            break;
        }
        return false;
    }

    private boolean isOnContent(float x) {
        // x is in view coordinates; the content's left edge is at mMenuWidth - scrollX.
        return x >= mMenuWidth - getScrollX();
    }

    private void startDrag(MotionEvent ev) {
        mIsDragging = true;
        mLastX = ev.getX();
        mScroller.abortAnimation();
        getParent().requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDownX = mLastX = ev.getX();
            mDownY = ev.getY();
            mDragAllowed = mIsOpened || mDownX < mEdgeSize;
            return mDragAllowed;
        case MotionEvent.ACTION_MOVE:
            if (!mIsDragging) {
                float dx = ev.getX() - mDownX;
                if (mDragAllowed && Math.abs(dx) > mTouchSlop) {
                    startDrag(ev);
                }
            }
            if (mIsDragging) {
                int x = (int) (getScrollX() - (ev.getX() - mLastX));
                x = Math.max(0, Math.min(mMenuWidth, x));
                scrollTo(x, 0);
                mLastX = ev.getX();
            }
            break;
        case MotionEvent.ACTION_UP:
            if (mIsDragging) {
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocity = mVelocityTracker.getXVelocity();
                if (velocity > mMinFlingVelocity) {
                    openMenu();
                } else if (velocity < -mMinFlingVelocity) {
                    closeMenu();
                } else if (getScrollX() < mMenuWidth / 2) {
                    openMenu();
                } else {
                    closeMenu();
                }
            } else if (mIsOpened && isOnContent(ev.getX())) {
                closeMenu();
            }
            endDrag();
            break;
        case MotionEvent.ACTION_CANCEL:
            if (mIsDragging) {
                if (mIsOpened) {
                    openMenu();
                } else {
                    closeMenu();
                }
            }
            endDrag();
            break;
        default:
            break;
        }
        return true;
    }

    private void endDrag() {
        mIsDragging = false;
        mDragAllowed = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }
}
