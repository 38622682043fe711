/*
 * Wraps an already connected Socket: setSocketOption turns one-byte option codes into the matching
 * Socket setter, and the stream and close methods pass straight through to that socket.
 */
package com.melrenia.nearbig.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A TCP connection with the options of a socket connection: DELAY, LINGER, KEEPALIVE, RCVBUF, SNDBUF.
 */
public class SocketAdapter {

	public static final byte DELAY = 0;
	public static final byte LINGER = 1;
	public static final byte KEEPALIVE = 2;
	public static final byte RCVBUF = 3;
	public static final byte SNDBUF = 4;

	private final Socket _socket;

	public SocketAdapter(Socket socket) {
		_socket = socket;
	}

	public void setSocketOption(byte option, int value) throws IOException {
		switch (option) {
		// Value 0 turns TCP_NODELAY on, so small writes go out without batching; any other value
		// leaves batching on.
		case DELAY: _socket.setTcpNoDelay(value == 0); break;
		// A positive value enables linger for that many seconds; zero or a negative value turns
		// linger off.
		case LINGER: _socket.setSoLinger(value > 0, value); break;
		case KEEPALIVE: _socket.setKeepAlive(value != 0); break;
		case RCVBUF: _socket.setReceiveBufferSize(value); break;
		case SNDBUF: _socket.setSendBufferSize(value); break;
		default: throw new IllegalArgumentException("socket option " + option);
		}
	}

	public InputStream openInputStream() throws IOException {
		return _socket.getInputStream();
	}

	public OutputStream openOutputStream() throws IOException {
		return _socket.getOutputStream();
	}

	public void close() throws IOException {
		_socket.close();
	}
}
