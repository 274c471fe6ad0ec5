/*
 * Looks up fixed Gregorian festival names by month and day in a table that is filled once, when
 * the class loads.
 */
package com.dorvalor.camera.entity;

import java.util.HashMap;
import java.util.Locale;

/**
 * Solar-calendar (Gregorian) festivals by month and day.
 */
public class Festival {

	/**
	 * Keys are the month and the day as four digits, MMDD.
	 */
	private static final HashMap<String, String> SOLAR_FESTIVALS = new HashMap<String, String>();

	static {
		SOLAR_FESTIVALS.put("0101", "元旦");
		SOLAR_FESTIVALS.put("0214", "情人节");
		SOLAR_FESTIVALS.put("0308", "妇女节");
		SOLAR_FESTIVALS.put("0312", "植树节");
		SOLAR_FESTIVALS.put("0315", "消费者权益日");
		SOLAR_FESTIVALS.put("0401", "愚人节");
		SOLAR_FESTIVALS.put("0501", "劳动节");
		SOLAR_FESTIVALS.put("0504", "青年节");
		SOLAR_FESTIVALS.put("0512", "护士节");
		SOLAR_FESTIVALS.put("0601", "儿童节");
		SOLAR_FESTIVALS.put("0701", "建党节");
		SOLAR_FESTIVALS.put("0801", "建军节");
		SOLAR_FESTIVALS.put("0910", "教师节");
		SOLAR_FESTIVALS.put("1001", "国庆节");
		SOLAR_FESTIVALS.put("1224", "平安夜");
		SOLAR_FESTIVALS.put("1225", "圣诞节");
	}

	/** The solar festival on month (1-12) and day, or "" when there is none. */
	public String showSFtv(int month, int day) {
		// Zero-padding builds the key: for example, month 3 and day 8 give 0308. A date with no
		// entry, including an out-of-range month, returns the empty string.
		String name = SOLAR_FESTIVALS.get(String.format(Locale.US, "%02d%02d", month, day));
		return name == null ? "" : name;
	}
}
