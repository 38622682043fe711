/* Replacement for the attachment file server (AttachFileRequest). */
package backend;

import java.io.Closeable;

final class FileServer {
	static Closeable start(int port) throws java.io.IOException {
		return Backend.listen(port);
	}

	static byte[] thumb(long fileId) {
		return null;
	}
}
