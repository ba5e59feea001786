package com.daltevik.jturbo.packets;

import com.daltevik.jturbo.driver.ValueEncoder;

public class SessionPacket extends PacketFlags
{
	ValueEncoder session=null;

	public SessionPacket(ValueEncoder session)
	{
		// 0xa1 differs from SessionRequestPacket's 0xa0, so the two are told apart by type.
		super((byte)0xa1);
		this.session=session;
	}
	public ValueEncoder getSession()
	{
		return this.session;
	}

}
