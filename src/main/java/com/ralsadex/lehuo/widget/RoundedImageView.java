/*
 * Rounds any of the four corners of an image view by erasing them after normal drawing. Radii come
 * from layout attributes as pixel dimensions, or from setCornerRadiiDP as dp values, and are read
 * at draw time. draw renders the view into an offscreen layer. Each corner helper then fills the
 * sliver between the square corner and its quarter circle with a DST_OUT paint, which removes
 * those pixels before the layer is composited back.
 */
package com.ralsadex.lehuo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ralsadex.lehuo.R;

public class RoundedImageView extends ImageView {

    /**
     * Corner radii in pixels; a radius of 0 leaves that corner square because its path encloses no
     * area.
     */
    private float mLeftTopCornerRadius = 0;
    private float mRightTopCornerRadius = 0;
    private float mLeftBottomCornerRadius = 0;
    private float mRightBottomCornerRadius = 0;
    /**
     * Shared erasing paint: under DST_OUT only its alpha counts, so full opacity clears covered
     * pixels completely, while anti-aliasing softens the arc edge.
     */
    private Paint paint;

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView,
                defStyle, 0);

        // styleable indices: 1 left top, 2 right top, 3 left bottom, 4 right bottom
        mLeftTopCornerRadius = a.getDimensionPixelSize(1, 0);
        mRightTopCornerRadius = a.getDimensionPixelSize(2, 0);
        mLeftBottomCornerRadius = a.getDimensionPixelSize(3, 0);
        mRightBottomCornerRadius = a.getDimensionPixelSize(4, 0);

        // Absent attributes read as 0, and negative layout radii are rejected during inflation.
        if (mLeftTopCornerRadius < 0 || mRightTopCornerRadius < 0 || mLeftBottomCornerRadius < 0
                || mRightBottomCornerRadius < 0) {
            throw new IllegalArgumentException("radius values cannot be negative.");
        }

        // paints the corners out of the layer
        paint = new Paint();
        paint.setColor(0xFFFFFFFF);
        paint.setAntiAlias(true);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Reads no attributes, so every radius stays 0 until setCornerRadiiDP is called.
     */
    public RoundedImageView(Context context) {
        super(context);
        paint = new Paint();
        paint.setColor(0xFFFFFFFF);
        paint.setAntiAlias(true);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    }

    /**
     * @param leftTop 左上圆角半径
     * @param rightTop 右上圆角半径
     * @param leftBottom 左下圆角半径
     * @param rightBottom 右下圆角半径
     */
    public void setCornerRadiiDP(float leftTop, float rightTop, float leftBottom,
            float rightBottom) {
        // Converts dp to pixels with the display density, e.g. 8dp at density 2.0 gives 16px;
        // invalidate then schedules a redraw with the new radii.
        float density = getResources().getDisplayMetrics().density;
        this.mLeftTopCornerRadius = leftTop * density;
        this.mRightTopCornerRadius = rightTop * density;
        this.mLeftBottomCornerRadius = leftBottom * density;
        this.mRightBottomCornerRadius = rightBottom * density;

        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        // The offscreen layer keeps DST_OUT from clearing anything beneath this view;
        // restoreToCount composites the layer back.
        int sc = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.MATRIX_SAVE_FLAG
                | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
                | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
        // Content is drawn first because the erasing corners can only remove pixels already in the
        // layer.
        super.draw(canvas);
        drawLiftUp(canvas);
        drawRightUp(canvas);
        drawLiftDown(canvas);
        drawRightDown(canvas);
        canvas.restoreToCount(sc);
    }

    /**
     * Runs from (0,r) to (0,0) to (r,0), then arcs counterclockwise back to (0,r); with r = 10 the
     * erased region is the 10 by 10 square minus its quarter disk.
     */
    private void drawLiftUp(Canvas canvas) {
        Path path = new Path();
        path.moveTo(0, mLeftTopCornerRadius);
        path.lineTo(0, 0);
        path.lineTo(mLeftTopCornerRadius, 0);
        path.arcTo(new RectF(0, 0, mLeftTopCornerRadius * 2, mLeftTopCornerRadius * 2), -90, -90);
        path.close();
        canvas.drawPath(path, paint);
    }

    /**
     * Mirrors the top-left shape to the bottom edge: the 90 to 180 degree arc joins (r,height)
     * back to (0,height-r).
     */
    private void drawLiftDown(Canvas canvas) {
        Path path = new Path();
        path.moveTo(0, getHeight() - mLeftBottomCornerRadius);
        path.lineTo(0, getHeight());
        path.lineTo(mLeftBottomCornerRadius, getHeight());
        path.arcTo(new RectF(0, getHeight() - mLeftBottomCornerRadius * 2, 0
                + mLeftBottomCornerRadius * 2, getHeight()), 90, 90);
        path.close();
        canvas.drawPath(path, paint);
    }

    private void drawRightDown(Canvas canvas) {
        Path path = new Path();
        path.moveTo(getWidth() - mRightBottomCornerRadius, getHeight());
        path.lineTo(getWidth(), getHeight());
        path.lineTo(getWidth(), getHeight() - mRightBottomCornerRadius);
        path.arcTo(new RectF(getWidth() - mRightBottomCornerRadius * 2, getHeight()
                - mRightBottomCornerRadius * 2, getWidth(), getHeight()), 0, 90);
        path.close();
        canvas.drawPath(path, paint);
    }

    /**
     * The arc starts at -90 degrees, point (width-r,0), and sweeps clockwise to 0 degrees, point
     * (width,r).
     */
    private void drawRightUp(Canvas canvas) {
        Path path = new Path();
        path.moveTo(getWidth(), mRightTopCornerRadius);
        path.lineTo(getWidth(), 0);
        path.lineTo(getWidth() - mRightTopCornerRadius, 0);
        path.arcTo(new RectF(getWidth() - mRightTopCornerRadius * 2, 0, getWidth(), 0
                + mRightTopCornerRadius * 2), -90, 90);
        path.close();
        canvas.drawPath(path, paint);
    }

}
