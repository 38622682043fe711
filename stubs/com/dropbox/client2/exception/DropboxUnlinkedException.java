// Replacement for the Dropbox v1 SDK (not served).
package com.dropbox.client2.exception;

public class DropboxUnlinkedException extends DropboxException {
	public DropboxUnlinkedException(String message) {
		super(message);
	}
}
