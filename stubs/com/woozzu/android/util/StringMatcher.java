/*
 * Small working replacement, written for this app, of the indexable list library's string
 * matcher (not served by any registry).
 */
package com.woozzu.android.util;

public class StringMatcher {
	private static final String INITIALS = "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ";

	/**
	 * true when keyword is found in value, ignoring case; a Hangul initial consonant in keyword
	 * also stands for any syllable that starts with it (e.g. "ㄱㅎ" is found in "김희").
	 */
	public static boolean match(String value, String keyword) {
		if (value == null || keyword == null) return false;
		for (int i = 0; i + keyword.length() <= value.length(); i++) {
			int j = 0;
			while (j < keyword.length() && matchChar(value.charAt(i + j), keyword.charAt(j))) j++;
			if (j == keyword.length()) return true;
		}
		return false;
	}

	private static boolean matchChar(char v, char k) {
		if (Character.toLowerCase(v) == Character.toLowerCase(k)) return true;
		int initial = INITIALS.indexOf(k);
		return initial >= 0 && v >= 0xAC00 && v <= 0xD7A3 && (v - 0xAC00) / 588 == initial;
	}
}
