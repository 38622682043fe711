// Replacement for the Dropbox v1 SDK (not served): a session of the local Dropbox store.
package com.dropbox.client2.session;

import java.io.File;
import java.util.Locale;

public interface Session {
	enum AccessType { AUTO }

	AccessType getAccessType();

	String getAPIServer();

	Locale getLocale();

	boolean isLinked();

	/** Folder on this machine that holds the linked account's files. */
	File getLocalRoot();
}
