/*
 * Checked exception carrying only a message, with two package-private static flags attached to the
 * class.
 */
package com.daltevik.jturbo.tds;

public class TdsException extends Exception
{
	static boolean verbose=false;
	static boolean enabled=false;
	
	public TdsException(String message)
	{
		super(message);
	}
	
}
