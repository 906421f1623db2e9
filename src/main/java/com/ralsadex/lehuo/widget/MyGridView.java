package com.ralsadex.lehuo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that takes the full height of all its rows, for use inside a scrolling parent.
 * isMesure is true only while the grid is being measured, so adapters can skip loading images for
 * the throw-away views built during measuring.
 */
public class MyGridView extends GridView {

	public boolean isMesure;

	public MyGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		isMesure = true;
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
				MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
		isMesure = false;
	}
}
