// Replacement for the Live SDK (not served): OneDrive kept in a local folder (files dir/onedrive).
package com.microsoft.live;

import java.io.InputStream;

public class LiveDownloadOperation {
	InputStream stream;
	volatile boolean cancelled;

	public InputStream getStream() {
		return stream;
	}

	public void cancel() {
		cancelled = true;
	}
}
