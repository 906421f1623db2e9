/*
 * Stand-in for the AMap (Gaode) location and place-search SDKs, which can't be had here: the
 * stand-in's settings. The place search asks the app's replacement server; a test or run may
 * point it elsewhere here. Nothing of this is part of the SDK the app was written against.
 */
package com.amap.api;

public final class AMapStandIn {

	public static final String DEFAULT_POI_SEARCH_URL = "http://api-host.example/api/poisearch";

	/** Where PoiSearch.searchPOIAsyn() sends its GET. */
	public static volatile String poiSearchUrl = DEFAULT_POI_SEARCH_URL;

	private AMapStandIn() {
	}

	public static void reset() {
		poiSearchUrl = DEFAULT_POI_SEARCH_URL;
	}
}
