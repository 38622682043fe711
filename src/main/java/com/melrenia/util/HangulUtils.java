package com.melrenia.util;

/** Hangul character tests for the initial-sound (choseong) search. */
public class HangulUtils {

	/** A consonant jamo (ㄱ to ㅎ) as typed for an initial-sound search. */
	public static boolean isInitialSound(char c) {
		return c >= '\u3131' && c <= '\u314E';
	}

	/** A Hangul syllable or jamo. */
	public static boolean isHangul(char c) {
		return (c >= '\uAC00' && c <= '\uD7A3') || (c >= '\u1100' && c <= '\u11FF') || (c >= '\u3130' && c <= '\u318F');
	}
}
