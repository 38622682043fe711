/*
 * Holds one recurrence rule as public fields and converts it to and from RRULE text. parse clears
 * every field, splits the text at ';' and each part at its first '=', and sends each known name to
 * its field. toString writes the fields back in a fixed order, so running parse and then toString
 * can reorder parts. Each array field has a matching count field, and toString writes only the
 * first count entries of each array.
 */
package com.melrenia.pim;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/**
 * A repeat rule in the RFC 2445/5545 RRULE form ("FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,2TU;UNTIL=...").
 * parse() fills the public fields, which callers read and change, and toString() writes the rule
 * back. Weekdays in byday are java.util.Calendar's SUNDAY..SATURDAY; bydayNum holds the ordinal
 * written before each weekday ("2TU" gives 2, "-1FR" gives -1, a bare "MO" gives 0).
 * Parts not kept in a field (COUNT, WKST, BYHOUR...) are written back as they were read.
 */
public class EventRecurrence {

	public static final int SECONDLY = 1;
	public static final int MINUTELY = 2;
	public static final int HOURLY = 3;
	public static final int DAILY = 4;
	public static final int WEEKLY = 5;
	public static final int MONTHLY = 6;
	public static final int YEARLY = 7;

	/**
	 * Index i holds the name of frequency i + 1, so freq 0 has no name.
	 */
	private static final String[] FREQS = {"SECONDLY", "MINUTELY", "HOURLY", "DAILY", "WEEKLY", "MONTHLY", "YEARLY"};
	/**
	 * Index 0 is SU, so Calendar.SUNDAY + index gives the Calendar day.
	 */
	private static final String[] DAYS = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};

	public int freq;
	/**
	 * The raw text after UNTIL=, with no date check.
	 */
	public String until;
	/** 0 when the rule gives none (every period). */
	public int interval;

	public int[] byday;
	public int[] bydayNum;
	public int bydayCount;
	public int[] bymonthday;
	public int bymonthdayCount;
	public int[] bymonth;
	public int bymonthCount;
	public int[] bysetpos;
	public int bysetposCount;

	/**
	 * Parts with unknown names, kept as NAME=value with the name upper-cased and both sides
	 * trimmed.
	 */
	private final ArrayList<String> otherParts = new ArrayList<String>();

	/** Reads a rule; a part or value that cannot be read is left out. */
	public void parse(String recur) {
		freq = 0;
		until = null;
		interval = 0;
		bydayCount = bymonthdayCount = bymonthCount = bysetposCount = 0;
		byday = bydayNum = bymonthday = bymonth = bysetpos = null;
		otherParts.clear();
		if (recur == null) {
			return;
		}
		for (String part : recur.split(";")) {
			int eq = part.indexOf('=');
			// A part with no '=', or with nothing before it, is dropped.
			if (eq <= 0) {
				continue;
			}
			String name = part.substring(0, eq).trim().toUpperCase(Locale.US);
			String value = part.substring(eq + 1).trim();
			if (name.equals("FREQ")) {
				for (int i = 0; i < FREQS.length; ++i) {
					if (FREQS[i].equalsIgnoreCase(value)) {
						// An unknown FREQ leaves freq at 0, which toString leaves out.
						freq = i + 1;
					}
				}
			} else if (name.equals("UNTIL")) {
				until = value;
			} else if (name.equals("INTERVAL")) {
				int[] v = parseInts(value);
				// Only the first number is kept: "2,3" gives 2 and "x" gives 0.
				interval = v.length > 0 ? v[0] : 0;
			} else if (name.equals("BYDAY")) {
				parseByday(value);
			} else if (name.equals("BYMONTHDAY")) {
				bymonthday = parseInts(value);
				bymonthdayCount = bymonthday.length;
			} else if (name.equals("BYMONTH")) {
				bymonth = parseInts(value);
				bymonthCount = bymonth.length;
			} else if (name.equals("BYSETPOS")) {
				bysetpos = parseInts(value);
				bysetposCount = bysetpos.length;
			} else {
				// The name is already upper-cased here, so "count=5" comes back as "COUNT=5".
				otherParts.add(name + "=" + value);
			}
		}
	}

	private void parseByday(String value) {
		String[] items = value.split(",");
		int[] days = new int[items.length];
		int[] nums = new int[items.length];
		int n = 0;
		for (String item : items) {
			item = item.trim().toUpperCase(Locale.US);
			if (item.length() < 2) {
				continue;
			}
			// The last two letters name the day and the rest is the ordinal: "-1FR" gives day
			// index 5 and ordinal "-1".
			int day = indexOf(DAYS, item.substring(item.length() - 2));
			String num = item.substring(0, item.length() - 2);
			try {
				// A bad ordinal skips the item. The value written to nums[n] is then overwritten
				// by the next item, because n does not move.
				nums[n] = num.length() == 0 ? 0 : Integer.parseInt(num.startsWith("+") ? num.substring(1) : num);
			} catch (NumberFormatException e) {
				continue;
			}
			if (day >= 0) {
				// Example: "TU" has index 2 and is stored as Calendar.SUNDAY + 2, which is
				// Calendar.TUESDAY. An unknown day code is skipped.
				days[n++] = Calendar.SUNDAY + day;
			}
		}
		// Trimmed to the items kept, so after parse the count matches both arrays.
		byday = Arrays.copyOf(days, n);
		bydayNum = Arrays.copyOf(nums, n);
		bydayCount = n;
	}

	private static int[] parseInts(String value) {
		String[] items = value.split(",");
		int[] out = new int[items.length];
		int n = 0;
		for (String item : items) {
			try {
				String s = item.trim();
				// A leading '+' is dropped before parsing: "1,x,+3" gives [1, 3].
				out[n] = Integer.parseInt(s.startsWith("+") ? s.substring(1) : s);
				n++;
			} catch (NumberFormatException e) {
			}
		}
		return Arrays.copyOf(out, n);
	}

	private static int indexOf(String[] arr, String s) {
		for (int i = 0; i < arr.length; ++i) {
			if (arr[i].equals(s)) {
				return i;
			}
		}
		return -1;
	}

	/** Converts a byday value to java.util.Calendar's day of week. */
	public static int day2CalendarDay(int day) {
		// toString calls this, so a byday value outside SUNDAY..SATURDAY makes toString throw.
		if (day < Calendar.SUNDAY || day > Calendar.SATURDAY) {
			throw new IllegalArgumentException("bad day argument: " + day);
		}
		return day;
	}

	/** The rule as RRULE text, from the current field values. */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (freq >= SECONDLY && freq <= YEARLY) {
			sb.append("FREQ=").append(FREQS[freq - 1]).append(';');
		}
		if (until != null) {
			sb.append("UNTIL=").append(until).append(';');
		}
		if (interval > 0) {
			sb.append("INTERVAL=").append(interval).append(';');
		}
		for (String part : otherParts) {
			sb.append(part).append(';');
		}
		if (bydayCount > 0) {
			sb.append("BYDAY=");
			for (int i = 0; i < bydayCount; ++i) {
				if (i > 0) {
					sb.append(',');
				}
				// No ordinal is written when bydayNum is null, shorter than bydayCount, or holds 0
				// at that entry. Ordinals 2 and 0 with TU and MO give "2TU,MO".
				if (bydayNum != null && i < bydayNum.length && bydayNum[i] != 0) {
					sb.append(bydayNum[i]);
				}
				sb.append(DAYS[day2CalendarDay(byday[i]) - Calendar.SUNDAY]);
			}
			sb.append(';');
		}
		appendInts(sb, "BYMONTHDAY", bymonthday, bymonthdayCount);
		appendInts(sb, "BYMONTH", bymonth, bymonthCount);
		appendInts(sb, "BYSETPOS", bysetpos, bysetposCount);
		// Drops the trailing ';'. When no field is set, the result has no parts.
		if (sb.length() > 0) {
			sb.setLength(sb.length() - 1);
		}
		return sb.toString();
	}

	private static void appendInts(StringBuilder sb, String name, int[] values, int count) {
		// A count of 0 or less writes nothing, even when the array holds values.
		if (count <= 0) {
			return;
		}
		sb.append(name).append('=');
		for (int i = 0; i < count; ++i) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append(values[i]);
		}
		sb.append(';');
	}
}
