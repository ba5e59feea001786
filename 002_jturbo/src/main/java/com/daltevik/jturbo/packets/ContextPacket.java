package com.daltevik.jturbo.packets;

import com.daltevik.jturbo.driver.ServerMessage;

public class ContextPacket extends PacketFlags
{
	private ServerMessage context=null;
	/**
	 * Package-wide flag, flipped by DoneTokenPacket.toString when enabled is set.
	 */
	static boolean active;
	public ContextPacket(byte type,ServerMessage context)
	{
		super(type);
		this.context=context;
	}
	public ServerMessage getContext()
	{
		return context;
	}
}
