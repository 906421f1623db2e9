package com.ralsadex.lehuo.model;

/**
 * One row of the location list: either an AMapLocation (the current or typed place) or a PoiItem
 * from a nearby search, and whether it is checked (1) or not (0).
 */
public class MyPoiItem {

	private Object poiItem;
	private int isChecked;

	public Object getPoiItem() {
		return poiItem;
	}

	public void setPoiItem(Object poiItem) {
		this.poiItem = poiItem;
	}

	public int getIsChecked() {
		return isChecked;
	}

	public void setIsChecked(int isChecked) {
		this.isChecked = isChecked;
	}
}
