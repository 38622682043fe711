// Replacement for the Dropbox v1 SDK (not served): progress of a transfer.
package com.dropbox.client2;

public abstract class ProgressListener {
	public abstract void onProgress(long bytes, long total);

	/** Least time in ms between two onProgress calls. */
	public long progressInterval() {
		return 500;
	}
}
