/*
 * Checked exception with a message and optional cause, caught separately in
 * FileReceivingServer.run.
 */
package com.melrenia.punch;

public class IPhoneCorruptException extends Exception
{
	public IPhoneCorruptException(String mText)
	{
		super(mText);
	}

	public IPhoneCorruptException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
