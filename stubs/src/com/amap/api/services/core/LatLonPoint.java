/*
 * Stand-in for the AMap (Gaode) place-search SDK, which can't be had here: a point given by
 * latitude and longitude.
 */
package com.amap.api.services.core;

public class LatLonPoint {

	private final double mLatitude;
	private final double mLongitude;

	public LatLonPoint(double latitude, double longitude) {
		mLatitude = latitude;
		mLongitude = longitude;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}
}
