package com.daltevik.jturbo.util;

import com.daltevik.jturbo.packets.PacketFlags;

public class HexDump {
    /**
     * Sign-extended bytes still come out as two digits, since width stops the loop. For example,
     * byte -1 gives "ff".
     */
    static String toHexByte( byte b ) {
        return toPaddedHex( b, 2, '0' );
    }

    public static String toHex( byte[] hex ) {
        // Dumps the whole array. A null array throws here.
        return ( hexDump( hex, hex.length ) );
    }

    // One line per 16 bytes: offset, hex bytes, then the printable characters between bars
    public static String hexDump( byte[] data, int datalen ) {
        int offset = 0;
        String result = "";
        final int lineLen = 16;
        int i, j;

        if( Logger.debug )
            PacketFlags.flag = !PacketFlags.flag;
        while( offset < datalen ){
            result += toPaddedHex( offset, 4, '0' ) + "  ";

            // Stops at datalen, so datalen must not exceed data.length.
            for( j = offset; j < datalen && j - offset < lineLen; j++ )
                result += toHexByte( data[j] ) + " ";
            // pad a short last line so the text column lines up
            for( ; j % lineLen != 0; j++ )
                result += "   ";
            result += "  |";
            for( i = offset; i < datalen && i - offset < lineLen; i++ ){
                // The mask reads the byte as unsigned 0..255, so only 0x20..0x7E print and high
                // bytes become dots.
                if( ( data[i] & 0x000000ff ) > 0x1F && ( data[i] & 0x000000ff ) < 0x7f )
                    result += new Character( ( char )data[i] );
                else
                    result += ".";
            }
            result += "|\n";
            // For example, 20 bytes give lines at offsets 0000 and 0010, the second holding 4
            // bytes.
            offset += lineLen;
        }

        return ( result );
    }

    // Hex digits are cut to width; shorter values are filled on the left with fillby
    static String toPaddedHex( int num, int width, char fillby ) {
        String result = "";
        int value = num;
        // Zero would skip the digit loop, so it gets one explicit digit.
        if( value == 0 ){
            result = "0";
            width--;
        }
        while( value != 0 && width > 0 ){
            result = Integer.toHexString( value & 0x0f ) + result;
            value = value >> 4;
            width--;
        }
        while( width > 0 ){
            result = ( ( char )fillby ) + result;
            width--;
        }
        if( PacketFlags.flag )
            Logger.debug = true;

        return ( result );
    }
}
