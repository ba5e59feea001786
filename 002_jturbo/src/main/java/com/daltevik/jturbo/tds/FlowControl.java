package com.daltevik.jturbo.tds;

import java.io.IOException;

public class FlowControl
{
	boolean pending=false;
	int sent=0;
	int acked=0;
	public FlowControl()
	{
	}
	private void clearPending()
	{
		pending=false;
	}
	/**
	 * Acts only when pending: sends an empty type-6 packet, then waits up to 300 ms for signal.
	 */
	public void sendAndWait( TdsStream out ) throws IOException
	{
		if( pending )
		{
			out.packetStatus=(byte)0x00;
			out.startPacket((byte)6);
			out.resetPacket();
			
			sent++;
			// wait for the matching acknowledgement, retrying if interrupted
			while( sent > acked )
			{
				try{
					wait( 300 );
					break;
				}catch( InterruptedException e ) {}
			}
		}
	}
	/**
	 * nofin leaves the pending flag set; pk counts an acknowledgement and wakes the waiter.
	 */
	public void release(boolean pk,boolean nofin)
	{
		if( !nofin ) clearPending();
		if( pk == true ) signal();
	}
	private void signal()
	{acked++;notify();}
	public void setPending()
	{pending=true;}
}
