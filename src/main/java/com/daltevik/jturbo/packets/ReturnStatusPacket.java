package com.daltevik.jturbo.packets;

public class ReturnStatusPacket extends PacketFlags
{
	private int status;
	public ReturnStatusPacket(int status)
	{
		// Holds a single int status under fixed type code 0x79.
		super((byte)0x79);
		this.status=status;
	}
	/** The procedure's return status, the one int the token carries. */
	public int getStatus()
	{
		return status;
	}
	public boolean hasStatus()
	{
		// Always true, unlike DonePacket and StatusPacket, where the return status starts unset.
		return true;
	}
}
