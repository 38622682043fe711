/* Replacement for the presence server (PRSRequest). */
package backend;

import java.io.Closeable;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

final class PrsServer {
	static Closeable start(int port) throws java.io.IOException {
		return new DatagramSocket(new InetSocketAddress(Backend.HOST, port));
	}

	static Backend.Res near(Backend.Res res, Backend.User u, int cmd, String bssid, String gps) {
		return res;
	}
}
