/*
 * Holds the fields sent for a registration: mUtype, mUname, mUpass, mUphone, and name/key pairs
 * for the Sina, QQ and Weixin accounts, plus mToken. Every field starts as null and has a plain
 * getter and setter. The exception is the password setter, which stores a digest instead of the
 * given text.
 */
package com.tortemex.selfdriving.utils;

public class RegisterUtils {
	private String mUtype;
	private String mUname;
	private String mUpass;
	private String mUphone;
	private String mSinaname;
	private String mSinakey;
	private String mQQname;
	private String mQQkey;
	private String mWeixinname;
	private String mWeixinkey;
	private String mToken;
	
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
	public String getmUname() {
		return mUname;
	}
	public void setmUname(String mUname) {
		this.mUname = mUname;
	}
	public String getmUpass() {
		return mUpass;
	}
	public void setmUpass(String mUpass) {
		// The setter hashes its input with MD5EncodeUtil, so getmUpass returns the digest and not
		// what was passed. Passing an already-hashed value hashes it a second time.
		String encry_pass = MD5EncodeUtil.encryptData2MD5(mUpass);
		this.mUpass = encry_pass;
	}
	
	public String getmSinaname() {
		return mSinaname;
	}
	public void setmSinaname(String mSinaname) {
		this.mSinaname = mSinaname;
	}
	public String getmSinakey() {
		return mSinakey;
	}
	public void setmSinakey(String mSinakey) {
		this.mSinakey = mSinakey;
	}
	
	public String getmQQname() {
		return mQQname;
	}
	public void setmQQname(String mQQname) {
		this.mQQname = mQQname;
	}
	public String getmQQkey() {
		return mQQkey;
	}
	public void setmQQkey(String mQQkey) {
		this.mQQkey = mQQkey;
	}
	
	
	public String getmWeixinname() {
		return mWeixinname;
	}
	public void setmWeixinname(String mWeixinname) {
		this.mWeixinname = mWeixinname;
	}
	public String getmWeixinkey() {
		return mWeixinkey;
	}
	public void setmWeixinkey(String mWeixinkey) {
		this.mWeixinkey = mWeixinkey;
	}
	public String getmUtype() {
		return mUtype;
	}
	public void setmUtype(String mUtype) {
		this.mUtype = mUtype;
	}
}
