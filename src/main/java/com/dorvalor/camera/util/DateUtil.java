package com.dorvalor.camera.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the screens show them. Short dates are "yyyy-MM-dd".
 */
public class DateUtil {

	private static final String SHORT_PATTERN = "yyyy-MM-dd";
	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	/**
	 * How long ago a time given in milliseconds was: "刚刚", "N分钟前", "N小时前", "N天前" (up to a
	 * month), otherwise its short date. Text that is not a number is returned as it is.
	 */
	public static String getBeforeDateTwo(String millis) {
		long time;
		try {
			time = Long.parseLong(millis);
		} catch (NumberFormatException e) {
			return millis;
		}
		long diff = System.currentTimeMillis() - time;
		if (diff < MINUTE) {
			return "刚刚";
		} else if (diff < HOUR) {
			return diff / MINUTE + "分钟前";
		} else if (diff < DAY) {
			return diff / HOUR + "小时前";
		} else if (diff < 30 * DAY) {
			return diff / DAY + "天前";
		}
		return new SimpleDateFormat(SHORT_PATTERN, Locale.CHINA).format(new Date(time));
	}

	/** The date of a "yyyy-MM-dd" text, or null when it cannot be read. */
	public static Date getDate(String date) {
		try {
			return new SimpleDateFormat(SHORT_PATTERN, Locale.CHINA).parse(date);
		} catch (ParseException e) {
			return null;
		}
	}

	/** Month 1-12. */
	public static int getMonth(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar.get(Calendar.MONTH) + 1;
	}

	/** Day of the month. */
	public static int getDay(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Whole days from today to date (both "yyyy-MM-dd"): positive when date is still to come. 0 when
	 * either cannot be read.
	 */
	public static long getDays(String date, String today) {
		Date target = getDate(date);
		Date now = getDate(today);
		if (target == null || now == null) {
			return 0;
		}
		// Rounded, so a daylight-saving hour does not cut a day off.
		return Math.round((target.getTime() - now.getTime()) / (double) DAY);
	}

	/** Today as "yyyy-MM-dd". */
	public static String getStringDateShort() {
		return new SimpleDateFormat(SHORT_PATTERN, Locale.CHINA).format(new Date());
	}
}
