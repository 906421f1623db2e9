package com.ralsadex.lehuo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.ralsadex.lehuo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays its children out left to right and starts a new line when the next child does not fit.
 * <p>
 * Attributes (R.styleable.FlowLayout): android:gravity places each line horizontally
 * (left/center_horizontal/right) and the whole block vertically; maxNum is the largest number of
 * lines shown (children that would need a further line are not shown). Children may set
 * android:layout_gravity (top/center_vertical/bottom) for their place inside a line, and margins
 * for spacing.
 */
public class FlowLayout extends ViewGroup {

    private int mGravity = Gravity.LEFT | Gravity.TOP;
    private int mMaxLines = Integer.MAX_VALUE;

    /** children of each measured line, and the width and height of each line */
    private final List<List<View>> mLines = new ArrayList<List<View>>();
    private final List<Integer> mLineWidths = new ArrayList<Integer>();
    private final List<Integer> mLineHeights = new ArrayList<Integer>();

    public FlowLayout(Context context) {
        this(context, null);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout, defStyle, 0);
        int gravity = a.getInt(R.styleable.FlowLayout_android_gravity, -1);
        if (gravity > 0) {
            mGravity = gravity;
        }
        int maxNum = a.getInt(R.styleable.FlowLayout_maxNum, 0);
        if (maxNum > 0) {
            mMaxLines = maxNum;
        }
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int lineLimit = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : widthSize - getPaddingLeft() - getPaddingRight();

        mLines.clear();
        mLineWidths.clear();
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
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            childState = combineMeasuredStates(childState, child.getMeasuredState());

            if (!line.isEmpty() && lineWidth + childWidth > lineLimit) {
                addLine(line, lineWidth, lineHeight);
                maxWidth = Math.max(maxWidth, lineWidth);
                totalHeight += lineHeight;
                line = new ArrayList<View>();
                lineWidth = 0;
                lineHeight = 0;
                if (mLines.size() >= mMaxLines) {
                    break;
                }
            }
            line.add(child);
            lineWidth += childWidth;
            lineHeight = Math.max(lineHeight, childHeight);
        }
        if (!line.isEmpty() && mLines.size() < mMaxLines) {
            addLine(line, lineWidth, lineHeight);
            maxWidth = Math.max(maxWidth, lineWidth);
            totalHeight += lineHeight;
        }

        int width = maxWidth + getPaddingLeft() + getPaddingRight();
        int height = totalHeight + getPaddingTop() + getPaddingBottom();
        width = Math.max(width, getSuggestedMinimumWidth());
        height = Math.max(height, getSuggestedMinimumHeight());
        setMeasuredDimension(resolveSizeAndState(width, widthMeasureSpec, childState),
                resolveSizeAndState(height, heightMeasureSpec,
                        childState << MEASURED_HEIGHT_STATE_SHIFT));
    }

    private void addLine(List<View> line, int width, int height) {
        mLines.add(line);
        mLineWidths.add(width);
        mLineHeights.add(height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children left out by maxNum get no room.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(0, 0, 0, 0);
        }

        int innerWidth = r - l - getPaddingLeft() - getPaddingRight();
        int innerHeight = b - t - getPaddingTop() - getPaddingBottom();
        int gravity = Gravity.getAbsoluteGravity(mGravity, getLayoutDirection());
        int horizontal = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        int vertical = gravity & Gravity.VERTICAL_GRAVITY_MASK;

        int blockHeight = 0;
        for (int h : mLineHeights) {
            blockHeight += h;
        }
        int top = getPaddingTop();
        if (vertical == Gravity.CENTER_VERTICAL) {
            top += (innerHeight - blockHeight) / 2;
        } else if (vertical == Gravity.BOTTOM) {
            top += innerHeight - blockHeight;
        }

        for (int i = 0; i < mLines.size(); i++) {
            List<View> line = mLines.get(i);
            int lineWidth = mLineWidths.get(i);
            int lineHeight = mLineHeights.get(i);
            int left = getPaddingLeft();
            if (horizontal == Gravity.CENTER_HORIZONTAL) {
                left += (innerWidth - lineWidth) / 2;
            } else if (horizontal == Gravity.RIGHT) {
                left += innerWidth - lineWidth;
            }
            for (View child : line) {
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();
                int childGravity = lp.gravity >= 0 ? lp.gravity : mGravity;
                int space = lineHeight - childHeight - lp.topMargin - lp.bottomMargin;
                int childTop = top + lp.topMargin;
                switch (childGravity & Gravity.VERTICAL_GRAVITY_MASK) {
                case Gravity.CENTER_VERTICAL:
                    childTop += space / 2;
                    break;
                case Gravity.BOTTOM:
                    childTop += space;
                    break;
                default:
                    break;
                }
                int childLeft = left + lp.leftMargin;
                child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
                left += childWidth + lp.leftMargin + lp.rightMargin;
            }
            top += lineHeight;
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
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
        if (p instanceof MarginLayoutParams) {
            return new LayoutParams((MarginLayoutParams) p);
        }
        return new LayoutParams(p);
    }

    /**
     * Margins plus android:layout_gravity, the child's vertical place within its line.
     */
    public static class LayoutParams extends ViewGroup.MarginLayoutParams {

        public int gravity = -1;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.FlowLayout_Layout);
            gravity = a.getInt(R.styleable.FlowLayout_Layout_android_layout_gravity, -1);
            a.recycle();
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
