package com.melrenia.nearbig.cloud.onedrive;

import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;

/**
 * Holds the OneDrive sign-in client, session and connect client for the process, shared by the
 * link screen, the selector and the transfer tasks.
 */
public class OneDriveConfig {
	/** Sign-in, offline access and read/write access to the drive. */
	public static final String[] SCOPES = { "wl.signin", "wl.basic", "wl.offline_access", "wl.skydrive_update" };

	private static OneDriveConfig _instance = null;

	private LiveAuthClient mAuthClient;
	private LiveConnectSession mSession;
	private LiveConnectClient mConnectClient;

	public static synchronized OneDriveConfig getInstance() {
		if (_instance == null) {
			_instance = new OneDriveConfig();
		}
		return _instance;
	}

	public LiveAuthClient getAuthClient() {
		return mAuthClient;
	}

	public void setAuthClient(LiveAuthClient client) {
		mAuthClient = client;
	}

	public LiveConnectSession getSession() {
		return mSession;
	}

	public void setSession(LiveConnectSession session) {
		mSession = session;
	}

	public LiveConnectClient getConnectClient() {
		return mConnectClient;
	}

	public void setConnectClient(LiveConnectClient client) {
		mConnectClient = client;
	}
}
