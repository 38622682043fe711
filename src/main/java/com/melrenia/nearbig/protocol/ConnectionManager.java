package com.melrenia.nearbig.protocol;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * Opens the TCP connections of the file transfers.
 */
public class ConnectionManager {

	private static ConnectionManager _instance = null;

	public static synchronized ConnectionManager getInstance() {
		if (_instance == null)
			_instance = new ConnectionManager();
		return _instance;
	}

	/**
	 * timeout is the connect timeout in ms (0 waits as long as the system does).
	 */
	public SocketAdapter openSocketConnection(String host, int port, int timeout, boolean bSSL) throws IOException {
		Socket s = bSSL ? SSLSocketFactory.getDefault().createSocket() : new Socket();
		try {
			s.connect(new InetSocketAddress(host, port), timeout);
		} catch (IOException e) {
			s.close();
			throw e;
		}
		return new SocketAdapter(s);
	}
}
