// Replacement for the Dropbox v1 SDK (not served): base of the store's errors.
package com.dropbox.client2.exception;

public class DropboxException extends Exception {
	public DropboxException(String message) {
		super(message);
	}
}
