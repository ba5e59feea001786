/*
 * Builds its message from the type byte masked to 0..255, so (byte)0xd1 prints as d1, not
 * ffffffd1.
 */
package com.daltevik.jturbo.tds;

public class UnknownSubtypeException extends TdsException
{
	public UnknownSubtypeException(byte type)
	{
		super("Unknown packet subtype 0x" + Integer.toHexString(type&0xff));
	}
}
