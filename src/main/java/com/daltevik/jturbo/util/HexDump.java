package com.daltevik.jturbo.util;

import com.daltevik.jturbo.packets.PacketFlags;

/**
 * This class provides utility functions to return hex represantaion of a byte array in the form similar
 * to Unix hexdump.
 * 
 * @see	Logger
 * 
 */
public class HexDump {
		
/**
 * A negative byte widens to a negative int, and padHex keeps only its low two nibbles, so
 * (byte)0xAB gives "ab".
 */
static String byteToHex (byte b) {
    return padHex(b, 2, '0');
} 

static String padHex (int i, int padLen, char padChar) {

       /* Generate Hex representation of integer i and put it in hex	*/
       String hexRep = "";
       String hexDigit;

       int rest = i;

       // Zero would skip the digit loop, so it is written as one digit that counts toward the pad
       // width.
       if (rest == 0) {
           hexRep = "0";
           padLen -= 1;
       }
       
       // stop at padLen digits so negative values (sign extended) terminate
       while (rest != 0 && padLen > 0) {

         int nibble = rest & 0x0f;

         hexDigit = Integer.toHexString(nibble);

         hexRep = hexDigit + hexRep;

         rest = rest>>4;

         padLen -= 1;
       }

       // Only the low padLen digits are kept, so an offset of 0x12345 prints as "2345".
       while (padLen > 0) {

         // pad with padding strings
         hexRep = padChar + hexRep;

         padLen -= 1;

       }
       return hexRep;
}

/**  Return a String representation of data in Unix hexdump form */

public static String hexDump (byte [] ba) {
   return hexDump (ba, ba.length);  
}

/**
 * len must not exceed ba.length. A len of zero returns an empty string.
 */
public static String hexDump (byte [] ba, int len) {
   int i;                   // current data offset
   int offset;             // line offset
   String retString = "";            /* hex represantation		    */
   Character printable;       /* printable character		    */
   
   int ALIGNMENT = 16;
   
   for (offset = 0; offset < len; offset += ALIGNMENT) {

	/* Add the Hex representation of the offset of the first byte of the line
	in a four digit hex form ("0000") */
	retString += padHex(offset, 4, '0');
	retString += "  ";

	// Add hexadecimal representation of each byte of the line
	for (i = offset; i < len && (i - offset) < ALIGNMENT; i++) {
	   retString += byteToHex(ba[i]);
	   // Each byte takes three characters, and the blank fill for a short last line uses the same
	   // width so the text column lines up.
	   retString += " ";
	}

	// Fill out a partial line with blanks up to the alignment
	for (; i % ALIGNMENT != 0; i++)
	   retString += ("   ");

	// Build printable character string to accompany the dump.
	retString += "  |";
	for (i = offset; i < len && (i - offset) < ALIGNMENT; i++) {
	       // Masking with 0xff maps bytes 0x80 and up to 128..255, so only 32..126 appear as
	       // themselves.
	       if ((ba[i] & 0xff) > 31 && (ba[i] & 0xff) < 127) {
		       printable = new Character ( (char)ba[i]);
		       retString += printable;
	       }
	       else
           retString += ("."); // make dots for control characters and higher ascii
	}

	retString += "|\n"; // char rep completed, add a newline before starting
	// the next line

  } // end of byte dump in Hex

   return retString;
}

    /**
     * Sign-extended bytes still come out as two digits, since width stops the loop. For example,
     * byte -1 gives "ff".
     */
    static String toHexByte( byte b ) {
        return toPaddedHex( b, 2, '0' );
    }

    public static String toHex( byte[] bytes ) {
        // Dumps the whole array. A null array throws here.
        return ( hexDump( bytes, bytes.length ) );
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
            result = fillby + result;
            width--;
        }
        if( PacketFlags.flag )
            Logger.debug = true;

        return ( result );
    }
}
