package com.melrenia.util;

import java.util.ArrayList;

public class StringUtil {

	/** Splits on the literal delimiter, keeping every empty token (also trailing ones); null gives null. */
	public static String[] splitKeepingEmpty(String s, String delim) {
		if (s == null) return null;
		ArrayList<String> tok = new ArrayList<String>();
		int from = 0, at;
		while ((at = s.indexOf(delim, from)) >= 0) {
			tok.add(s.substring(from, at));
			from = at + delim.length();
		}
		tok.add(s.substring(from));
		return tok.toArray(new String[tok.size()]);
	}

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/** With nullAsEmpty, null equals "". */
	public static boolean equalsIgnoreCase(String a, String b, boolean nullAsEmpty) {
		if (nullAsEmpty) {
			if (a == null) a = "";
			if (b == null) b = "";
		}
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	public static String trimLeft(String s, char c) {
		int i = 0;
		while (i < s.length() && s.charAt(i) == c) i++;
		return s.substring(i);
	}
}
