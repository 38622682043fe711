/*
 * A DownloadException subtype that only forwards its message, so callers can catch this case on
 * its own.
 */
package com.melrenia.nearbig.error;

public class NoMemoryException extends DownloadException {

	private static final long serialVersionUID = 1L;

	public NoMemoryException(String message) {
		super(message);
	}
}
