// Replacement for the Dropbox v1 SDK (not served).
package com.dropbox.client2.exception;

public class DropboxIOException extends DropboxException {
	public DropboxIOException(String message) {
		super(message);
	}
}
