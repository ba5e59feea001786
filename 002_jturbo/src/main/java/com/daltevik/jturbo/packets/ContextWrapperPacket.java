package com.daltevik.jturbo.packets;

import com.daltevik.jturbo.driver.ServerMessage;

/**
 * Adds nothing to ContextPacket; differs only by its class.
 */
public class ContextWrapperPacket extends ContextPacket
{

	public ContextWrapperPacket(byte type,ServerMessage context)
	{
		super(type,context);
	}
}
