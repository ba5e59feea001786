package com.daltevik.jturbo.tds;

/**
 * Base class to indicate some sort of packet exception.
 */
public class PacketException extends TdsException {
    /**
     * Package-private and mutable; nonzero values change the results of hexDump, toPaddedHex and
     * StringInputStream.read.
     */
    static int TODO = 0;// Guard flag checked by code in this package; normally zero.

    public PacketException(String s) {
        super(s);
    }
}
