// Replacement for the Live SDK (not served): OneDrive kept in a local folder (files dir/onedrive).
package com.microsoft.live;

public interface LiveDownloadOperationListener {
	void onDownloadCompleted(LiveDownloadOperation operation);

	void onDownloadFailed(LiveOperationException exception, LiveDownloadOperation operation);

	void onDownloadProgress(int totalBytes, int bytesRemaining, LiveDownloadOperation operation);
}
