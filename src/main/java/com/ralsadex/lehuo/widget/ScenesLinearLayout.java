/*
 * Fills a linear layout with one child per adapter item and passes item-click listeners on to that
 * adapter. setAdapter must run before setOnItemClick, because the listener is handed to the stored
 * adapter.
 */
package com.ralsadex.lehuo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.ralsadex.lehuo.template.ScenesAdapterView;
import com.ralsadex.lehuo.ui.adapter.MyCustomAdapter;

public class ScenesLinearLayout extends LinearLayout {

    MyCustomAdapter mAdapter;

    private Context mContext;

    public ScenesLinearLayout(Context context) {
        this(context, null);
    }

    public ScenesLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScenesLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mContext = context;
    }

    /**
     * Gets each item's view by position, using the constructor's context, and inserts it at that
     * index; existing children are left in place.
     */
    public void setAdapter(MyCustomAdapter adapter) {
        int size = adapter.getSize();
        mAdapter = adapter;
        for (int i = 0; i < size; i++) {
            addView(adapter.getView(i, mContext), i);
        }
    }

    public void setOnItemClick(ScenesAdapterView.OnScenesItemClieckListener listener) {
        mAdapter.setOnItemClick(listener);
    }

}
