/*
 * Logging entry points whose bodies are empty, so every log call through them does nothing; only
 * makeTag returns a value, the simple name of the given class.
 */
package com.dorvalor.camera.util;

public class DebugUtil {

	public static void logVerbose(final String tag, final String message,
			final Throwable tr) {
	}

	public static void logVerbose(final String tag, final String message) {
	}

	public static void logWarn(final String tag, final String message,
			final Throwable tr) {
	}

	public static void logWarn(final String tag, final String message) {
	}

	public static void logError(final String tag, final String message,
			final Throwable tr) {
	}

	public static String makeTag(final Class<?> clazz) {
		return clazz.getSimpleName();
	}
}
