/* Replacement for the punch rendezvous and relay server (com.melrenia.punch). */
package backend;

import java.io.Closeable;

final class PunchServer {
	static int port;

	static Closeable start(int p) throws java.io.IOException {
		port = p;
		return Backend.listen(p);
	}
}
