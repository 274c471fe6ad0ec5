package com.dorvalor.camera.camera.utils;

/**
 * The orientation the camera screen last worked out from the device's turn (0, 90, 180 or 270).
 * The screen writes it as the device turns; CameraView reads it at the shutter to turn the photo
 * upright.
 */
public class OrientationUtil {

	private static int orientation = 0;

	public static void setOrientation(int orientation) {
		OrientationUtil.orientation = orientation;
	}

	public static int getOrientation() {
		return orientation;
	}
}
