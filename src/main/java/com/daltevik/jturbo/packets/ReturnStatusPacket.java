package com.daltevik.jturbo.packets;

public class ReturnStatusPacket extends PacketFlags
{
	private int count;
	public ReturnStatusPacket(int count)
	{
		// Holds a single int count under fixed type code 0x79.
		super((byte)0x79);
		this.count=count;
	}
	public int getCount()
	{
		return count;
	}

	/** The procedure's return status, the one int the token carries. */
	public int getStatus()
	{
		return count;
	}
	public int getValue()
	{
		return count;
	}
	public boolean hasStatus()
	{
		return true;
	}
}
