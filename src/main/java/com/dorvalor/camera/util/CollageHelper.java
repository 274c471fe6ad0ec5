package com.dorvalor.camera.util;

import com.dorvalor.camera.application.MainApplication;

/**
 * Where the collage-sample files live.
 */
public class CollageHelper {

	/** {@code <external files dir>/collage/} */
	public static String getCollageFilePath() {
		return MainApplication.getInstance().getExternalFilesDir(null) + "/collage/";
	}
}
