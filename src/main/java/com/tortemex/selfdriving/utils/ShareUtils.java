/*
 * Holds the fields sent when sharing an item: mToken, mUid, mPid, mWabUrl, mShareTime, mIp, and
 * three numeric codes. It has only plain getters and setters and does no checking. Every field
 * starts as null until it is set.
 */
package com.tortemex.selfdriving.utils;

public class ShareUtils {
	private String mToken ;
	private String mUid ;
	private String mPid ;
	private String mWabUrl ;
	private String mShareTime ;
	private String mIp ;
	/**
	 * Boxed Integer rather than int, so a code that was never set stays null instead of reading as
	 * 0.
	 */
	private Integer mTarget ;
	private Integer mDeviceType ;
	private Integer mUtype ;

	public String getmToken() {
		return mToken;
	}
	public void setmToken(String mToken) {
		this.mToken = mToken;
	}
	public String getmUid() {
		return mUid;
	}
	public void setmUid(String mUid) {
		this.mUid = mUid;
	}
	public String getmPid() {
		return mPid;
	}
	public void setmPid(String mPid) {
		this.mPid = mPid;
	}
	public String getmWabUrl() {
		return mWabUrl;
	}
	public void setmWabUrl(String mWabUrl) {
		this.mWabUrl = mWabUrl;
	}
	public String getmShareTime() {
		return mShareTime;
	}
	public void setmShareTime(String mShareTime) {
		this.mShareTime = mShareTime;
	}
	public Integer getmUtype() {
		return mUtype;
	}
	public void setmUtype(Integer mUtype) {
		this.mUtype = mUtype;
	}
	public Integer getmTarget() {
		return mTarget;
	}
	public void setmTarget(Integer mTarget) {
		this.mTarget = mTarget;
	}
	public Integer getmDeviceType() {
		return mDeviceType;
	}
	public void setmDeviceType(Integer mDeviceType) {
		this.mDeviceType = mDeviceType;
	}
	public String getmIp() {
		return mIp;
	}
	public void setmIp(String mIp) {
		this.mIp = mIp;
	}
	
}
