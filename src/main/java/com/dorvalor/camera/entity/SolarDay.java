/*
 * Takes year, month and day from a Calendar and asks Festival for that date's festival text. A
 * null Calendar leaves all three at 0.
 */
package com.dorvalor.camera.entity;

import java.util.Calendar;

public class SolarDay {
	private int year;
	private int month;
	private int day;

	public SolarDay(Calendar c) {
		if(c != null) {
			year = c.get(Calendar.YEAR);
			// Calendar.MONTH counts from 0, so January is stored as 1.
			month = c.get(Calendar.MONTH) + 1;
			day = c.get(Calendar.DAY_OF_MONTH);
		}
	}
	
	public String solarFestival(){
		return new Festival().showSFtv(month, day);
	}
}
