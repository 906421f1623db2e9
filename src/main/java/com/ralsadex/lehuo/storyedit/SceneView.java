package com.ralsadex.lehuo.storyedit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.LinkedList;

/**
 * Pager of scene pages: shows one ScenePage at a time, swipes or steps between them, and hands
 * taps, drags and two-finger gestures to the current page. Every page is laid out as soon as the
 * view size is known, because the pages' values are read for all of them; only the current page
 * and its neighbours keep their bitmaps loaded.
 */
public class SceneView extends View {

    public interface OnChangedListener {
        /** The page shown is now at this index. */
        void onPageChanged(int position);

        /** The story was edited (pages added, removed, replaced or reordered, or an entity changed). */
        void onDataChanged(boolean isChanged);
    }

    /** How long to keep redrawing after a change that ends on another thread or in an animation. */
    private static final long REDRAW_AFTER_CHANGE = 2000;
    private static final long REDRAW_AFTER_TOUCH = 700;
    private static final int PAGE_ANIMATION_DURATION = 300;

    private LinkedList<ScenePage> mPages = new LinkedList<ScenePage>();
    private int mCurrent;
    private OnChangedListener mListener;

    /** Given to every page: redraws, then passes the change on to mListener. */
    private final OnChangedListener mPageListener = new OnChangedListener() {
        @Override
        public void onPageChanged(int position) {
            if (mListener != null) {
                mListener.onPageChanged(position);
            }
        }

        @Override
        public void onDataChanged(boolean isChanged) {
            redrawFor(REDRAW_AFTER_CHANGE);
            if (mListener != null) {
                mListener.onDataChanged(isChanged);
            }
        }
    };

    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleDetector;
    /** Set while two or more fingers are down; the gesture detector sits out until all are up. */
    private boolean mMultiTouch;
    /** Horizontal offset of the current page while swiping; the neighbour fills the gap. */
    private float mOffsetX;
    private boolean mSwiping;
    private float mFlingVelocityX;
    private ValueAnimator mPageAnimator;
    private volatile long mRedrawUntil;

    public SceneView(Context context) {
        super(context);
        init(context);
    }

    public SceneView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mGestureDetector = new GestureDetector(context, new GestureListener());
        mGestureDetector.setIsLongpressEnabled(false);
        mScaleDetector = new ScaleGestureDetector(new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                ScenePage page = getCurrentPage();
                if (page != null && page.isFocused()) {
                    page.onScaleAndRotate(detector);
                    invalidate();
                }
                return true;
            }
        });
    }

    public void setOnPageChangedListener(OnChangedListener listener) {
        mListener = listener;
    }

    /**
     * Shows these pages. The index shown is kept (within the new size), so a reordered list stays
     * at the same position. Replacing pages already shown counts as an edit.
     */
    public void setPageData(LinkedList<ScenePage> pages) {
        boolean hadPages = !mPages.isEmpty();
        for (ScenePage old : mPages) {
            if (!pages.contains(old)) {
                old.release();
            }
        }
        mPages = pages;
        for (ScenePage page : mPages) {
            attach(page);
        }
        mCurrent = clamp(mCurrent);
        stopSwipe();
        updateLoaded();
        invalidate();
        mPageListener.onPageChanged(mCurrent);
        if (hadPages) {
            mPageListener.onDataChanged(true);
        }
    }

    public LinkedList<ScenePage> getPages() {
        return mPages;
    }

    public ScenePage getPage(int index) {
        return mPages.get(index);
    }

    public int getPageSize() {
        return mPages.size();
    }

    public void showPreviousPage() {
        finishPageAnimation();
        if (mCurrent > 0) {
            animateTo(mCurrent - 1);
        }
    }

    public void showNextPage() {
        finishPageAnimation();
        if (mCurrent < mPages.size() - 1) {
            animateTo(mCurrent + 1);
        }
    }

    /** Jumps to the page at index, without animation. */
    public void setSelection(int index) {
        stopSwipe();
        mCurrent = clamp(index);
        updateLoaded();
        invalidate();
        mPageListener.onPageChanged(mCurrent);
    }

    /** Removes the page at index; the page after it (or the new last page) is shown. */
    public void removePage(int index) {
        stopSwipe();
        ScenePage removed = mPages.remove(index);
        removed.release();
        if (index < mCurrent) {
            mCurrent--;
        }
        mCurrent = clamp(mCurrent);
        updateLoaded();
        invalidate();
        mPageListener.onPageChanged(mCurrent);
        mPageListener.onDataChanged(true);
    }

    /** Inserts a page at index; show makes it the current page. */
    public void addPage(int index, ScenePage page, boolean show) {
        stopSwipe();
        mPages.add(index, page);
        attach(page);
        if (show) {
            mCurrent = index;
        } else if (index <= mCurrent && mPages.size() > 1) {
            mCurrent++;
        }
        mCurrent = clamp(mCurrent);
        updateLoaded();
        invalidate();
        mPageListener.onPageChanged(mCurrent);
        mPageListener.onDataChanged(true);
    }

    /** Puts page in place of the one at index, which is released. */
    public void replacePage(int index, ScenePage page) {
        ScenePage old = mPages.set(index, page);
        if (old != page) {
            old.release();
        }
        attach(page);
        updateLoaded();
        invalidate();
        mPageListener.onDataChanged(true);
    }

    private void attach(ScenePage page) {
        page.mChangedListener = mPageListener;
        if (getWidth() > 0 && getHeight() > 0) {
            page.layout(getWidth(), getHeight());
        }
    }

    private int clamp(int index) {
        if (mPages.isEmpty()) {
            return 0;
        }
        return Math.max(0, Math.min(index, mPages.size() - 1));
    }

    private ScenePage getCurrentPage() {
        if (mPages.isEmpty()) {
            return null;
        }
        return mPages.get(mCurrent);
    }

    /** Loads the current page and its neighbours, releases the rest. Needs the pages laid out. */
    private void updateLoaded() {
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        for (int i = 0; i < mPages.size(); i++) {
            ScenePage page = mPages.get(i);
            if (Math.abs(i - mCurrent) <= 1) {
                page.load();
            } else {
                page.release();
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            for (ScenePage page : mPages) {
                page.layout(w, h);
            }
            updateLoaded();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        ScenePage page = getCurrentPage();
        if (page == null || getWidth() <= 0) {
            return;
        }
        int width = getWidth();
        canvas.save();
        canvas.translate(mOffsetX, 0);
        page.draw(canvas);
        canvas.restore();
        if (mOffsetX > 0 && mCurrent > 0) {
            canvas.save();
            canvas.translate(mOffsetX - width, 0);
            mPages.get(mCurrent - 1).draw(canvas);
            canvas.restore();
        } else if (mOffsetX < 0 && mCurrent < mPages.size() - 1) {
            canvas.save();
            canvas.translate(mOffsetX + width, 0);
            mPages.get(mCurrent + 1).draw(canvas);
            canvas.restore();
        }
        // Selection wobbles and photos loading on other threads change what is drawn without a
        // call into this view, so redraw for a while after each change.
        if (SystemClock.uptimeMillis() < mRedrawUntil) {
            postInvalidateOnAnimation();
        }
    }

    private void redrawFor(long millis) {
        mRedrawUntil = Math.max(mRedrawUntil, SystemClock.uptimeMillis() + millis);
        postInvalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mPages.isEmpty()) {
            return false;
        }
        int action = event.getActionMasked();
        mScaleDetector.onTouchEvent(event);
        if (action == MotionEvent.ACTION_DOWN) {
            mMultiTouch = false;
        } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
            mMultiTouch = true;
        }
        if (!mMultiTouch) {
            mGestureDetector.onTouchEvent(event);
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (mSwiping) {
                settle();
            }
            mMultiTouch = false;
            redrawFor(REDRAW_AFTER_TOUCH);
        }
        invalidate();
        return true;
    }

    /** ScenePage moves events into page coordinates in place, so it gets copies. */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            mSwiping = false;
            mFlingVelocityX = 0;
            ScenePage page = getCurrentPage();
            if (page != null && page.isFocused() && !isAnimating()) {
                MotionEvent copy = MotionEvent.obtain(e);
                page.onDown(copy);
                copy.recycle();
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            ScenePage page = getCurrentPage();
            if (page == null || isAnimating()) {
                return true;
            }
            if (page.isFocused() && !mSwiping) {
                if (e1 == null) {
                    return true;
                }
                MotionEvent copy1 = MotionEvent.obtain(e1);
                MotionEvent copy2 = MotionEvent.obtain(e2);
                page.onScroll(copy1, copy2, distanceX, distanceY);
                copy1.recycle();
                copy2.recycle();
            } else {
                mSwiping = true;
                mOffsetX -= distanceX;
                // No page beyond the first or last: the drag only gives a third of its way.
                if ((mOffsetX > 0 && mCurrent == 0)
                        || (mOffsetX < 0 && mCurrent == mPages.size() - 1)) {
                    mOffsetX += distanceX * 2 / 3;
                }
                mOffsetX = Math.max(-getWidth(), Math.min(getWidth(), mOffsetX));
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            mFlingVelocityX = velocityX;
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            ScenePage page = getCurrentPage();
            if (page != null && !mSwiping && !isAnimating()) {
                MotionEvent copy = MotionEvent.obtain(e);
                page.onClick(copy);
                copy.recycle();
            }
            return true;
        }
    }

    /** A step still running finishes at once, so quick taps on the arrows move one page each. */
    private void finishPageAnimation() {
        if (isAnimating()) {
            mPageAnimator.end();
        }
    }

    private boolean isAnimating() {
        return mPageAnimator != null && mPageAnimator.isRunning();
    }

    /** After a swipe: go on to the neighbour when dragged a quarter of the way or flung, else back. */
    private void settle() {
        mSwiping = false;
        int width = getWidth();
        int target = mCurrent;
        float minFling = getResources().getDisplayMetrics().density * 400;
        if (mOffsetX < 0 && (mOffsetX < -width / 4f || mFlingVelocityX < -minFling)) {
            target = mCurrent + 1;
        } else if (mOffsetX > 0 && (mOffsetX > width / 4f || mFlingVelocityX > minFling)) {
            target = mCurrent - 1;
        }
        if (target < 0 || target >= mPages.size()) {
            target = mCurrent;
        }
        float end = target == mCurrent ? 0 : (target > mCurrent ? -width : width);
        runPageAnimation(mOffsetX, end, target);
    }

    private void animateTo(int target) {
        stopSwipe();
        int width = getWidth();
        if (width <= 0) {
            setSelection(target);
            return;
        }
        if (target != mCurrent) {
            // Make sure the page coming in has its bitmaps.
            mPages.get(target).load();
        }
        runPageAnimation(0, target > mCurrent ? -width : width, target);
    }

    private void runPageAnimation(float from, float to, final int target) {
        mPageAnimator = ValueAnimator.ofFloat(from, to);
        mPageAnimator.setDuration(PAGE_ANIMATION_DURATION);
        mPageAnimator.setInterpolator(new DecelerateInterpolator());
        mPageAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mOffsetX = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mPageAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean mCanceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCanceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (mCanceled) {
                    return;
                }
                mOffsetX = 0;
                if (target != mCurrent && target >= 0 && target < mPages.size()) {
                    mPages.get(mCurrent).clearSeleteStatus();
                    mCurrent = target;
                    updateLoaded();
                    mPageListener.onPageChanged(mCurrent);
                }
                invalidate();
            }
        });
        mPageAnimator.start();
    }

    private void stopSwipe() {
        if (mPageAnimator != null && mPageAnimator.isRunning()) {
            mPageAnimator.cancel();
        }
        mSwiping = false;
        mOffsetX = 0;
    }

    @Override
    protected void onDetachedFromWindow() {
        stopSwipe();
        super.onDetachedFromWindow();
    }
}
