/*
 * Static getters and setters over SharedPreferences files chosen by name on each call. Setters use
 * apply(), which updates the in-memory copy at once and writes to disk in the background, so a
 * read right after a write already sees the new value. Every getter returns its default when the
 * key is absent.
 */
package com.cyderix.shou.common.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 偏好设置读写 (文件名由调用者给出, 目前只有 user_config)
 */
public class PreferencesUtils {

	private static SharedPreferences getPreferences(Context context, String name) {
		// MODE_PRIVATE limits the file to this app.
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * A key stored with a different type makes these getters throw ClassCastException, so each key
	 * must keep a single type.
	 */
	public static String getStringPreference(Context context, String name,
			String key, String defValue) {
		return getPreferences(context, name).getString(key, defValue);
	}

	public static void setStringPreferences(Context context, String name,
			String key, String value) {
		getPreferences(context, name).edit().putString(key, value).apply();
	}

	public static boolean getBooleanPreference(Context context, String name,
			String key, boolean defValue) {
		return getPreferences(context, name).getBoolean(key, defValue);
	}

	public static void setBooleanPreferences(Context context, String name,
			String key, boolean value) {
		getPreferences(context, name).edit().putBoolean(key, value).apply();
	}

	public static int getIntPreference(Context context, String name,
			String key, int defValue) {
		return getPreferences(context, name).getInt(key, defValue);
	}

	public static void setIntPreferences(Context context, String name,
			String key, int value) {
		getPreferences(context, name).edit().putInt(key, value).apply();
	}

	public static long getLongtPreference(Context context, String name,
			String key, long defValue) {
		return getPreferences(context, name).getLong(key, defValue);
	}

	public static void setLongPreferences(Context context, String name,
			String key, long value) {
		getPreferences(context, name).edit().putLong(key, value).apply();
	}
}
