package com.ralsadex.lehuo.model;

import java.io.Serializable;

/**
 * A place picked for a story: address, district and coordinates. Sent with the story as its Gson
 * JSON ("location").
 */
public class MyLocation implements Serializable {

	private static final long serialVersionUID = 1L;

	private String address;
	private String district;
	private Double longitude;
	private Double latitude;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getDistrict() {
		return district;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}
}
