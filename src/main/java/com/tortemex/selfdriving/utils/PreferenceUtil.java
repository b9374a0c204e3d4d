/*
 * Reads and writes booleans and strings in one private preferences file. Every save commits at
 * once, on the calling thread, before it returns.
 */
package com.tortemex.selfdriving.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own preferences file: the login state and the sign-in tokens and names.
 */
public class PreferenceUtil {

	private static final String FILE_NAME = "selfdriving_preferences";

	private final SharedPreferences mPreferences;

	private PreferenceUtil(Context context) {
		// The application context keeps a short-lived caller, such as an activity, from being held
		// by this object.
		mPreferences = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	/** A view of the one file; Android keeps the file's contents once for the whole process. */
	public static PreferenceUtil getInstance(Context context) {
		return new PreferenceUtil(context);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return mPreferences.getBoolean(key, defValue);
	}

	public String getString(String key, String defValue) {
		return mPreferences.getString(key, defValue);
	}

	public void saveBoolean(String key, boolean value) {
		// commit writes synchronously, so a read right after a save sees the new value even from a
		// new instance.
		mPreferences.edit().putBoolean(key, value).commit();
	}

	public void saveString(String key, String value) {
		mPreferences.edit().putString(key, value).commit();
	}
}
