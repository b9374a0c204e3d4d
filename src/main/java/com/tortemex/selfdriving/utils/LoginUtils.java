/*
 * Holds one user's login data as plain string fields with getter and setter pairs, with no checks
 * on input. Every setter stores its argument unchanged except setmUpass, which stores the MD5 hash
 * made by MD5EncodeUtil, so getmUpass returns that hash rather than the value passed in.
 */
package com.tortemex.selfdriving.utils;

public class LoginUtils {
	private String mToken;
	private String mThirdToken;
	private String mUphone;
	private String mUid;
	private String mNickName;
	private String mHeadPicUrl;
	private String mUpass;
	private String mUtype;
	
	public String getmToken() {
		return mToken;
	}
	public void setmToken(String mToken) {
		this.mToken = mToken;
	}
	public String getmThirdToken() {
		return mThirdToken;
	}
	public void setmThirdToken(String mThirdToken) {
		this.mThirdToken = mThirdToken;
	}
	public String getmUphone() {
		return mUphone;
	}
	public void setmUphone(String mUphone) {
		this.mUphone = mUphone;
	}
	public String getmUid() {
		return mUid;
	}
	public void setmUid(String mUid) {
		this.mUid = mUid;
	}
	public String getmNickName() {
		return mNickName;
	}
	public void setmNickName(String mNickName) {
		this.mNickName = mNickName;
	}
	public String getmHeadPicUrl() {
		return mHeadPicUrl;
	}
	public void setmHeadPicUrl(String mHeadPicUrl) {
		this.mHeadPicUrl = mHeadPicUrl;
	}
	public String getmUpass() {
		return mUpass;
	}
	/**
	 * Stores the MD5 hash of the given pass instead of the pass itself
	 */
	public void setmUpass(String mUpass) {
		// Passing getmUpass() back into setmUpass hashes the hash again, so the stored value
		// changes.
		String encry_pass = MD5EncodeUtil.encryptData2MD5(mUpass); 
		this.mUpass = encry_pass;
	}
	public String getmUtype() {
		return mUtype;
	}
	public void setmUtype(String mUtype) {
		this.mUtype = mUtype;
	}
}
