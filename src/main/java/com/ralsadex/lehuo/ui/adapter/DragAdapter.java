/*
 * Backs a drag-sortable grid of local image paths, loading each cell through LocalImageLoader at a
 * size set by the constructor. mIdxList runs in parallel with mList and records each image's
 * original index, which the cell shows as a 1-based number. The drag grid calls reorderItems to
 * move an entry and its index together, and setHideItem to hide the cell being dragged. getList
 * and getIdxList return the live lists in their current order.
 */
package com.ralsadex.lehuo.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.manage.LocalImageLoader;
import com.ralsadex.lehuo.util.LogUtil;
import com.ralsadex.lehuo.widget.DragGridView;

import java.util.ArrayList;
import java.util.Collections;

public class DragAdapter extends BaseAdapter implements
        DragGridView.DragGridBaseAdapter {

    /** 映射idx，对应adapter的编号 */
    private ArrayList<Integer> mIdxList;
    /** 列表信息 */
    private ArrayList<String> mList;
    /** 布局加载器 */
    private LayoutInflater mInflater;
    /** 隐藏位置 */
    private int mHidePosition = -1;
    /** 图片加载参数 */
    private LocalImageLoader.Options mOpts;
    /** Item单元的长和宽 */
    private int mItemWidth;
    /**
     * Set only by the four-argument constructor, and used there only for the decode size.
     */
    private int mItemHeight;

    public DragAdapter(Context context, ArrayList<String> list, int itemWidth) {
        mList = list;
        mInflater = LayoutInflater.from(context);
        mItemWidth = itemWidth;
        mOpts = new LocalImageLoader.Options();
        mOpts.defaultIcon = R.drawable.drag_default_icon;// 默认图片
        mOpts.clip = true;
        mOpts.radius = 5;
        mOpts.width = mItemWidth;
        // Decodes at a 9:16 shape; a width of 180 gives a height of 180*16/9 = 320.
        mOpts.height = mItemWidth * 16 / 9;
        // 初始化索引
        mIdxList = new ArrayList<Integer>();
        // Sized from the list at construction, so mList and mIdxList start the same length.
        for (int i = 0; i < list.size(); i++) {
            mIdxList.add(i);
        }
    }

    public DragAdapter(Context context, ArrayList<String> list, int itemWidth,
            int itemHeight) {
        mList = list;
        mInflater = LayoutInflater.from(context);
        mItemWidth = itemWidth;
        mItemHeight = itemHeight;
        mOpts = new LocalImageLoader.Options();
        mOpts.defaultIcon = R.drawable.drag_default_icon;// 默认图片
        mOpts.clip = true;
        // This constructor leaves radius at the Options default and uses the given height for
        // decoding.
        mOpts.width = mItemWidth;
        mOpts.height = mItemHeight;
        // 初始化索引
        mIdxList = new ArrayList<Integer>();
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
        ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.vw_drag_sort_grid_item,
                    null);
            // The cell is always sized width*16/9, whichever constructor was used.
            convertView.setLayoutParams(new AbsListView.LayoutParams(
                    mItemWidth, mItemWidth * 16 / 9));
            viewHolder.image = (ImageView) convertView
                    .findViewById(R.id.item_image);
            viewHolder.number = (TextView) convertView
                .findViewById(R.id.number);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        /** 加载本地缓存图片 */
        LocalImageLoader loader = LocalImageLoader.getInstance();
        loader.loadNativeImage(mList.get(position), viewHolder.image, mOpts);

        // Hiding with INVISIBLE keeps the cell's space, leaving a gap where the dragged item will
        // land.
        if (position == mHidePosition) {
            convertView.setVisibility(View.INVISIBLE);
        } else {
            convertView.setVisibility(View.VISIBLE);
        }

        //显示图片编号
        viewHolder.number.setText(mIdxList.get(position) + 1 + "");
        return convertView;
    }

    @Override
    public void reorderItems(int oldPosition, int newPosition) {
        // Shifts the item one step at a time, moving both lists together; on [a,b,c,d] with old 1
        // and new 3, the swaps give [a,c,d,b] and the index list moves the same way.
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

    @Override
    public void setHideItem(int hidePosition) {
        LogUtil.e("qlc", "hidePosition:" + hidePosition);
        // Refreshes the grid so the new hidden position takes effect and the previous hidden cell
        // becomes visible again.
        this.mHidePosition = hidePosition;
        notifyDataSetChanged();
    }

    /**
     * 获得当前adapter中的文件列表
     */
    public ArrayList<String> getList() {
        return mList;
    }

    class ViewHolder {
        ImageView image;
        ImageView stroke;
        ImageView mark;
        TextView number;
    }

    /**
     * 重设文件列表，重置全部元素
     * 
     * @param data
     */
    public void setAllImage(ArrayList<String> data) {
        // Only mList is replaced; mIdxList keeps its current mapping.
        mList = data;
        notifyDataSetChanged();
    }

    /**
     * 刷新某索引处的图片
     * 
     * @param index
     * @param pic
     */
    public void setImage(int index, String pic) {
        // Changes the path at one position while that position keeps its original-index number.
        mList.set(index, pic);
        notifyDataSetChanged();
    }

    public ArrayList<Integer> getIdxList() {
        return mIdxList;
    }
}
