/*
 * Sorts children into rows by adding their widths, margins included, against the inner width, and
 * records each row with its tallest height. Layout then walks those recorded rows, placing each
 * child after the one before it and each row below the last. onLayout reads mLines and
 * mLineHeights exactly as the latest onMeasure left them, so a measure pass must run first. The
 * LayoutParams overrides give every child margins, which both passes read.
 */
package com.ralsadex.lehuo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays its children out left to right and starts a new line when the next child does not fit.
 * Children are placed at the top of their line; their margins give the spacing.
 */
public class FlowLayout extends ViewGroup {

    /** children of each measured line, and the height of each line */
    private final List<List<View>> mLines = new ArrayList<List<View>>();
    /**
     * Runs parallel to mLines: entry i is the height of line i, including the tallest child's
     * vertical margins. Both lists are rebuilt from empty on each measure.
     */
    private final List<Integer> mLineHeights = new ArrayList<Integer>();

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // With no width constraint every visible child fits on one line. Otherwise the limit is
        // the width less the horizontal padding, e.g. 300 with 10 padding on each side gives 280.
        int lineLimit = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : widthSize - getPaddingLeft() - getPaddingRight();

        mLines.clear();
        mLineHeights.clear();

        List<View> line = new ArrayList<View>();
        int lineWidth = 0;
        int lineHeight = 0;
        int maxWidth = 0;
        int totalHeight = 0;
        int childState = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // Each child is measured against the whole width spec with nothing marked as used, so
            // a child can be as wide as the parent's inner width.
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // Gathers the children's too-small flags so they can be reported along with this
            // view's own size.
            childState = combineMeasuredStates(childState, child.getMeasuredState());

            // A full line is closed before the child is added. The non-empty test puts a child
            // wider than the limit alone on a line instead of leaving an empty line. With limit
            // 100 and widths 40, 40, 30, the third brings the total to 110, so it starts the
            // second line.
            if (!line.isEmpty() && lineWidth + childWidth > lineLimit) {
                addLine(line, lineHeight);
                maxWidth = Math.max(maxWidth, lineWidth);
                totalHeight += lineHeight;
                line = new ArrayList<View>();
                lineWidth = 0;
                lineHeight = 0;
            }
            line.add(child);
            lineWidth += childWidth;
            lineHeight = Math.max(lineHeight, childHeight);
        }
        // The last line is never closed inside the loop, so it is added here. With no visible
        // children nothing is added, and the size comes from padding and the minimums alone.
        if (!line.isEmpty()) {
            addLine(line, lineHeight);
            maxWidth = Math.max(maxWidth, lineWidth);
            totalHeight += lineHeight;
        }

        int width = maxWidth + getPaddingLeft() + getPaddingRight();
        int height = totalHeight + getPaddingTop() + getPaddingBottom();
        width = Math.max(width, getSuggestedMinimumWidth());
        height = Math.max(height, getSuggestedMinimumHeight());
        // The height state is shifted into the height bits, as resolveSizeAndState expects for the
        // second dimension.
        setMeasuredDimension(resolveSizeAndState(width, widthMeasureSpec, childState),
                resolveSizeAndState(height, heightMeasureSpec,
                        childState << MEASURED_HEIGHT_STATE_SHIFT));
    }

    private void addLine(List<View> line, int height) {
        mLines.add(line);
        mLineHeights.add(height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Lines stack downward from the top padding. Within a line, x advances by each child's
        // measured width plus both margins, the same sum used while measuring.
        int top = getPaddingTop();
        for (int i = 0; i < mLines.size(); i++) {
            int left = getPaddingLeft();
            for (View child : mLines.get(i)) {
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                int childLeft = left + lp.leftMargin;
                int childTop = top + lp.topMargin;
                child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(),
                        childTop + child.getMeasuredHeight());
                left += child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            }
            top += mLineHeights.get(i);
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Other params are rejected so they are converted through generateLayoutParams, which
        // keeps the casts in onMeasure and onLayout valid.
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Margins set on the source params are kept; plain params get zero margins.
        if (p instanceof MarginLayoutParams) {
            return new LayoutParams((MarginLayoutParams) p);
        }
        return new LayoutParams(p);
    }

    /** Margin layout params of the children. */
    public static class LayoutParams extends ViewGroup.MarginLayoutParams {

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
        }
    }
}
