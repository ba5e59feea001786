package com.daltevik.jturbo.packets;

import com.daltevik.jturbo.driver.ServerMessage;

public class MessagePacket extends PacketFlags
{
	/**
	 * May be null, and is kept and returned as given.
	 */
	private ServerMessage message=null;
	/**
	 * Package-wide flag, flipped by StatusPacket.toString when enabled is set.
	 */
	static boolean active;
	public MessagePacket(byte type,ServerMessage message)
	{
		super(type);
		this.message=message;
	}
	public ServerMessage getMessage()
	{
		return message;
	}
}
