/*
 * Holds a ParamBuffer format under type byte 0xa0, the same byte ColumnNamesPacket uses, so the
 * type byte alone does not tell the two apart.
 */
package com.daltevik.jturbo.packets;

import com.daltevik.jturbo.driver.ParamBuffer;

public class SessionRequestPacket extends PacketFlags
{
	ParamBuffer format=null;
	
	public SessionRequestPacket(ParamBuffer format)
	{
		super((byte)0xa0);
		this.format=format;
	}
	public ParamBuffer getFormat()
	{
		return format;
	}

}
