/*
 * Reads the current display width in pixels from the context's resources.
 */
package com.dorvalor.camera.util;

import android.content.Context;

/**
 * View measurements.
 */
public class ViewUtils {

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
