package com.daltevik.jturbo.packets;

import com.daltevik.jturbo.driver.ParamBuffer;

public class SessionRequestPacket extends PacketFlags
{
	ParamBuffer session=null;
	
	public SessionRequestPacket(ParamBuffer session)
	{
		// Shares type code 0xa0 with ColumnNamesPacket, so type alone cannot tell them apart.
		super((byte)0xa0);
		this.session=session;
	}
	public ParamBuffer getSession()
	{
		return session;
	}

}
