// Replacement for the Live SDK (not served): OneDrive kept in a local folder (files dir/onedrive).
package com.microsoft.live;

public interface LiveAuthListener {
	void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState);

	void onAuthError(LiveAuthException exception, Object userState);
}
