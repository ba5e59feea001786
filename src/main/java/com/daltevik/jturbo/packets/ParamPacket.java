package com.daltevik.jturbo.packets;

public class ParamPacket extends PacketFlags
{
	/**
	 * Public and may be null.
	 */
	public byte data[]=null;
	public ParamPacket(byte type,byte payload[])
	{
		super(type);
		// Keeps the caller's array itself, so later changes to it show through.
		this.data=	payload;
	}
}
