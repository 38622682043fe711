// Replacement for the Live SDK (not served): OneDrive kept in a local folder (files dir/onedrive).
package com.microsoft.live;

public interface LiveOperationListener {
	void onComplete(LiveOperation operation);

	void onError(LiveOperationException exception, LiveOperation operation);
}
