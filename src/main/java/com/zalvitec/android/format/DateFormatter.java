/*
 * A single static helper that builds a new SimpleDateFormat on each call, so no formatter state is
 * shared between callers.
 */
package com.zalvitec.android.format;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats dates with SimpleDateFormat patterns, e.g. "dd-MM-yyyy" or "H:mm a".
 */
public class DateFormatter {

	/**
	 * Returns the date in the given pattern, in the default locale and time zone. A null date gives
	 * an empty string.
	 */
	public static String format(Date date, String pattern) {
		if (date == null) {
			return "";
		}
		// An invalid pattern makes the SimpleDateFormat constructor throw
		// IllegalArgumentException.
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
	}
}
