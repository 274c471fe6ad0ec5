package com.dorvalor.camera.util;

import java.util.regex.Pattern;

/**
 * Checks of user input formats.
 */
public class EmailPhoneUserNameFormatHelper {

	/** Mainland China mobile number: 11 digits starting with 1 and a digit 3-9. */
	private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");

	public static boolean phoneFormat(String phone) {
		return phone != null && PHONE.matcher(phone).matches();
	}
}
