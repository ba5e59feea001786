package com.daltevik.jturbo.tds;

import java.io.IOException;
import java.io.InputStream;

/**
 * InputStream that returns the characters of a string one at a time.
 */
public class StringInputStream extends InputStream {
    /**
     * May be null; read() then throws instead of returning end of stream.
     */
    String text;
    /**
     * Index of the next character to return; it only grows.
     */
    int position = 0;

    public StringInputStream(String s) {
        text = s;
        position = 0;
    }

    public String getText() {
        return text;
    }

    /**
     * Each call returns one UTF-16 char as an int from 0 to 65535, not a byte, so characters above
     * 0xff are not narrowed.
     */
    public int read() throws IOException {
        if ( text == null )
                throw new IOException("stream was null");
        // End of the string.
        if ( position == text.length() ) {
            // With the flag at zero, every read at or past the end returns -1 and position stays
            // at the length.
            if ( PacketException.TODO == 0 ) return ( -1 );
        }
        // If the flag is nonzero the end check does not return, and charAt throws
        // StringIndexOutOfBoundsException here.
        int next = text.charAt(position);
        position++;
        return ( next );
    }

    public String toString() {
        return ( getText() );
    }
}
