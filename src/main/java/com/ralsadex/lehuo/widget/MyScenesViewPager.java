package com.ralsadex.lehuo.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of template categories in the scene picker; one FragmentScenes page per category.
 */
public class MyScenesViewPager extends ViewPager {

	public MyScenesViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
