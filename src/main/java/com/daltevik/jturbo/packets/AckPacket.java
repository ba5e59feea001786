/*
 * Packet object with no payload whose type byte is fixed to 0xa9.
 */
package com.daltevik.jturbo.packets;

public class AckPacket extends PacketFlags
{
	public AckPacket()
	{
		super((byte)0xa9);
	}

}
