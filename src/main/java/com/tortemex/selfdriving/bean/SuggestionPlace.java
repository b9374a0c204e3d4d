/*
 * Plain holder for a place's name and its city, district and province. Each is a string that stays
 * null until set, and the setters store what they get without checks or trimming.
 */
package com.tortemex.selfdriving.bean;

public class SuggestionPlace {
	private String name;
	private String city;
	private String district;
	private String province;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public String getDistrict() {
		return district;
	}
	public void setDistrict(String district) {
		this.district = district;
	}
	public String getProvince() {
		return province;
	}
	public void setProvince(String province) {
		this.province = province;
	}
}
