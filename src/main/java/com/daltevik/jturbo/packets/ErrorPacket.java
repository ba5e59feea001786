package com.daltevik.jturbo.packets;

import com.daltevik.jturbo.driver.ServerMessage;

/**
 * Adds nothing to MessagePacket; differs only by its class.
 */
public class ErrorPacket extends MessagePacket
{

	/**
	 * Only the class sets it apart, so an instanceof test is what separates errors from other
	 * messages.
	 */
	public ErrorPacket(byte type,ServerMessage message)
	{
		super(type,message);
	}
}
