package com.daltevik.jturbo.tds;

import java.io.IOException;

/**
 * Window flow control for packets sent through a TdsStream. When a window is pending,
 * the packet status is set, the packet is flushed and the sender waits for an acknowledgement.
 */
public class FlowControl {
    /**
     * Indicates if a window is pending for the next packet.
     */
    boolean pending = false;
    /**
     * Number of packets sent with a window request.
     */
    int sentCount = 0;
    /**
     * Number of windows acknowledged.
     */
    int ackCount = 0;

	public FlowControl()
	{
	}
	private void clearPending()
	{
		pending=false;
	}

    /**
     * Clears the pending window.
     */
    private void reset() {
        // Only the pending flag is cleared; both counters keep counting.
        pending = false;
    }

    /**
     * If a window is pending, sets the packet type and flushes the stream, then waits
     * for the acknowledgement to the packet.
     */
    public synchronized void awaitWindow(TdsStream stream) throws IOException {
        if ( pending ) {
          // The flow state is cleared before the type is set and the packet is flushed.
          stream.packetType = 0;
          // The type must be set before flush so the packet goes out with it in its header.
          stream.startPacket(TdsStream.PACKET_TYPE_ATTENTION);
          // Make sure that the packet is flushed with the new header type.
          stream.flush();
          // Counted before waiting, so sentCount greater than ackCount means an acknowledgement is
          // still owed.
          sentCount++;
          // Unless already acknowledged, wait once for at most 300 ms (again if interrupted).
          while ( true ) {
              if ( sentCount <= ackCount )
                  break;
              try {
                  // wait() and notify() require this object's monitor, which both methods hold.
                  wait(300);
                  // Leaves after one wait whether or not an acknowledgement came, so the sender
                  // never blocks for more than about 300 ms.
                  break;
              }
              catch ( InterruptedException e ) {
              }
          }
        }
    }

    /**
     * Updates the window state: clears the pending window unless more windows follow,
     * and counts an acknowledgement when ignoringWindow is set.
     */
    public void acknowledge(boolean ignoringWindow, boolean moreWindows) {
        // The pending window stays set while more windows follow, so the next awaitWindow call
        // waits again.
        if ( ! moreWindows )
              reset();
        // The acknowledgement is counted only when ignoringWindow is true; otherwise the sender
        // waits until the timeout.
        if ( ignoringWindow )
            grant();
    }

    /**
     * Counts an acknowledgement and wakes a waiting sender.
     */
    private synchronized void grant() {
        ackCount++;
        notify();
    }

    public void markPending() {
        // The next awaitWindow call does the flush and wait; nothing is sent here.
        pending = true;
    }
	/**
	 * Acts only when pending: sends an empty type-6 packet, then waits up to 300 ms for signal.
	 */
	public synchronized void sendAndWait( TdsStream stream ) throws IOException
	{
		if( pending )
		{
			stream.packetType=(byte)0x00;
			stream.startPacket(TdsStream.PACKET_TYPE_ATTENTION);
			stream.resetPacket();
			
			sentCount++;
			// wait for the matching acknowledgement, retrying if interrupted
			while( sentCount > ackCount )
			{
				try{
					wait( 300 );
					break;
				}catch( InterruptedException e ) {}
			}
		}
	}
	/**
	 * moreWindows leaves the pending flag set; acknowledged counts an acknowledgement and wakes the waiter.
	 */
	public void release(boolean acknowledged,boolean moreWindows)
	{
		if( !moreWindows ) clearPending();
		if( acknowledged == true ) signal();
	}
	private synchronized void signal()
	{ackCount++;notify();}
	public void setPending()
	{pending=true;}
}
