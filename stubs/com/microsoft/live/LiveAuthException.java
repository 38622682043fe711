// Replacement for the Live SDK (not served): OneDrive kept in a local folder (files dir/onedrive).
package com.microsoft.live;

public class LiveAuthException extends Exception {
	public LiveAuthException(String message) {
		super(message);
	}
}
