/*
 * Limits an input field by encoded byte count rather than characters, falling back to EUC-KR when
 * the charset name is not accepted.
 */
package com.melrenia.util;

import android.text.InputFilter;
import android.text.Spanned;

import java.nio.charset.Charset;

/** Keeps a text field within maxBytes when encoded in the given charset. */
public class ByteLengthFilter implements InputFilter {

	private final int maxBytes;
	private final Charset charset;

	public ByteLengthFilter(int maxBytes, String charset) {
		this.maxBytes = maxBytes;
		Charset cs;
		try {
			cs = Charset.forName(charset);
		} catch (Exception e) {
			cs = Charset.forName("EUC-KR");
		}
		this.charset = cs;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		String kept = dest.subSequence(0, dstart).toString() + dest.subSequence(dend, dest.length());
		int room = maxBytes - kept.getBytes(charset).length;
		CharSequence in = source.subSequence(start, end);
		// null keeps the input as typed; otherwise the longest prefix that fits replaces it, e.g.
		// with 2 bytes of room a 3-byte character yields an empty result.
		if (in.toString().getBytes(charset).length <= room) return null;
		// the longest head of the input that fits
		int n = 0;
		while (n < in.length() && in.subSequence(0, n + 1).toString().getBytes(charset).length <= room) n++;
		return in.subSequence(0, n);
	}
}
