/*
 * Callback asking the UI to refresh for a request type and string arguments.
 */
package com.melrenia.nearbig.listener;

public interface RefreshUIListener {
	boolean refreshUI(int requesttype, String ...params);
}
