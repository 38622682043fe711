// Replacement for the Dropbox v1 SDK (not served).
package com.dropbox.client2.exception;

public class DropboxFileSizeException extends DropboxException {
	public DropboxFileSizeException(String message) {
		super(message);
	}
}
