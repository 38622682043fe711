package com.melrenia.nearbig.protocol;

import java.io.IOException;

public class ConnectionNotFoundException extends IOException
{
	/**
	 * Constructs a {@code ConnectionNotFoundException} with no detail message.
	 */
	public ConnectionNotFoundException() {
		super();
	}
	
	/**
	 * Constructs a {@code ConnectionNotFoundException} instance with the
	 * specified detail message. A detail message is a {@code String} that
	 * describes this particular exception.
	 * 
	 * @param msg
	 *			String that describes the exception
	 */
	public ConnectionNotFoundException(String msg) {
		super(msg);
	}  
}
