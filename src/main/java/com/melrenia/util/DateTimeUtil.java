package com.melrenia.util;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date and time formatting and parsing; "GMTZero" methods work in UTC, the others in the device's
 * time zone.
 */
public class DateTimeUtil {

	public static long getGMTOffsetHours() {
		return getGMTOffsetSeconds() / 3600;
	}

	public static long getGMTOffsetSeconds() {
		return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
	}

	public static Calendar getNow() {
		return Calendar.getInstance();
	}

	/** Now, moved to the given date (month 1 to 12). */
	public static Calendar getNow(String year, String month, String day) {
		Calendar c = Calendar.getInstance();
		c.set(Integer.parseInt(year.trim()), Integer.parseInt(month.trim()) - 1, Integer.parseInt(day.trim()));
		return c;
	}

	/** Start of today, in milliseconds. */
	public static long getUnixTimeToday() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	public static boolean isInToday(Date date) {
		return date.getTime() >= getUnixTimeToday() && date.getTime() < getUnixTimeToday() + 24 * 3600 * 1000L;
	}

	public static String getFormatString(String format) {
		return getFormatString(format, new Date());
	}

	public static String getFormatString(String format, Date date) {
		return new SimpleDateFormat(format, Locale.getDefault()).format(date);
	}

	public static String getFormatedDate(Date date, String format) {
		return getFormatString(format, date);
	}

	public static String getFormatedDateGMTZero(Date date, String format) {
		SimpleDateFormat f = new SimpleDateFormat(format, Locale.getDefault());
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(date);
	}

	/** A day label, e.g. 2024.03.05. */
	public static String getDateString(Date date) {
		return getFormatString("yyyy.MM.dd", date);
	}

	/** List time: the time today, month and day this year, the date before. */
	public static String getFormatStr4List(Context context, Date date) {
		if (isInToday(date)) return getFormatString("a h:mm", date);
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		c.setTime(date);
		return getFormatString(c.get(Calendar.YEAR) == year ? "MM.dd a h:mm" : "yy.MM.dd", date);
	}

	/** Expiry time of a timer post: the time today, otherwise month, day and time. */
	public static String getFormatStr4ListTimerSet(Context context, Date date) {
		return getFormatString(isInToday(date) ? "a h:mm" : "MM.dd a h:mm", date);
	}

	/** null when the text does not match the format. */
	public static Calendar toCalendar(String text, String format) {
		return parse(text, format, TimeZone.getDefault());
	}

	public static Calendar toCalendarGMTZero(String text, String format) {
		return parse(text, format, TimeZone.getTimeZone("GMT"));
	}

	private static Calendar parse(String text, String format, TimeZone tz) {
		if (text == null) return null;
		SimpleDateFormat f = new SimpleDateFormat(format, Locale.getDefault());
		f.setTimeZone(tz);
		try {
			Calendar c = Calendar.getInstance();
			c.setTime(f.parse(text));
			return c;
		} catch (ParseException e) {
			return null;
		}
	}

	/** The whole text is a real date in the format. */
	public static boolean isValid(String text, String format) {
		if (text == null) return false;
		SimpleDateFormat f = new SimpleDateFormat(format, Locale.getDefault());
		f.setLenient(false);
		java.text.ParsePosition pos = new java.text.ParsePosition(0);
		return f.parse(text, pos) != null && pos.getIndex() == text.length();
	}
}
