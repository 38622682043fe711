/*
 * Converts alarm offsets between a minute count and a short text form, and maps Calendar weekday
 * constants to two-letter codes.
 */
package com.melrenia.util;

import java.util.Calendar;

public class CalendarUtil {
	public static String parseAlrimStrFromAlrimMinutes(int alrimminutes) {
		String strAlrim = null;
		if (alrimminutes >= 0) {
			// Picks the largest unit that divides evenly: 0 gives "r", 1440 gives "d1", 120 gives
			// "h2", 90 gives "m90"; negative input returns null.
			if (alrimminutes == 0)
				strAlrim = "r";
			else if (alrimminutes%(24*60) == 0)
				strAlrim = "d" + (alrimminutes / (24*60));
			else if (alrimminutes%60 == 0)
				strAlrim = "h" + (alrimminutes / 60);
			else
				strAlrim = "m" + alrimminutes;
		}
		return strAlrim;
	}
	
	public static int parseAlrimMinutesFromAlrimStr(String timeStr) {
		// -1 marks null, blank or unknown-prefix input; a non-numeric suffix makes
		// Integer.parseInt throw NumberFormatException.
		int iRet = -1;
		if (timeStr != null && timeStr.trim().length() > 0) {
			String s = timeStr.trim();
			if (s.startsWith("r"))
				iRet = 0;
			else if (s.startsWith("m"))
				iRet = Integer.parseInt(s.substring(1));
			else if (s.startsWith("h"))
				iRet = Integer.parseInt(s.substring(1)) * 60;
			else if (s.startsWith("d"))
				iRet = Integer.parseInt(s.substring(1)) * 60 * 24;
		}
		return iRet;
	}
	
	public static String getWeek2Char(int intWeek) {
		String sRet = null;
		// Values outside Calendar.SUNDAY to Calendar.SATURDAY leave the result null.
		switch(intWeek) {
		case Calendar.SUNDAY:
			sRet = "SU";
			break;
		case Calendar.MONDAY:
			sRet = "MO";
			break;
		case Calendar.TUESDAY:
			sRet = "TU";
			break;
		case Calendar.WEDNESDAY:
			sRet = "WE";
			break;
		case Calendar.THURSDAY:
			sRet = "TH";
			break;
		case Calendar.FRIDAY:
			sRet = "FR";
			break;
		case Calendar.SATURDAY:
			sRet = "SA";
			break;
		}
		return sRet;
	}
}
