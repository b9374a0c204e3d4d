/*
 * Plain holder with no checks: any string, even one that is not a number, is stored and returned
 * unchanged.
 */
package com.tortemex.selfdriving.bean;

/**
 * A place's coordinates, kept as the text they are read as; null until set.
 */
public class Location {
	private String latitude;
	private String longitude;

	public String getLatitude() {
		return latitude;
	}
	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}
	public String getLongitude() {
		return longitude;
	}
	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}
}
