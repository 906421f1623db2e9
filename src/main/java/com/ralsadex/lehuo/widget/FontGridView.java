/*
 * A GridView that measures to the full height of its rows instead of fitting the height its parent
 * offers, and records that measuring has happened.
 */
package com.ralsadex.lehuo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class FontGridView extends GridView {

	public boolean isMesure;

	public FontGridView(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public FontGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public FontGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FontGridView(Context context) {
		super(context);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		isMesure = true;
		// An AT_MOST spec with this very large size lets GridView add up all its rows, so the grid
		// is as tall as its content rather than being limited to the height the parent passed in.
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
				MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
