/*
 * Static typed reads and writes of single keys in the app's private "prefs" preferences file;
 * every method opens the file through getPrefs, so a caller needs only a Context and a key.
 */
package com.dorvalor.camera.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings. Uses the same preferences file as PrefsUtil ("prefs"), so settings written
 * here (e.g. PREFERENC_MMCC_AUTO_DOWNLOAD_SETTING) are what PrefsUtil reads.
 */
public class SharedPreferencesHelper {

	private static final String PREFS_NAME = "prefs";

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static boolean readBooleanValue(Context context, String key, boolean defValue) {
		return getPrefs(context).getBoolean(key, defValue);
	}

	public static int readIntValue(Context context, String key, int defValue) {
		return getPrefs(context).getInt(key, defValue);
	}

	/** 0 when nothing is stored. */
	public static long readLongValue(Context context, String key) {
		// A stored 0 and a missing key read the same here.
		return getPrefs(context).getLong(key, 0);
	}

	/** "" when nothing is stored. */
	public static String readStringValue(Context context, String key) {
		// A stored empty string and a missing key read the same here.
		return getPrefs(context).getString(key, "");
	}

	public static String readStringValue(Context context, String key, String defValue) {
		return getPrefs(context).getString(key, defValue);
	}

	public static void saveBooleanValue(Context context, String key, boolean value) {
		// commit writes to disk before returning, on the calling thread; the boolean it returns is
		// not passed on to the caller.
		getPrefs(context).edit().putBoolean(key, value).commit();
	}

	public static void saveIntValue(Context context, String key, int value) {
		getPrefs(context).edit().putInt(key, value).commit();
	}

	public static void saveStringValue(Context context, String key, String value) {
		getPrefs(context).edit().putString(key, value).commit();
	}
}
