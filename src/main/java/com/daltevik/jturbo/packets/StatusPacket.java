/*
 * Completion status record that keeps the status bit field and row count as given. isMoreResults
 * tests bit 0x01, isCancelled tests bit 0x20, and hasCount tests bit 0x10. A return status is
 * optional: it stays unset until setRetStat stores a value and marks it present, and toString
 * prints it or "no retstat" accordingly.
 */
package com.daltevik.jturbo.packets;

import com.daltevik.jturbo.tds.InternalException;

public class StatusPacket extends PacketFlags
{
    private byte statusBits;
    private int rowCount;
    private int retStat;
    private boolean retStatSet;


	public StatusPacket(byte type,byte statusBits,int rowCount) throws InternalException
	{
		super(type);
		// Only type byte 0xff is accepted, which compares as -1 once the signed byte is widened;
		// any other type throws InternalException.
		if (type!=-1)
			throw new InternalException("Internal error");
		this.statusBits=statusBits;
		this.rowCount=rowCount;
		retStatSet=false;
	}
	public int getRetStat() { return retStat; }
	public int getRowCount() { return rowCount; }
	public boolean isRetStatSet() { return retStatSet; }
	public boolean isMoreResults() { return (statusBits & 1)!=0; }
	public void setRetStat(int retStat) { this.retStat=retStat; retStatSet=true; }


	/** Status bit 0x10: the row count is valid. */
	public boolean hasCount() { return (statusBits & 0x10)!=0; }

    public String toString()
    {
    	boolean active=MessagePacket.active;

		String s="token type- "+  Integer.toHexString(getType()&0xff) +
			", rowCount- "+ getRowCount() +
			", moreResults- "+ isMoreResults()+
			", wasCanceled- "+ isCancelled()+
			", "+ ( (isRetStatSet())?("retstat- "+ getRetStat()) : "no retstat");

		// Building the string also flips MessagePacket.active whenever the shared enabled flag is
		// set.
		if (enabled) MessagePacket.active=!active;
		return s;
   	}
   public boolean	isCancelled()
   	{
   		return (statusBits & 0x20)!=0;
   	}
 }
