/*
 * Stand-in for the AMap (Gaode) location SDK, which can't be had here: a location fix with the
 * address and district it lies in.
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

	private String mAddress;
	private String mDistrict;

	public AMapLocation(String provider) {
		super(provider);
	}

	public String getAddress() {
		return mAddress;
	}

	public void setAddress(String address) {
		mAddress = address;
	}

	public String getDistrict() {
		return mDistrict;
	}

	public void setDistrict(String district) {
		mDistrict = district;
	}
}
