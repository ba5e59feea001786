/*
 * TdsException whose message is a fixed prefix, optionally followed by a colon and the caller's
 * description.
 */
package com.daltevik.jturbo.tds;

public class InternalException extends TdsException
{
	public InternalException()
	{
		super("Unexcepted Exception");
	}
	public InternalException(String badThing)
	{
		super("Unexcepted Exception: "+ badThing);
	}
	
}
