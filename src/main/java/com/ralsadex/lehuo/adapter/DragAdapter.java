/*
 * Backs a DragGridView with a list of local image paths shown in fixed-size cells, and lets the
 * user reorder them by dragging. DragGridView calls setHideItem to blank the dragged cell and
 * reorderItems to move entries. mList and mIdxList always move together, so mIdxList records, for
 * each current cell, the position that image had when the adapter was built. That original index
 * is shown as the level of the number view's background drawable.
 */
package com.ralsadex.lehuo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.manage.LocalImageLoader;
import com.ralsadex.lehuo.util.LogUtil;
import com.ralsadex.lehuo.widget.DragGridView;

import java.util.ArrayList;
import java.util.Collections;

public class DragAdapter extends BaseAdapter implements DragGridView.DragGridBaseAdapter {
	/**
	 * -1 matches no position, so no cell is hidden until setHideItem is called.
	 */
	private int mHidePosition = -1;

	private LayoutInflater mInflater;
	private ArrayList<String> mList;
	private int mItemWidth;
	private int mItemHeight;
	private LocalImageLoader.Options mOpts;
	/**
	 * Entry i is the original index of the image now at position i. It starts as 0, 1, 2 and so
	 * on.
	 */
	private ArrayList<Integer> mIdxList;

	public DragAdapter(Context context, ArrayList<String> list, int itemWidth, int itemHeight) {
		mList = list;
		this.mInflater = LayoutInflater.from(context);
		mItemWidth = itemWidth;
		mItemHeight = itemHeight;
		mOpts = new LocalImageLoader.Options();
		mOpts.defaultIcon = R.drawable.drag_default_icon;
		mOpts.clip = true;
		mOpts.width = mItemWidth;
		mOpts.height = mItemHeight;
		mIdxList = new ArrayList<Integer>();
		// This list is sized from the constructor's list only. setAllImage replaces mList but
		// leaves this list as it is, so both lists must keep the same length for getView to work.
		for (int i = 0; i < list.size(); i++) {
			mIdxList.add(i);
		}
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.vw_drag_sort_grid_item, null);
			// Explicit layout params fix each cell at the given width and height, because
			// inflating with a null parent drops the root's own layout params.
			convertView.setLayoutParams(new AbsListView.LayoutParams(mItemWidth, mItemHeight));
			viewHolder.image = (ImageView) convertView.findViewById(R.id.item_image);
			viewHolder.number = (View) convertView.findViewById(R.id.number);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		LocalImageLoader.getInstance().loadNativeImage(mList.get(position), viewHolder.image, mOpts);
		// The dragged cell stays in the grid but invisible, keeping its slot. Recycled views are
		// set back to VISIBLE in the other branch.
		if (position == mHidePosition) {
			convertView.setVisibility(View.INVISIBLE);
		} else {
			convertView.setVisibility(View.VISIBLE);
		}

		// The level selects the drawable's state from the original index; for example, an image
		// that was first when the adapter was built shows level 0 wherever it now sits.
		viewHolder.number.getBackground().setLevel(mIdxList.get(position));
		return convertView;
	}

	/**
	 * 从指定的oldPosition移动到newPosition，并且交换其中所有的值
	 *
	 * @param oldPosition
	 * @param newPosition
	 */
	@Override
	public void reorderItems(final int oldPosition, final int newPosition) {
		// The item is moved by shifting, not by a single swap. For example, moving old 1 to new 3
		// on [A,B,C,D] swaps to [A,C,B,D], then to [A,C,D,B]. The final set writes B at position 3
		// again, and mIdxList follows the same steps. No redraw happens here.
		String temp = mList.get(oldPosition);
		Integer tempIdx = mIdxList.get(oldPosition);

		if (oldPosition < newPosition) {
			for (int i = oldPosition; i < newPosition; i++) {
				Collections.swap(mList, i, i + 1);
				Collections.swap(mIdxList, i, i + 1);
			}
		} else if (oldPosition > newPosition) {
			for (int i = oldPosition; i > newPosition; i--) {
				Collections.swap(mList, i, i - 1);
				Collections.swap(mIdxList, i, i - 1);
			}
		}
		mList.set(newPosition, temp);
		mIdxList.set(newPosition, tempIdx);
	}

	/**
	 * 设置当前隐藏的position的值
	 *
	 * @param hidePosition
	 */
	@Override
	public void setHideItem(final int hidePosition) {
		LogUtil.e("qlc", "hidePosition:" + hidePosition);
		this.mHidePosition = hidePosition;
		notifyDataSetChanged();
	}

	public ArrayList<String> getList() {
		return mList;
	}

	/**
	 * The new list is kept by reference and not copied.
	 */
	public void setAllImage(ArrayList<String> data) {
		mList = data;
		notifyDataSetChanged();
	}

	public void setImage(int index, String pic) {
		mList.set(index, pic);
		notifyDataSetChanged();
	}

	public ArrayList<Integer> getIdxList() {
		return mIdxList;
	}

	class ViewHolder {
		ImageView image;
		View number;
		ImageView stroke;
		ImageView mark;
	}
}
