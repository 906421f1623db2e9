package com.ralsadex.lehuo.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Cover image of one story cell in a tag's two-column list. Its height follows its width (square),
 * so the two cells of a row always line up whatever the loaded picture's size.
 */
public class MyTagStoryImageView extends SquareImageView {

	public MyTagStoryImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
