package com.ralsadex.lehuo.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A list that lays its adapter's views out in one row and scrolls horizontally, with drag, fling
 * and item clicks. Only the views on screen are attached; views scrolled off are kept
 * for reuse (per view type). getChildAt(0) is the leftmost view on screen.
 * <p>
 * Item views are as wide as their layout_width (wrap_content if none) and as high as the list
 * unless their layout_height is a fixed size. The list itself has a fixed height.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    /** adapter position of the leftmost attached view */
    private int mFirstPosition;
    /** left edge of the leftmost attached view, relative to the content start */
    private int mFirstLeft;
    /** current and target scroll offsets in pixels */
    private int mCurrentX;
    private int mNextX;
    /** the largest scroll offset; unknown (MAX_VALUE) until the last item has been laid out */
    private int mMaxX = Integer.MAX_VALUE;
    private boolean mDataChanged;

    private final Scroller mScroller;
    private final GestureDetector mGesture;
    private final List<LinkedList<View>> mRecycler = new ArrayList<LinkedList<View>>();
    /** view type each view was obtained for */
    private final Map<View, Integer> mViewTypes = new WeakHashMap<View, Integer>();
    private boolean mChildrenCancelled;

    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataChanged = true;
            invalidate();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            reset();
            invalidate();
            requestLayout();
        }
    };

    private final Runnable mRequestLayout = new Runnable() {
        @Override
        public void run() {
            requestLayout();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mGesture = new GestureDetector(context, mOnGesture);
        setWillNotDraw(false);
    }

    private void reset() {
        mFirstPosition = 0;
        mFirstLeft = 0;
        mCurrentX = 0;
        mNextX = 0;
        mMaxX = Integer.MAX_VALUE;
        mScroller.forceFinished(true);
        removeAllViewsInLayout();
        mRecycler.clear();
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
        }
        reset();
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        // The list keeps no selection.
        return null;
    }

    /**
     * Scrolls so that the item at position starts at the left edge (as far as the list can
     * scroll).
     */
    @Override
    public void setSelection(int position) {
        int index = position - mFirstPosition;
        if (index >= 0 && index < getChildCount()) {
            scrollTo(mCurrentX + getChildAt(index).getLeft() - getPaddingLeft());
        } else if (getChildCount() > 0) {
            scrollTo(position * getChildAt(0).getWidth());
        }
    }

    /**
     * Smoothly scrolls the row to the offset x in pixels from its start. Offsets below 0 or past
     * the end are held at the nearest end.
     */
    public void scrollTo(int x) {
        mScroller.forceFinished(true);
        int target = Math.max(0, Math.min(x, mMaxX));
        mScroller.startScroll(mNextX, 0, target - mNextX, 0);
        requestLayout();
    }

    @Override
    public int getFirstVisiblePosition() {
        return mFirstPosition;
    }

    @Override
    public int getLastVisiblePosition() {
        return mFirstPosition + getChildCount() - 1;
    }

    @Override
    public int getPositionForView(View view) {
        View child = view;
        while (child != null && child.getParent() != this) {
            if (!(child.getParent() instanceof View)) {
                return INVALID_POSITION;
            }
            child = (View) child.getParent();
        }
        if (child == null) {
            return INVALID_POSITION;
        }
        int index = indexOfChild(child);
        return index < 0 ? INVALID_POSITION : mFirstPosition + index;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    }

    private void measureItem(View child, int availableHeight) {
        LayoutParams lp = child.getLayoutParams();
        int widthSpec = lp.width > 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightSpec;
        if (lp.height > 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
        } else if (lp.height == LayoutParams.MATCH_PARENT) {
            heightSpec = MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.EXACTLY);
        } else {
            heightSpec = MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.AT_MOST);
        }
        child.measure(widthSpec, heightSpec);
    }

    private View obtainView(int position) {
        int type = mAdapter.getItemViewType(position);
        View convertView = null;
        if (type >= 0 && type < mRecycler.size()) {
            convertView = mRecycler.get(type).poll();
        }
        View view = mAdapter.getView(position, convertView, this);
        mViewTypes.put(view, type);
        return view;
    }

    private void recycle(int position, View view) {
        Integer known = mViewTypes.get(view);
        int type = known != null ? known : mAdapter.getItemViewType(position);
        if (type < 0) {
            return;
        }
        while (mRecycler.size() <= type) {
            mRecycler.add(new LinkedList<View>());
        }
        mRecycler.get(type).offer(view);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mAdapter == null) {
            return;
        }
        if (mDataChanged) {
            // Rebuild every view from the new data, keeping the scroll offset where possible.
            int oldX = mCurrentX;
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                recycle(mFirstPosition + i < mAdapter.getCount() ? mFirstPosition + i : 0,
                        getChildAt(i));
            }
            removeAllViewsInLayout();
            mFirstPosition = 0;
            mFirstLeft = 0;
            mCurrentX = 0;
            mNextX = mScroller.isFinished() ? oldX : mNextX;
            mMaxX = Integer.MAX_VALUE;
            mDataChanged = false;
        }
        if (mAdapter.getCount() == 0) {
            removeAllViewsInLayout();
            return;
        }

        if (mScroller.computeScrollOffset()) {
            mNextX = mScroller.getCurrX();
        }
        if (mNextX <= 0) {
            mNextX = 0;
            mScroller.forceFinished(true);
        }

        fillAndPosition();

        // The end may have just come into view, which fixes mMaxX.
        if (mNextX > mMaxX) {
            mNextX = mMaxX;
            mScroller.forceFinished(true);
            fillAndPosition();
        }

        if (!mScroller.isFinished()) {
            post(mRequestLayout);
        }
    }

    /** Lays the row out for scroll offset mNextX. */
    private void fillAndPosition() {
        int innerLeft = getPaddingLeft();
        int innerWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        int count = mAdapter.getCount();

        // Item p starts at contentLeft(p); on screen it is at innerLeft + contentLeft - mNextX.
        // mFirstLeft is contentLeft(mFirstPosition).
        if (mFirstPosition >= count) {
            removeAllViewsInLayout();
            mFirstPosition = 0;
            mFirstLeft = 0;
        }

        // After a long jump the attached views may lie on either side of the screen: trim the
        // left, fill the left, trim the right, fill the right, and trim the left once more.
        dropLeft();
        fillLeft(availableHeight);
        dropRight(innerWidth);
        fillRight(innerWidth, availableHeight, count);
        dropLeft();

        // Position the attached views, centred vertically.
        int childLeft = innerLeft + mFirstLeft - mNextX;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            int childTop = getPaddingTop() + Math.max(0, (availableHeight - height) / 2);
            child.layout(childLeft, childTop, childLeft + width, childTop + height);
            childLeft += width;
        }
        mCurrentX = mNextX;
    }

    /** Drops views that end before the left edge (one view always stays). */
    private void dropLeft() {
        while (getChildCount() > 1) {
            View first = getChildAt(0);
            if (mFirstLeft + first.getMeasuredWidth() - mNextX > 0) {
                break;
            }
            mFirstLeft += first.getMeasuredWidth();
            recycle(mFirstPosition, first);
            removeViewInLayout(first);
            mFirstPosition++;
        }
    }

    /** Adds views on the left while there is a gap. */
    private void fillLeft(int availableHeight) {
        while (mFirstPosition > 0 && mFirstLeft - mNextX > 0) {
            View child = obtainView(mFirstPosition - 1);
            addAndMeasure(child, 0, availableHeight);
            mFirstPosition--;
            mFirstLeft -= child.getMeasuredWidth();
        }
        if (mFirstPosition == 0) {
            mFirstLeft = 0;
        }
    }

    /** Drops views that start past the right edge (the first view always stays). */
    private void dropRight(int innerWidth) {
        int x = mFirstLeft;
        int index = 0;
        while (index < getChildCount()) {
            View child = getChildAt(index);
            if (index > 0 && x - mNextX >= innerWidth) {
                recycle(mFirstPosition + index, child);
                removeViewInLayout(child);
                continue;
            }
            x += child.getMeasuredWidth();
            index++;
        }
    }

    /** Adds views on the right while there is a gap; fixes mMaxX once the last item is in. */
    private void fillRight(int innerWidth, int availableHeight, int count) {
        int x = mFirstLeft;
        for (int i = 0; i < getChildCount(); i++) {
            x += getChildAt(i).getMeasuredWidth();
        }
        int position = mFirstPosition + getChildCount();
        while (position < count && x - mNextX < innerWidth) {
            View child = obtainView(position);
            addAndMeasure(child, -1, availableHeight);
            x += child.getMeasuredWidth();
            position++;
        }
        if (position >= count) {
            // The last item is attached, so the content width x is known.
            mMaxX = Math.max(0, x - innerWidth);
        }
    }

    private void addAndMeasure(View child, int index, int availableHeight) {
        LayoutParams lp = child.getLayoutParams();
        if (lp == null) {
            lp = generateDefaultLayoutParams();
        }
        addViewInLayout(child, index, lp, true);
        measureItem(child, availableHeight);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Children see the touch too (their own buttons and pressed states); the gesture detector
        // handles scrolling and item clicks for the list.
        boolean handled = false;
        if (!mChildrenCancelled) {
            handled = super.dispatchTouchEvent(ev);
        }
        handled |= mGesture.onTouchEvent(ev);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mChildrenCancelled = false;
        }
        return handled;
    }

    private void cancelChildrenTouch(MotionEvent ev) {
        if (mChildrenCancelled) {
            return;
        }
        mChildrenCancelled = true;
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
    }

    private final GestureDetector.OnGestureListener mOnGesture =
            new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            mScroller.forceFinished(true);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (Math.abs(distanceX) < Math.abs(distanceY) && !mChildrenCancelled) {
                return false;
            }
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            cancelChildrenTouch(e2);
            mNextX += (int) distanceX;
            if (mNextX > mMaxX) {
                mNextX = mMaxX;
            }
            requestLayout();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            mScroller.fling(mNextX, 0, (int) -velocityX, 0, 0,
                    mMaxX == Integer.MAX_VALUE ? Integer.MAX_VALUE / 2 : mMaxX, 0, 0);
            requestLayout();
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            int index = childIndexAt(e);
            if (index >= 0) {
                int position = mFirstPosition + index;
                performItemClick(getChildAt(index), position, mAdapter.getItemId(position));
                return true;
            }
            return false;
        }
    };

    private int childIndexAt(MotionEvent e) {
        int x = (int) e.getX();
        int y = (int) e.getY();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop()
                    && y < child.getBottom()) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(mRequestLayout);
    }
}
