package com.daltevik.jturbo.packets;

public class CountPacket extends PacketFlags
{
	private int count;
	public CountPacket(int count)
	{
		// Holds a single int count under fixed type code 0x79.
		super((byte)0x79);
		this.count=count;
	}
	public int getCount()
	{
		return count;
	}

}
