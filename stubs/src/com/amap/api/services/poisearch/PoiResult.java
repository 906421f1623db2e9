/*
 * Stand-in for the AMap (Gaode) place-search SDK, which can't be had here: the answer of a
 * place search, with the query it answers.
 */
package com.amap.api.services.poisearch;

import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

public class PoiResult {

	private final PoiSearch.Query mQuery;
	private final ArrayList<PoiItem> mPois;

	PoiResult(PoiSearch.Query query, List<PoiItem> pois) {
		mQuery = query;
		mPois = new ArrayList<PoiItem>(pois);
	}

	public PoiSearch.Query getQuery() {
		return mQuery;
	}

	public ArrayList<PoiItem> getPois() {
		return mPois;
	}
}
