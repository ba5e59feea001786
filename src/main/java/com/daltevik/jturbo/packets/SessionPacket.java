/*
 * Holds a ParamBuffer format under type byte 0xa1 and gives back the same reference from
 * getFormat.
 */
package com.daltevik.jturbo.packets;

import com.daltevik.jturbo.driver.ParamBuffer;

public class SessionPacket extends PacketFlags
{
	ParamBuffer format=null;

	public SessionPacket(ParamBuffer format)
	{
		super((byte)0xa1);
		this.format=format;
	}
	public ParamBuffer getFormat()
	{
		return this.format;
	}

}
