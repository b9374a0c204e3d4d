/*
 * Holds a user's profile and setting values as plain strings, each with a getter and setter.
 * Nothing is checked or converted, so every field is null until its setter runs and keeps whatever
 * text it was given. Getters return the stored reference unchanged.
 */
package com.tortemex.selfdriving.bean;

/** 
 * @description
 *   用于存储用户的信息。
 */
public class UploadUserInfo {
	
	/** 电话 **/
	private String mPhone ;
	
	/** 省份 **/
	private String mProvince ;
	
	/** 城市 **/
	private String mCity ;
	
	/** 地区 **/
    private String mArea ; 

	
	/** 地区类型 **/
	private  String mAreaType ;
	
	/** 县 **/
	private String mCounty;
	
	/** 昵称 **/
	private String mUname ;

	/** 性别 **/
	private String mGender ;

	/** 照片设置 **/
	private String mPicConfig ;

	/** Wifi设置 **/
	private String mWifiConfig ;

	/** 通知设置 **/
	private String  mNotificationStatus ;
	  
	/** headimage **/
	private String  mAvator ;
	
	/** token **/
	private String  mToken ;
	
	/** uid **/
	private String  mUid ;
	

	/**
	 * The get/set pairs that follow all follow this pattern, returning or replacing one field with
	 * no checks.
	 */
	public String getmPhone() {
		return mPhone;
	}

	public void setmPhone(String mPhone) {
		this.mPhone = mPhone;
	}

	public String getmProvince() {
		return mProvince;
	}

	public void setmProvince(String mProvince) {
		this.mProvince = mProvince;
	}

	public String getmCity() {
		return mCity;
	}

	public void setmCity(String mCity) {
		this.mCity = mCity;
	}
	
	public String getmArea() {
		return mArea;
	}

	public void setmArea(String mArea) {
		this.mArea = mArea;
	}
	
    
	public String getmAreaType() {
		return mAreaType;
	}

	public void setmAreaType(String mAreaType) {
		this.mAreaType = mAreaType;
	}
	
    
	public String getmCounty() {
		return mCounty;
	}

	public void setmCounty(String mCounty) {
		this.mCounty = mCounty;
	}

	/**
	 * A nickname set here is kept as given, including an empty string or null.
	 */
	public String getmUname() {
		return mUname;
	}

	public void setmUname(String mUname) {
		this.mUname = mUname;
	}

	public String getmGender() {
		return mGender;
	}

	public void setmGender(String mGender) {
		this.mGender = mGender;
	}

	/**
	 * The photo, Wi-Fi and notification settings are held as strings rather than flags, so callers
	 * decide their format.
	 */
	public String getmPicConfig() {
		return mPicConfig;
	}

	public void setmPicConfig(String mPicConfig) {
		this.mPicConfig = mPicConfig;
	}

	public String getmWifiConfig() {
		return mWifiConfig;
	}

	public void setmWifiConfig(String mWifiConfig) {
		this.mWifiConfig = mWifiConfig;
	}

	public String getmNotificationStatus() {
		return mNotificationStatus;
	}

	public void setmNotificationStatus(String mNotificationStatus) {
		this.mNotificationStatus = mNotificationStatus;
	}

	public String getmAvator() {
		return mAvator;
	}

	public void setmAvator(String mAvator) {
		this.mAvator = mAvator;
	}

	/**
	 * The token is held as a plain string like every other field, with no copy made on get or set.
	 */
	public String getmToken() {
		return mToken;
	}

	public void setmToken(String mToken) {
		this.mToken = mToken;
	}

	public String getmUid() {
		return mUid;
	}

	/**
	 * The parameter is named uid, unlike the other setters, but it still assigns mUid directly.
	 */
	public void setmUid(String uid) {
		this.mUid = uid;
	}

	
}
