/*
 * Stand-in for the AMap (Gaode) place-search SDK, which can't be had here: one place found by a
 * place search (its name as title, its address as snippet, and its point).
 */
package com.amap.api.services.core;

public class PoiItem {

	private final LatLonPoint mLatLonPoint;
	private final String mTitle;
	private final String mSnippet;

	public PoiItem(LatLonPoint latLonPoint, String title, String snippet) {
		mLatLonPoint = latLonPoint;
		mTitle = title;
		mSnippet = snippet;
	}

	public LatLonPoint getLatLonPoint() {
		return mLatLonPoint;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}
}
