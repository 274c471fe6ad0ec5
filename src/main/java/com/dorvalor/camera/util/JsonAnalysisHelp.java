package com.dorvalor.camera.util;

import org.json.JSONObject;

/**
 * Reading reply fields as text.
 */
public class JsonAnalysisHelp {

	/**
	 * The value under key as text: numbers and booleans in their text form, "null" for a JSON null,
	 * "" when the key is absent.
	 */
	public static String getJsonValue(JSONObject jsonObject, String key) {
		if (jsonObject == null || !jsonObject.has(key)) {
			return "";
		}
		return jsonObject.optString(key);
	}
}
