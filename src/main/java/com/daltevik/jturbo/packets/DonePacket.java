package com.daltevik.jturbo.packets;

import com.daltevik.jturbo.tds.InternalException;

/**
 * Status bits, a row count and an optional return status. The bits read the same as in
 * StatusPacket, but any type byte is allowed.
 */
public class DonePacket extends PacketFlags
{
    private byte statusBits;
    /**
     * Kept as given even when hasCount() is false.
     */
    private int rowCount;
    private int retStat;
    private boolean retStatSet;


	/**
	 * Unlike StatusPacket, any type byte is accepted here, so nothing is thrown.
	 */
	public DonePacket(byte type,byte statusBits,int rowCount) throws InternalException
	{
		super(type);
		this.statusBits=statusBits;
		this.rowCount=rowCount;
		// Until setRetStat is called, getRetStat returns 0, so check isRetStatSet first.
		retStatSet=false;
	}
	public int getRetStat() { return retStat; }
	public int getRowCount() { return rowCount; }
	public boolean isRetStatSet() { return retStatSet; }
	/**
	 * Bit 0x01 means more results follow.
	 */
	public boolean isMoreResults() { return (statusBits & 1)!=0; }
	public void setRetStat(int retStat) { this.retStat=retStat; retStatSet=true; }


	/** Status bit 0x10: the row count is valid. */
	public boolean hasCount() { return (statusBits & 0x10)!=0; }

    public String toString()
    {
    	boolean active=MessagePacket.active;

		// The mask prints the type unsigned, so a type byte of -3 shows as fd, not fffffffd.
		String s="token type- "+  Integer.toHexString(getType()&0xff) +
			", rowCount- "+ getRowCount() +
			", moreResults- "+ isMoreResults()+
			", wasCanceled- "+ isCancelled()+
			", "+ ( (isRetStatSet())?("retstat- "+ getRetStat()) : "no retstat");

		// Building the string also flips the shared enabled flag whenever MessagePacket.active is
		// set.
		if (active) enabled=!enabled;
		return s;
   	}

  	public boolean	isCancelled()
   	{
   		return (statusBits & 0x20)!=0;
   	}
 };
