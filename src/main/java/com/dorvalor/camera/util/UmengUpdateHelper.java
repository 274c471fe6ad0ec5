package com.dorvalor.camera.util;

import android.app.Activity;

import com.umeng.update.UmengUpdateAgent;

/**
 * Umeng automatic update check.
 */
public class UmengUpdateHelper {

	private static UmengUpdateHelper instance;

	private UmengUpdateHelper() {
	}

	public static synchronized UmengUpdateHelper getInstance() {
		if (instance == null) {
			instance = new UmengUpdateHelper();
		}
		return instance;
	}

	/** Checks for a newer version; the update agent offers it to the user if there is one. */
	public void autoUpdate(Activity activity) {
		UmengUpdateAgent.update(activity);
	}
}
