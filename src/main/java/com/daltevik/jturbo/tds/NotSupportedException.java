/*
 * TdsException whose message is a fixed prefix followed by the name of the unsupported item.
 */
package com.daltevik.jturbo.tds;

public class NotSupportedException extends TdsException
{
	public NotSupportedException(String what)
	{
		super("Not Supported:  "+ what);
	}
	
}
