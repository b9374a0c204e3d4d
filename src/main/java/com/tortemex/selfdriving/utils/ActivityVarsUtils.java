/*
 * Holds one process-wide map from string keys to any object, filled by the private constructor
 * with fixed defaults. getInstance creates it lazily under a class-level lock, while put and get
 * run without synchronization.
 */
package com.tortemex.selfdriving.utils;

import java.util.HashMap;

public class ActivityVarsUtils {

	private static ActivityVarsUtils instance = null;

	final HashMap<String, Object> mMap = new HashMap<String, Object>();

	private ActivityVarsUtils() {

		mMap.put("uname", "");
		mMap.put("uid", "");
		mMap.put("uimage", "");
		mMap.put("uthirdkey", "");
		mMap.put("uphone", "");
		mMap.put("unickname", "");
		mMap.put("upass", "");
		mMap.put("utype", "");
		mMap.put("isthird", false);
		mMap.put("isFromReg", true);
		mMap.put("code", "");
		mMap.put("smssid", "");
		mMap.put("fromWhere", 1);
		mMap.put("e_psw", 1);
		mMap.put("splashURL", 1);
	}

	public void put(String strKey, Object objValue) {
		mMap.put(strKey, objValue);
	}

	/**
	 * Returns null for a key that was never put and is not among the defaults.
	 */
	public Object get(String strKey) {
		return mMap.get(strKey);
	}

	public static synchronized ActivityVarsUtils getInstance() {
		if (instance == null)
			instance = new ActivityVarsUtils();
		return instance;
	}

}
