package com.dorvalor.camera.util;

import android.util.DisplayMetrics;

import com.dorvalor.camera.application.MainApplication;

/**
 * Screen size and density of the device, read from the application's resources.
 */
public class DisplayHelper {

	private static DisplayMetrics getMetrics() {
		return MainApplication.getInstance().getResources().getDisplayMetrics();
	}

	public static int getScreenWidth() {
		return getMetrics().widthPixels;
	}

	public static int getScreenHeight() {
		return getMetrics().heightPixels;
	}

	/** dp to pixels, rounded. */
	public static int dipTopx(float dip) {
		return (int) (dip * getMetrics().density + 0.5f);
	}

	public static float getDensity() {
		return getMetrics().density;
	}

	public static int getDensityDpi() {
		return getMetrics().densityDpi;
	}

	/** A size given for a density-2 (xhdpi) screen, scaled to this screen's density. */
	public static int getValueByDensity(int value) {
		return (int) (value * getMetrics().density / 2.0f + 0.5f);
	}
}
