// Replacement for the Live SDK (not served): OneDrive kept in a local folder (files dir/onedrive).
package com.microsoft.live;

import java.io.File;

/** A signed-in account: its token and the folder that holds its files. */
public class LiveConnectSession {
	final String accessToken;
	final File root;

	LiveConnectSession(String accessToken, File root) {
		this.accessToken = accessToken;
		this.root = root;
	}
}
