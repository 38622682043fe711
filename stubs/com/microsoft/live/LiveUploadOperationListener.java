// Replacement for the Live SDK (not served): OneDrive kept in a local folder (files dir/onedrive).
package com.microsoft.live;

public interface LiveUploadOperationListener {
	void onUploadCompleted(LiveOperation operation);

	void onUploadFailed(LiveOperationException exception, LiveOperation operation);

	void onUploadProgress(int totalBytes, int bytesRemaining, LiveOperation operation);
}
