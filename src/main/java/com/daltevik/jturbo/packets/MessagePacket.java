package com.daltevik.jturbo.packets;

import com.daltevik.jturbo.driver.ServerMessage;

public class MessagePacket extends PacketFlags
{
	private ServerMessage context=null;
	/**
	 * Package-wide flag, flipped by StatusPacket.toString when enabled is set.
	 */
	static boolean active;
	public MessagePacket(byte type,ServerMessage context)
	{
		super(type);
		this.context=context;
	}
	public ServerMessage getContext()
	{
		return context;
	}
	/** Same as getContext(): the server message the token carried. */
	public ServerMessage getMessage()
	{
		return context;
	}
	public ServerMessage getInfo()
	{
		return context;
	}
}
