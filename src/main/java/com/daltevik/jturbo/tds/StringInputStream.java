package com.daltevik.jturbo.tds;

import java.io.IOException;
import java.io.InputStream;

/**
 * InputStream that returns the bytes of a string, in the platform charset, one at a time.
 */
public class StringInputStream extends InputStream {
    /**
     * May be null; read() then throws instead of returning end of stream.
     */
    String text;
    /**
     * The text's bytes in the platform charset, as getBytes() gives them to the result sets.
     */
    byte[] bytes;
    /**
     * Index of the next byte to return; it only grows.
     */
    int position = 0;

    public StringInputStream(String s) {
        text = s;
        bytes = s == null ? null : s.getBytes();
        position = 0;
    }

    public String getText() {
        return text;
    }

    /**
     * Each call returns one byte of the text as an int from 0 to 255.
     */
    public int read() throws IOException {
        if ( text == null )
                throw new IOException("stream was null");
        // End of the string.
        if ( position == bytes.length ) {
            // With the flag at zero, every read at or past the end returns -1 and position stays
            // at the length.
            if ( PacketException.TODO == 0 ) return ( -1 );
        }
        // If the flag is nonzero the end check does not return, and the array access throws
        // ArrayIndexOutOfBoundsException here.
        int next = bytes[position] & 0xff;
        position++;
        return ( next );
    }

    public String toString() {
        return ( getText() );
    }
}
