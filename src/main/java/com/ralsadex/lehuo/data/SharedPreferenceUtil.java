/*
 * Wraps one private SharedPreferences file, "lehuo_data", with static typed getters and setters.
 * Each call looks the file up again through ApplicationImp's instance, so none may run before
 * ApplicationImp.onCreate has stored it. Saves use commit, which writes to disk before returning,
 * so a read right after a save sees the value.
 */
package com.ralsadex.lehuo.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralsadex.lehuo.ApplicationImp;

/**
 * Static access to the app's one preferences file. String reads default to "" because the DAOs
 * bind them as SQL arguments, which must not be null.
 */
public class SharedPreferenceUtil {

	private static final String PREFS_NAME = "lehuo_data";

	/**
	 * Looked up on each call rather than cached; the platform returns the same SharedPreferences
	 * instance for one name.
	 */
	private static SharedPreferences getPreferences() {
		return ApplicationImp.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static String getStringData(String key) {
		return getPreferences().getString(key, "");
	}

	public static void saveStringData(String key, String value) {
		getPreferences().edit().putString(key, value).commit();
	}

	/**
	 * Missing keys read as 0 here, and as false in getBooleanData(key).
	 */
	public static int getIntData(String key) {
		return getIntData(key, 0);
	}

	public static int getIntData(String key, int defValue) {
		return getPreferences().getInt(key, defValue);
	}

	public static void saveIntData(String key, int value) {
		getPreferences().edit().putInt(key, value).commit();
	}

	public static boolean getBooleanData(String key) {
		return getBooleanData(key, false);
	}

	public static boolean getBooleanData(String key, boolean defValue) {
		return getPreferences().getBoolean(key, defValue);
	}

	public static void saveBooleanData(String key, boolean value) {
		getPreferences().edit().putBoolean(key, value).commit();
	}

	public static long getLongData(String key, long defValue) {
		return getPreferences().getLong(key, defValue);
	}

	public static void saveLongData(String key, long value) {
		getPreferences().edit().putLong(key, value).commit();
	}
}
