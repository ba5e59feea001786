package com.daltevik.jturbo.driver;

import com.daltevik.jturbo.packets.CursorInfoPacket;
import com.daltevik.jturbo.tds.TdsException;

/**
 * Builds the rows of a CursorResultSet. TdsLogin.read(RowBuilder) reads each column of a row
 * token (0xD1) by the type and length that getFormat() gives for it, and build() turns the
 * values into the row packet.
 */
public class RowBuilder {
    /**
     * Null until setFormat is called.
     */
    ParamBuffer format;

    public void setFormat(ParamBuffer format) {
        this.format = format;
    }

    public ParamBuffer getFormat() {
        return format;
    }

    /** One row: values[i] becomes column i + 1 of the packet. */
    public CursorInfoPacket build(Object[] values) throws TdsException {
        // The capacity equals values.length, so positions 1 to length are all in range and setItem
        // cannot throw here. Values are stored as given.
        CursorInfoPacket row = new CursorInfoPacket(values.length);
        for (int i = 0; i < values.length; i++) {
            row.setItem(values[i], i + 1);
        }
        return row;
    }
}
