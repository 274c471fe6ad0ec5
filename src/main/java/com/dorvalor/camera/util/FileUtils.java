package com.dorvalor.camera.util;

import java.io.File;

/**
 * File deletion.
 */
public class FileUtils {

	/** Deletes the file, or the folder with everything in it; a missing path is ignored. */
	public static void deleteByPath(String path) {
		if (path == null) {
			return;
		}
		deleteFile(new File(path));
	}

	private static void deleteFile(File file) {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteFile(child);
				}
			}
		}
		file.delete();
	}
}
