/*
 * Makes one random UUID for the app's data, stores it in its own preferences file and returns the
 * stored one on every later call.
 */
package com.tortemex.selfdriving.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The installation's id: made once and kept, so every call gives the same one.
 */
public class UUIDUtils {

	private static final String FILE_NAME = "device_uuid";
	private static final String KEY = "uuid";

	/**
	 * synchronized so two first calls cannot each make and store a different id. The commit
	 * finishes before the id is returned.
	 */
	public static synchronized String getUUID(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		String uuid = preferences.getString(KEY, null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			preferences.edit().putString(KEY, uuid).commit();
		}
		return uuid;
	}
}
