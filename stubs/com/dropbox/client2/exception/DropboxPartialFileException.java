// Replacement for the Dropbox v1 SDK (not served).
package com.dropbox.client2.exception;

public class DropboxPartialFileException extends DropboxException {
	public DropboxPartialFileException(String message) {
		super(message);
	}
}
