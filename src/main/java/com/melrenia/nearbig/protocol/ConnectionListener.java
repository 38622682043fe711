/*
 * Callbacks for a connection opening, closing, writing requests, receiving responses and changing
 * configuration, plus a configuration check.
 */
package com.melrenia.nearbig.protocol;

public interface ConnectionListener {
	public void connectionOpened();
	public void connectionClosed();
	public void requestWritten();
	public void responseReceived();
	public void connectionConfigurationChanged();
	public boolean isConnectionConfigurationAllowed(String config);
}
