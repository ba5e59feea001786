/*
 * Carries column metadata under type byte 0xa0; getColumnNames reads the metadata's columnNames
 * field directly and returns that same array.
 */
package com.daltevik.jturbo.packets;

import com.daltevik.jturbo.driver.ColumnMetaData;

public class ColumnNamesPacket extends PacketFlags
{
	public ColumnMetaData info;
	public ColumnNamesPacket(ColumnMetaData info)
	{
		super((byte)0xa0);
		this.info=info;
	}
	public String[] getColumnNames()
	{
		return info.columnNames;
	}

}
