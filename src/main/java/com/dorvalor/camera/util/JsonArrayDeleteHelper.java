package com.dorvalor.camera.util;

import org.json.JSONArray;

/**
 * Removing from a JSONArray.
 */
public class JsonArrayDeleteHelper {

	/** A new array holding every element of array except the one at index. */
	public static JSONArray deleteByIndex(JSONArray array, int index) {
		JSONArray result = new JSONArray();
		for (int i = 0; i < array.length(); i++) {
			if (i != index) {
				result.put(array.opt(i));
			}
		}
		return result;
	}
}
