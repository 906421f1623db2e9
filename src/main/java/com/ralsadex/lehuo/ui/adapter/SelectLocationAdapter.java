/*
 * Feeds the location picker's list straight from the caller's list of MyPoiItem, so changes to
 * that list appear once the adapter is told the data changed. getView recycles row views through a
 * ViewHolder kept in each view's tag and fills a row from whichever location type its entry wraps.
 */
package com.ralsadex.lehuo.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.services.core.PoiItem;
import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.model.MyPoiItem;

import java.util.List;

/**
 * Rows of nearby places for the location picker. An entry holds either an AMapLocation (the
 * remembered or current address) or a PoiItem from the nearby search: the first line is its
 * address or title, the second its district or snippet. Checked entries show a tick.
 */
public class SelectLocationAdapter extends BaseAdapter {

    private List<MyPoiItem> mList;
    private LayoutInflater mInflater;

    public SelectLocationAdapter(List<MyPoiItem> list, Context context) {
        mList = list;
        mInflater = LayoutInflater.from(context);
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
        // The id is the row position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Views are inflated only for the first rows; after that, scrolled-out rows are reused
        // along with their holder.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.select_location_item, parent, false);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.tv_location1);
            holder.detail = (TextView) convertView.findViewById(R.id.tv_location2);
            holder.selected = (ImageView) convertView.findViewById(R.id.iv_selected);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        MyPoiItem item = mList.get(position);
        Object poi = item.getPoiItem();
        String title = null;
        String detail = null;
        // If the entry wraps neither type, both texts stay null, which clears whatever a recycled
        // row showed before.
        if (poi instanceof AMapLocation) {
            AMapLocation location = (AMapLocation) poi;
            title = location.getAddress();
            detail = location.getDistrict();
        } else if (poi instanceof PoiItem) {
            PoiItem poiItem = (PoiItem) poi;
            title = poiItem.getTitle();
            detail = poiItem.getSnippet();
        }
        holder.title.setText(title);
        holder.detail.setText(detail);
        // Only 1 counts as checked; INVISIBLE keeps the tick's space so the text does not shift
        // between rows.
        holder.selected.setVisibility(item.getIsChecked() == 1 ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }

    class ViewHolder {
        TextView title;
        TextView detail;
        ImageView selected;
    }
}
