/*
 * Compares a date's calendar year and day of year with those of the current moment, both read in
 * the device's default time zone.
 */
package com.zalvitec.android.core;

import java.util.Calendar;
import java.util.Date;

/**
 * Day checks for dates shown in the mail list.
 */
public class DateChecker {

	/**
	 * True when the date falls on the current day in the device's time zone.
	 */
	public static boolean isToday(Date date) {
		Calendar today = Calendar.getInstance();
		Calendar day = Calendar.getInstance();
		day.setTime(date);
		// Both fields must match: 31 December of last year has the same day of year as 31 December
		// this year, but its YEAR differs, so the result is false.
		return today.get(Calendar.YEAR) == day.get(Calendar.YEAR)
				&& today.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR);
	}
}
