package com.melrenia.nearbig.error;

/**
 * A failed download; the subtypes tell why.
 */
public class DownloadException extends Exception {

	private static final long serialVersionUID = 1L;

	public DownloadException(String message) {
		super(message);
	}
}
