/*
 * Holds a POST request's text values and files in two insertion-ordered maps, keeping each key in
 * at most one of them; hasFiles lets the sender tell whether any file was added.
 */
package com.dorvalor.camera.http;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;

/**
 * Parameters of a POST request: text values and files. Putting a key again replaces its value.
 */
public class RequestParams {

	final LinkedHashMap<String, String> stringParams = new LinkedHashMap<String, String>();
	final LinkedHashMap<String, File> fileParams = new LinkedHashMap<String, File>();

	public RequestParams() {
	}

	public void put(String key, String value) {
		// Dropping a file under the same key stops one key from being sent both as a file and as
		// text.
		fileParams.remove(key);
		stringParams.put(key, value);
	}

	public void put(String key, int value) {
		put(key, String.valueOf(value));
	}

	public void put(String key, File file) throws FileNotFoundException {
		if (file == null || !file.exists()) {
			throw new FileNotFoundException(file == null ? "null file" : file.getPath());
		}
		stringParams.remove(key);
		fileParams.put(key, file);
	}

	boolean hasFiles() {
		return !fileParams.isEmpty();
	}
}
