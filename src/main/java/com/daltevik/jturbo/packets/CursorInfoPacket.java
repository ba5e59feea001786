/*
 * Fixed-size table of one-based slots tagged with type byte 0xd1; getItem and setItem check the
 * position against the capacity given at construction, then shift it to a zero-based Vector index.
 */
package com.daltevik.jturbo.packets;

import com.daltevik.jturbo.tds.TdsException;
import java.util.Vector;

public class CursorInfoPacket extends PacketFlags
{
	Vector items=null;
	int capacity=-1;

	public CursorInfoPacket(int capacity)
	{
		super((byte)0xd1);
		this.capacity=capacity;
		this.items=new Vector(capacity);
		// setSize fills every slot with null, so setElementAt works at any valid position and
		// unset slots read back as null.
		this.items.setSize(capacity);
	}

	public Object getItem(int position) throws TdsException
	{
		// Valid positions are 1..capacity; with capacity 3, position 3 maps to element 2, while 0
		// or 4 throw.
		if (position<1 || position>capacity) throw new TdsException("Bad index "+ position);
		return items.elementAt(position-1);
	}
	public void setItem(Object o,int pos) throws TdsException
	{
		if (pos<1 || pos>capacity) throw new TdsException("Bad index "+ pos);
		items.setElementAt(o,pos-1);

	}
}
