package com.dorvalor.camera.util;

import com.dorvalor.camera.application.MainApplication;

/**
 * Where the text-sample files live.
 */
public class TextHelper {

	/** {@code <external files dir>/text/} */
	public static String getTextFilePath() {
		return MainApplication.getInstance().getExternalFilesDir(null) + "/text/";
	}
}
