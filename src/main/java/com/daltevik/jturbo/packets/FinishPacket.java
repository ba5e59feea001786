/*
 * Packet object with no payload whose type byte is fixed to 0xae.
 */
package com.daltevik.jturbo.packets;

public class FinishPacket extends PacketFlags
{
	public FinishPacket()
	{
		super((byte)0xae);
	}

}
