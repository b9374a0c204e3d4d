/*
 * Carries four string values, mToken, mUphone, mUcode and mSid, through getter and setter pairs
 * that store and return them unchanged, with no validation.
 */
package com.tortemex.selfdriving.utils;

public class PhoneCodeUtils {
	private String mToken;
	private String mUphone;
	private String mUcode;
	private String mSid;
	
	public String getmToken() {
		return mToken;
	}
	public void setmToken(String mToken) {
		this.mToken = mToken;
	}
	public String getmUphone() {
		return mUphone;
	}
	public void setmUphone(String mUphone) {
		this.mUphone = mUphone;
	}
	public String getmUcode() {
		return mUcode;
	}
	public void setmUcode(String mUcode) {
		this.mUcode = mUcode;
	}
	public String getmSid() {
		return mSid;
	}
	public void setmSid(String mSid) {
		this.mSid = mSid;
	}
	
}
