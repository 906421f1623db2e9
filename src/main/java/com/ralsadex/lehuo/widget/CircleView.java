package com.ralsadex.lehuo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A filled circle in one colour, used as a colour swatch. A thin grey ring is drawn around it so
 * that light colours such as white stay visible on a light background.
 */
public class CircleView extends View {

	private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mFillPaint.setStyle(Paint.Style.FILL);
		mFillPaint.setColor(Color.WHITE);
		mRingPaint.setStyle(Paint.Style.STROKE);
		mRingPaint.setColor(Color.parseColor("#D0D0D0"));
		mRingPaint.setStrokeWidth(Math.max(1,
				context.getResources().getDisplayMetrics().density));
	}

	/**
	 * @param color a colour string as Color.parseColor reads it, e.g. "#FF121C"
	 */
	public void setColor(String color) {
		mFillPaint.setColor(Color.parseColor(color));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		if (w <= 0 || h <= 0) {
			return;
		}
		float cx = getPaddingLeft() + w / 2f;
		float cy = getPaddingTop() + h / 2f;
		float ring = mRingPaint.getStrokeWidth();
		float radius = Math.min(w, h) / 2f - ring / 2f;
		canvas.drawCircle(cx, cy, radius, mFillPaint);
		canvas.drawCircle(cx, cy, radius, mRingPaint);
	}
}
