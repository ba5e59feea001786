package com.daltevik.jturbo.tds;

/**
 * The server sent something the protocol does not allow at that point.
 */
public class TdsProtocolException extends TdsException
{
	/**
	 * Takes only a message; no cause is attached here.
	 */
	public TdsProtocolException(String message)
	{
		super(message);
	}
}
