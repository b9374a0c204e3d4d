/*
 * Holds one token string that stays null until setmToken is called.
 */
package com.tortemex.selfdriving.bean;

public class GetAreaList {
	private String mToken;

	public String getmToken() {
		return mToken;
	}
	public void setmToken(String mToken) {
		this.mToken = mToken;
	}
}
