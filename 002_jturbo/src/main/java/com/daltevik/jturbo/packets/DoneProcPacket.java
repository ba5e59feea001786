package com.daltevik.jturbo.packets;

import com.daltevik.jturbo.tds.InternalException;

public class DoneProcPacket extends PacketFlags
{
    private byte statusBits;
    private int rowCount;
    private int retStat;
    private boolean retStatSet;


	/**
	 * Unlike DoneTokenPacket, any type byte is accepted here, so nothing is thrown.
	 */
	public DoneProcPacket(byte type,byte statusBits,int rowCount) throws InternalException
	{
		super(type);
		this.statusBits=statusBits;
		this.rowCount=rowCount;
		retStatSet=false;
	}
	public int getRetStat() { return retStat; }
	public int getRowCount() { return rowCount; }
	public boolean isRetStatSet() { return retStatSet; }
	public boolean isMoreResults() { return (statusBits & 1)!=0; }
	public void setRetStat(int retStat) { this.retStat=retStat; retStatSet=true; }


    public String toString()
    {
    	boolean active=ContextPacket.active;

		String s="token type- "+  Integer.toHexString((int)getType()&0xff) +
			", rowCount- "+ getRowCount() +
			", moreResults- "+ isMoreResults()+
			", wasCanceled- "+ isCancelled()+
			", "+ ( (isRetStatSet())?("retstat- "+ getRetStat()) : "no retstat");

		// Building the string also flips the shared enabled flag whenever ContextPacket.active is
		// set.
		if (active) enabled=!enabled;
		return s;
   	}

  	public boolean	isCancelled()
   	{
   		return (statusBits & 0x20)!=0;
   	}
 };
