package com.daltevik.jturbo.packets;

import com.daltevik.jturbo.driver.ValueEncoder;

public class SessionRequestPacket extends PacketFlags
{
	ValueEncoder session=null;
	
	public SessionRequestPacket(ValueEncoder session)
	{
		// Shares type code 0xa0 with ColumnNamesPacket, so type alone cannot tell them apart.
		super((byte)0xa0);
		this.session=session;
	}
	public ValueEncoder getSession()
	{
		return session;
	}

}
