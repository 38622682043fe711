package com.melrenia.nearbig.protocol;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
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
		if (s instanceof SSLSocket && android.os.Build.VERSION.SDK_INT >= 24) { // the setter exists from API 24
			SSLParameters params = ((SSLSocket) s).getSSLParameters();
			params.setEndpointIdentificationAlgorithm("HTTPS");
			((SSLSocket) s).setSSLParameters(params);
		}
		try {
			s.connect(new InetSocketAddress(host, port), timeout);
		} catch (IOException e) {
			s.close();
			throw e;
		}
		return new SocketAdapter(s);
	}
}
