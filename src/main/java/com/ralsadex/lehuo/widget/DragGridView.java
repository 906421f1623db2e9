/*
 * Detects a long press on a grid cell by posting a delayed runnable on ACTION_DOWN and cancelling
 * it on lift or on a move past the touch slop. When the runnable fires, startDrag snapshots the
 * cell into a bitmap, cancels the grid's own touch handling and tells the adapter to hide that
 * cell. From then on dispatchTouchEvent consumes every event: each move redraws the floating copy
 * in dispatchDraw and calls swapTo, which reorders the adapter whenever the finger enters another
 * cell. A self-reposting runnable scrolls near the edges, and stopDrag, on lift or cancel, unhides
 * the cell and frees the bitmap.
 */
package com.ralsadex.lehuo.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * A GridView whose items can be reordered: a long press lifts the item, a floating copy follows
 * the finger, and crossing another cell moves the item there. The grid scrolls when the finger
 * nears its top or bottom edge. The adapter must implement DragGridBaseAdapter.
 */
public class DragGridView extends GridView {

    /** Adapter side of the drag. */
    public interface DragGridBaseAdapter {
        /** Moves the item at oldPosition to newPosition, shifting the ones in between. */
        void reorderItems(int oldPosition, int newPosition);

        /** Draws the item at hidePosition invisible (-1: none). */
        void setHideItem(int hidePosition);
    }

    private static final float DRAG_SCALE = 1.1f;
    private static final int DRAG_ALPHA = 200;

    private DragGridBaseAdapter mDragAdapter;
    private final int mTouchSlop;
    private final int mScrollSpeed;
    private final Paint mDragPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private int mDownX;
    private int mDownY;
    private int mMoveX;
    private int mMoveY;
    /**
     * The cell under the down point, which startDrag lifts if the long press completes.
     */
    private int mPendingPosition = INVALID_POSITION;
    /**
     * Where the lifted item currently sits in the adapter; each swap updates it.
     */
    private int mDragPosition = INVALID_POSITION;
    private boolean mIsDragging;
    private Bitmap mDragBitmap;
    /** finger offset inside the lifted item */
    private int mOffsetX;
    private int mOffsetY;

    private final Runnable mLongPressRunnable = new Runnable() {
        @Override
        public void run() {
            startDrag();
        }
    };

    private final Runnable mScrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mIsDragging) {
                return;
            }
            // The top and bottom fifths of the grid are scroll zones. For example, on a 1000 px
            // tall grid a finger above y 200 scrolls up by mScrollSpeed per tick, and one below y
            // 800 scrolls down.
            int edge = getHeight() / 5;
            int dy = 0;
            if (mMoveY < edge) {
                dy = -mScrollSpeed;
            } else if (mMoveY > getHeight() - edge) {
                dy = mScrollSpeed;
            }
            if (dy != 0) {
                smoothScrollBy(dy, 16);
                // Items move under a stationary finger while the grid scrolls, so the cell under
                // it is checked again.
                swapTo(mMoveX, mMoveY);
            }
            // Reposts itself every 25 ms. stopDrag removes it, and the mIsDragging check above
            // ends the loop if a tick still runs after the drag.
            postDelayed(this, 25);
        }
    };

    public DragGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The scroll step per tick is 8 dp, converted to px.
        mScrollSpeed = (int) (8 * context.getResources().getDisplayMetrics().density);
        mDragPaint.setAlpha(DRAG_ALPHA);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // Any non-null adapter that does not implement DragGridBaseAdapter fails here with a
        // ClassCastException.
        mDragAdapter = (DragGridBaseAdapter) adapter;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Handling happens in dispatchTouchEvent, so this view sees every event before its
        // children and before the grid's own handling, and can withhold them from both.
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDownX = mMoveX = (int) ev.getX();
            mDownY = mMoveY = (int) ev.getY();
            // This is INVALID_POSITION when the press lands between cells or past the last item,
            // and then no long press is armed.
            mPendingPosition = pointToPosition(mDownX, mDownY);
            if (mPendingPosition != INVALID_POSITION) {
                postDelayed(mLongPressRunnable, ViewConfiguration.getLongPressTimeout());
            }
            break;
        case MotionEvent.ACTION_MOVE:
            mMoveX = (int) ev.getX();
            mMoveY = (int) ev.getY();
            if (mIsDragging) {
                invalidate();
                swapTo(mMoveX, mMoveY);
                return true;
            }
            // Moving past the slop before the timeout makes the gesture an ordinary scroll and
            // disarms the lift.
            if (Math.abs(mMoveX - mDownX) > mTouchSlop || Math.abs(mMoveY - mDownY) > mTouchSlop) {
                removeCallbacks(mLongPressRunnable);
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            removeCallbacks(mLongPressRunnable);
            if (mIsDragging) {
                stopDrag();
                return true;
            }
            break;
        default:
            break;
        }
        // While dragging, events never reach the GridView, so it neither scrolls nor clicks under
        // the finger.
        if (mIsDragging) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void startDrag() {
        // Children are indexed from the first visible position. If the pressed cell is no longer
        // on screen, no child is found and the drag does not start.
        int index = mPendingPosition - getFirstVisiblePosition();
        View child = getChildAt(index);
        if (child == null || child.getWidth() <= 0 || child.getHeight() <= 0) {
            return;
        }
        mDragBitmap = Bitmap.createBitmap(child.getWidth(), child.getHeight(),
                Bitmap.Config.ARGB_8888);
        child.draw(new Canvas(mDragBitmap));
        // The grab offset keeps the finger at the same spot on the floating copy as on the cell it
        // pressed.
        mOffsetX = mDownX - child.getLeft();
        mOffsetY = mDownY - child.getTop();
        mDragPosition = mPendingPosition;
        mIsDragging = true;
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

        // The grid's own press, click and scroll handling ends here.
        long now = SystemClock.uptimeMillis();
        MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, mMoveX,
                mMoveY, 0);
        // The cancel is sent through super so it skips this class's own handling, where
        // ACTION_CANCEL with mIsDragging set would end the drag that just began.
        super.dispatchTouchEvent(cancel);
        cancel.recycle();

        mDragAdapter.setHideItem(mDragPosition);
        post(mScrollRunnable);
        invalidate();
    }

    /** Moves the lifted item to the cell under (x, y), if that is another cell. */
    private void swapTo(int x, int y) {
        int position = pointToPosition(x, y);
        if (position == INVALID_POSITION || position == mDragPosition) {
            return;
        }
        // For example, lifting item 2 and entering cell 5 moves it to 5, and items 3 to 5 shift
        // back one; the item stays hidden at its new position.
        mDragAdapter.reorderItems(mDragPosition, position);
        // setHideItem also refreshes the grid with the new order.
        mDragAdapter.setHideItem(position);
        mDragPosition = position;
    }

    private void stopDrag() {
        mIsDragging = false;
        removeCallbacks(mScrollRunnable);
        // -1 makes every cell visible again.
        mDragAdapter.setHideItem(-1);
        mDragPosition = INVALID_POSITION;
        if (mDragBitmap != null) {
            mDragBitmap.recycle();
            mDragBitmap = null;
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mIsDragging && mDragBitmap != null) {
            // The lifted copy, a little larger and translucent, under the finger.
            int saveCount = canvas.save();
            // The copy's top-left is the finger minus the grab offset. Scaling about the grab
            // point keeps that point under the finger while the copy grows by 10 percent.
            float left = mMoveX - mOffsetX;
            float top = mMoveY - mOffsetY;
            canvas.translate(left, top);
            canvas.scale(DRAG_SCALE, DRAG_SCALE, mOffsetX, mOffsetY);
            // mDragPaint draws the copy at alpha 200 of 255, so it is slightly translucent.
            canvas.drawBitmap(mDragBitmap, 0, 0, mDragPaint);
            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Both the pending long press and the self-reposting scroll loop are removed, so neither
        // runs once the view leaves the window.
        removeCallbacks(mLongPressRunnable);
        removeCallbacks(mScrollRunnable);
    }
}
