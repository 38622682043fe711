/*
 * Compares two calendars by their year and month fields, and for the same day also day of month.
 */
package com.melrenia.util;

import java.util.Calendar;

public class DateUtil {

	public static boolean isSameDay(Calendar a, Calendar b) {
		return isSameMonth(a, b) && a.get(Calendar.DAY_OF_MONTH) == b.get(Calendar.DAY_OF_MONTH);
	}

	public static boolean isSameMonth(Calendar a, Calendar b) {
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.MONTH) == b.get(Calendar.MONTH);
	}
}
