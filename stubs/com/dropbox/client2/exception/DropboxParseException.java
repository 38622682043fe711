// Replacement for the Dropbox v1 SDK (not served).
package com.dropbox.client2.exception;

public class DropboxParseException extends DropboxException {
	public DropboxParseException(String message) {
		super(message);
	}
}
