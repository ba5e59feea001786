package com.daltevik.jturbo.packets;

public class BinaryPacket extends PacketFlags
{
	public byte payload[]=null;
	public BinaryPacket(byte type,byte payload[])
	{
		super(type);
		// Keeps the caller's array itself, so later changes to it show through.
		this.payload=	payload;
	}
}
