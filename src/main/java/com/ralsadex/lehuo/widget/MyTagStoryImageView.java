package com.ralsadex.lehuo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Cover image of one story cell in a tag's two-column list. Its height follows its width (square),
 * so the two cells of a row always line up whatever the loaded picture's size.
 */
public class MyTagStoryImageView extends ImageView {

	public MyTagStoryImageView(Context context) {
		super(context);
	}

	public MyTagStoryImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyTagStoryImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		setMeasuredDimension(width, width);
	}
}
