/*
 * Packet object holding one string under type byte 0xa4 and returning it unchanged.
 */
package com.daltevik.jturbo.packets;

public class TextPacket extends PacketFlags
{
	private String text=null;

	public TextPacket(String text)
	{
		super((byte)0xa4);
		this.text=text;
	}

	public String getText()
	{
		return text;
	}
}
