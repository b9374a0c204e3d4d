/*
 * Holds three strings, mToken, mUkey and mUtype, each with a plain getter and setter; nothing is
 * checked or derived.
 */
package com.tortemex.selfdriving.utils;

public class GetUserInfoUtils {
	private String mToken, mUkey, mUtype;

	public String getmToken() {
		return mToken;
	}

	public void setmToken(String mToken) {
		this.mToken = mToken;
	}

	public String getmUkey() {
		return mUkey;
	}

	public void setmUkey(String mUkey) {
		this.mUkey = mUkey;
	}

	public String getmUtype() {
		return mUtype;
	}

	public void setmUtype(String mUtype) {
		this.mUtype = mUtype;
	}

}
