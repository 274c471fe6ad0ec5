package com.dorvalor.camera.camera.utils;

import android.app.Activity;
import android.view.OrientationEventListener;
import android.view.Surface;

/**
 * Rounds sensor orientations to right angles and reads the display's rotation in degrees.
 */
public class RoundUtil {

	/** Degrees past the half-way mark before a new right angle is taken, so the result does not flicker. */
	private static final int ORIENTATION_HYSTERESIS = 5;

	/**
	 * Rounds orientation (0-359) to 0, 90, 180 or 270. The previous value is kept until the device
	 * has turned 50 degrees away from it.
	 */
	public static int roundOrientation(int orientation, int orientationHistory) {
		boolean changeOrientation;
		if (orientationHistory == OrientationEventListener.ORIENTATION_UNKNOWN) {
			changeOrientation = true;
		} else {
			int dist = Math.abs(orientation - orientationHistory);
			dist = Math.min(dist, 360 - dist);
			changeOrientation = (dist >= 45 + ORIENTATION_HYSTERESIS);
		}
		if (changeOrientation) {
			return ((orientation + 45) / 90 * 90) % 360;
		}
		return orientationHistory;
	}

	/** The rotation of the activity's display: 0, 90, 180 or 270. */
	public static int getDisplayRotation(Activity activity) {
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		switch (rotation) {
		case Surface.ROTATION_90:
			return 90;
		case Surface.ROTATION_180:
			return 180;
		case Surface.ROTATION_270:
			return 270;
		default:
			return 0;
		}
	}
}
