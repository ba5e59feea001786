package com.daltevik.jturbo.tds;

/**
 * An UnknownPacketException can be thrown when receiving a packet when the
 * packet type is unknown.
 */
public class UnknownPacketException extends PacketException {

    public UnknownPacketException(byte type, byte[] header) {
        // The byte is masked before Integer.toHexString, so type 0x8c prints as "8c".
        super("Unknown packet type 0x" + Integer.toHexString(type & 0xff) +
                "\nPacket header is \n" + hexDump(header)
        );
    }

    /**
     * The byte widens to an int with sign extension, so 0x80 arrives as -128. The width of 2 in
     * toPaddedHex keeps only the low two hex digits, so that value prints as "80", and 0x05 prints
     * as "05".
     */
    static String toHex(byte b) { return toPaddedHex(b, 2, '0'); }

    /**
     * A hex dump utility for debugging packet stuff.
     */
    static String hexDump(byte[] bytes) {
        // i is the offset of the first byte on the current output line, and it is always a
        // multiple of bytesPerLine.
        int i = 0;
        String s = "";
        int bytesPerLine = 16;


        if ( TODO == 0 ) {
            i = 0;
            // For each visual line of output.
            while ( i < bytes.length ) {
                // Put in the line number at the start, bump for next line.
                s += toPaddedHex(i, 4, '0') + "  ";
                // For all the bytes that fit on the visual line.
                int j = i;
                // Stops at the end of the array or after sixteen bytes. j is left one past the
                // last byte shown.
                while ( true ) {
                    if ( j >= bytes.length )
                        break;
                    if ( ( j - i ) >= bytesPerLine )
                        break;

                    // Show the byte as a hex #, pad if necessary.
                    s += toHex(bytes[j]) + " ";
                    j++;
                }
                // Pad spacing for eg last line.
                while ( ( j % bytesPerLine ) != 0 ) {
                    // Each missing byte gets three spaces, the width of two hex digits plus the
                    // separator, so the ASCII column lines up. On a full line j is already i+16, a
                    // multiple of 16, and no padding is added. With 257 bytes the last line shows
                    // one byte followed by fifteen blanks.
                    s += "   ";
                    j++;
                }

                // Add on the ascii section.
                s += "  |";
                // k walks over the same bytes as the hex column, with the same two limits.
                int k = i;
                while ( true ) {
                    if ( ( k - i ) >= bytesPerLine )
                        break;

                    // Only bytes from 0x20 to 0x7e print as themselves below. The mask keeps bytes
                    // of 0x80 and above out of that range, so they show as dots, like control
                    // codes.
                    if ( k >= bytes.length )
                        break;

                    // Show the byte as an ASCII code, pad if necessary.
                    if ( ( bytes[k] & 0xff ) > 0x1f && ( bytes[k] & 0xff ) < 0x7f )
                        s += new Character((char) bytes[k]);
                    else
                        s += ".";
                    k++;
                }
                s += "|\n";
                // Advancing by a whole line keeps i a multiple of 16, which the padding loop above
                // relies on.
                i += bytesPerLine;
            }
        }
        return s;
    }

    /**
     * Hex digit conversion utility with padding.
     */
    static String toPaddedHex(int i, int pad, char padchar) {
        String s = "";
        // width counts the digit positions still free. It drops by one for each digit and for each
        // pad character.
        int width = pad;

        if ( TODO == 0 ) {
            // Handle a tricky special case first.
            if ( i == 0 ) {
                // Zero would leave the digit loop at once with no digit. Taking one position here
                // makes pad 0 give "0" rather than "", and pad 4 give "0000".
                s = "0"; width--;
            }
            else {
                // Not zero.  Loop till the integer reaches 0 or width expires.
                while ( true ) {
                    // Digits come out lowest first and the loop stops when width runs out, so only
                    // the low pad digits survive: 0x10000 with pad 4 gives "0000". A negative
                    // number never reaches zero under the arithmetic shift, so it always fills
                    // every position, for example -1 with pad 2 gives "ff".
                    if ( i == 0 || width <= 0 )
                        break;
                    else {
                        // Take the bottom 4 bits as a hex digit & prepend to String.
                        s = Integer.toHexString(i & 0xf) + s;

                        // Next 4 bits.
                        // Caters for -ve nums assuming 2's complement system.
                        i >>= 4;
                        width--;
                    }
                }
            }
            // Add padding.
            while ( true ) {
                // Padding is prepended until width is used up, so 5 with pad 2 becomes "05" and
                // 0x1a with pad 4 becomes "001a".
                if ( width <= 0 )
                    break;
                else {
                    s = padchar + s; width--;
                }
            }
        }
        return s;
    }

    public static void main(String[] args) throws UnknownPacketException {
        // 257 bytes make sixteen full lines plus a seventeenth holding one byte at offset 0100.
        // This exercises the padding of a short last line.
        byte[] byteArray = new byte[257];
        // Elements 0 and 256 keep their default of zero; the assignments fill every element
        // between them.
        byteArray[0 + 1] = 0x01;
        byteArray[1 + 1] = 0x02;
        byteArray[2 + 1] = 0x03;
        byteArray[3 + 1] = 0x04;
        byteArray[4 + 1] = 0x05;
        byteArray[5 + 1] = 0x06;
        byteArray[6 + 1] = 0x07;
        byteArray[7 + 1] = 0x08;
        byteArray[8 + 1] = 0x09;
        byteArray[9 + 1] = 0x0a;
        byteArray[10 + 1] = 0x0b;
        byteArray[11 + 1] = 0x0c;
        byteArray[12 + 1] = 0x0d;
        byteArray[13 + 1] = 0x0e;
        byteArray[14 + 1] = 0x0f;
        byteArray[15 + 1] = 0x10;
        byteArray[16 + 1] = 0x11;
        byteArray[17 + 1] = 0x12;
        byteArray[18 + 1] = 0x13;
        byteArray[19 + 1] = 0x14;
        byteArray[20 + 1] = 0x15;
        byteArray[21 + 1] = 0x16;
        byteArray[22 + 1] = 0x17;
        byteArray[23 + 1] = 0x18;
        byteArray[24 + 1] = 0x19;
        byteArray[25 + 1] = 0x1a;
        byteArray[26 + 1] = 0x1b;
        byteArray[27 + 1] = 0x1c;
        byteArray[28 + 1] = 0x1d;
        byteArray[29 + 1] = 0x1e;
        byteArray[30 + 1] = 0x1f;
        byteArray[31 + 1] = 0x20;
        byteArray[32 + 1] = 0x21;
        byteArray[33 + 1] = 0x22;
        byteArray[34 + 1] = 0x23;
        byteArray[35 + 1] = 0x24;
        byteArray[36 + 1] = 0x25;
        byteArray[37 + 1] = 0x26;
        byteArray[38 + 1] = 0x27;
        byteArray[39 + 1] = 0x28;
        byteArray[40 + 1] = 0x29;
        byteArray[41 + 1] = 0x2a;
        byteArray[42 + 1] = 0x2b;
        byteArray[43 + 1] = 0x2c;
        byteArray[44 + 1] = 0x2d;
        byteArray[45 + 1] = 0x2e;
        byteArray[46 + 1] = 0x2f;
        byteArray[47 + 1] = 0x30;
        byteArray[48 + 1] = 0x31;
        byteArray[49 + 1] = 0x32;
        byteArray[50 + 1] = 0x33;
        byteArray[51 + 1] = 0x34;
        byteArray[52 + 1] = 0x35;
        byteArray[53 + 1] = 0x36;
        byteArray[54 + 1] = 0x37;
        byteArray[55 + 1] = 0x38;
        byteArray[56 + 1] = 0x39;
        byteArray[57 + 1] = 0x3a;
        byteArray[58 + 1] = 0x3b;
        byteArray[59 + 1] = 0x3c;
        byteArray[60 + 1] = 0x3d;
        byteArray[61 + 1] = 0x3e;
        byteArray[62 + 1] = 0x3f;
        byteArray[63 + 1] = 0x40;
        byteArray[64 + 1] = 0x41;
        byteArray[65 + 1] = 0x42;
        byteArray[66 + 1] = 0x43;
        byteArray[67 + 1] = 0x44;
        byteArray[68 + 1] = 0x45;
        byteArray[69 + 1] = 0x46;
        byteArray[70 + 1] = 0x47;
        byteArray[71 + 1] = 0x48;
        byteArray[72 + 1] = 0x49;
        byteArray[73 + 1] = 0x4a;
        byteArray[74 + 1] = 0x4b;
        byteArray[75 + 1] = 0x4c;
        byteArray[76 + 1] = 0x4d;
        byteArray[77 + 1] = 0x4e;
        byteArray[78 + 1] = 0x4f;
        byteArray[79 + 1] = 0x50;
        byteArray[80 + 1] = 0x51;
        byteArray[81 + 1] = 0x52;
        byteArray[82 + 1] = 0x53;
        byteArray[83 + 1] = 0x54;
        byteArray[84 + 1] = 0x55;
        byteArray[85 + 1] = 0x56;
        byteArray[86 + 1] = 0x57;
        byteArray[87 + 1] = 0x58;
        byteArray[88 + 1] = 0x59;
        byteArray[89 + 1] = 0x5a;
        byteArray[90 + 1] = 0x5b;
        byteArray[91 + 1] = 0x5c;
        byteArray[92 + 1] = 0x5d;
        byteArray[93 + 1] = 0x5e;
        byteArray[94 + 1] = 0x5f;
        byteArray[95 + 1] = 0x60;
        byteArray[96 + 1] = 0x61;
        byteArray[97 + 1] = 0x62;
        byteArray[98 + 1] = 0x63;
        byteArray[99 + 1] = 0x64;
        byteArray[100 + 1] = 0x65;
        byteArray[101 + 1] = 0x66;
        byteArray[102 + 1] = 0x67;
        byteArray[103 + 1] = 0x68;
        byteArray[104 + 1] = 0x69;
        byteArray[105 + 1] = 0x6a;
        byteArray[106 + 1] = 0x6b;
        byteArray[107 + 1] = 0x6c;
        byteArray[108 + 1] = 0x6d;
        byteArray[109 + 1] = 0x6e;
        byteArray[110 + 1] = 0x6f;
        byteArray[111 + 1] = 0x70;
        byteArray[112 + 1] = 0x71;
        byteArray[113 + 1] = 0x72;
        byteArray[114 + 1] = 0x73;
        byteArray[115 + 1] = 0x74;
        byteArray[116 + 1] = 0x75;
        byteArray[117 + 1] = 0x76;
        byteArray[118 + 1] = 0x77;
        byteArray[119 + 1] = 0x78;
        byteArray[120 + 1] = 0x79;
        byteArray[121 + 1] = 0x7a;
        byteArray[122 + 1] = 0x7b;
        byteArray[123 + 1] = 0x7c;
        byteArray[124 + 1] = 0x7d;
        byteArray[125 + 1] = 0x7e;
        byteArray[126 + 1] = 0x7f;
        byteArray[127 + 1] = (byte) 0x80;
        byteArray[128 + 1] = (byte) 0x81;
        byteArray[129 + 1] = (byte) 0x82;
        byteArray[130 + 1] = (byte) 0x83;
        byteArray[131 + 1] = (byte) 0x84;
        byteArray[132 + 1] = (byte) 0x85;
        byteArray[133 + 1] = (byte) 0x86;
        byteArray[134 + 1] = (byte) 0x87;
        byteArray[135 + 1] = (byte) 0x88;
        byteArray[136 + 1] = (byte) 0x89;
        byteArray[137 + 1] = (byte) 0x8a;
        byteArray[138 + 1] = (byte) 0x8b;
        byteArray[139 + 1] = (byte) 0x8c;
        byteArray[140 + 1] = (byte) 0x8d;
        byteArray[141 + 1] = (byte) 0x8e;
        byteArray[142 + 1] = (byte) 0x8f;
        byteArray[143 + 1] = (byte) 0x90;
        byteArray[144 + 1] = (byte) 0x91;
        byteArray[145 + 1] = (byte) 0x92;
        byteArray[146 + 1] = (byte) 0x93;
        byteArray[147 + 1] = (byte) 0x94;
        byteArray[148 + 1] = (byte) 0x95;
        byteArray[149 + 1] = (byte) 0x96;
        byteArray[150 + 1] = (byte) 0x97;
        byteArray[151 + 1] = (byte) 0x98;
        byteArray[152 + 1] = (byte) 0x99;
        byteArray[153 + 1] = (byte) 0x9a;
        byteArray[154 + 1] = (byte) 0x9b;
        byteArray[155 + 1] = (byte) 0x9c;
        byteArray[156 + 1] = (byte) 0x9d;
        byteArray[157 + 1] = (byte) 0x9e;
        byteArray[158 + 1] = (byte) 0x9f;
        byteArray[159 + 1] = (byte) 0xa0;
        byteArray[160 + 1] = (byte) 0xa1;
        byteArray[161 + 1] = (byte) 0xa2;
        byteArray[162 + 1] = (byte) 0xa3;
        byteArray[163 + 1] = (byte) 0xa4;
        byteArray[164 + 1] = (byte) 0xa5;
        byteArray[165 + 1] = (byte) 0xa6;
        byteArray[166 + 1] = (byte) 0xa7;
        byteArray[167 + 1] = (byte) 0xa8;
        byteArray[168 + 1] = (byte) 0xa9;
        byteArray[169 + 1] = (byte) 0xaa;
        byteArray[170 + 1] = (byte) 0xab;
        byteArray[171 + 1] = (byte) 0xac;
        byteArray[172 + 1] = (byte) 0xad;
        byteArray[173 + 1] = (byte) 0xae;
        byteArray[174 + 1] = (byte) 0xaf;
        byteArray[175 + 1] = (byte) 0xb0;
        byteArray[176 + 1] = (byte) 0xb1;
        byteArray[177 + 1] = (byte) 0xb2;
        byteArray[178 + 1] = (byte) 0xb3;
        byteArray[179 + 1] = (byte) 0xb4;
        byteArray[180 + 1] = (byte) 0xb5;
        byteArray[181 + 1] = (byte) 0xb6;
        byteArray[182 + 1] = (byte) 0xb7;
        byteArray[183 + 1] = (byte) 0xb8;
        byteArray[184 + 1] = (byte) 0xb9;
        byteArray[185 + 1] = (byte) 0xba;
        byteArray[186 + 1] = (byte) 0xbb;
        byteArray[187 + 1] = (byte) 0xbc;
        byteArray[188 + 1] = (byte) 0xbd;
        byteArray[189 + 1] = (byte) 0xbe;
        byteArray[190 + 1] = (byte) 0xbf;
        byteArray[191 + 1] = (byte) 0xc0;
        byteArray[192 + 1] = (byte) 0xc1;
        byteArray[193 + 1] = (byte) 0xc2;
        byteArray[194 + 1] = (byte) 0xc3;
        byteArray[195 + 1] = (byte) 0xc4;
        byteArray[196 + 1] = (byte) 0xc5;
        byteArray[197 + 1] = (byte) 0xc6;
        byteArray[198 + 1] = (byte) 0xc7;
        byteArray[199 + 1] = (byte) 0xc8;
        byteArray[200 + 1] = (byte) 0xc9;
        byteArray[201 + 1] = (byte) 0xca;
        byteArray[202 + 1] = (byte) 0xcb;
        byteArray[203 + 1] = (byte) 0xcc;
        byteArray[204 + 1] = (byte) 0xcd;
        byteArray[205 + 1] = (byte) 0xce;
        byteArray[206 + 1] = (byte) 0xcf;
        byteArray[207 + 1] = (byte) 0xd0;
        byteArray[208 + 1] = (byte) 0xd1;
        byteArray[209 + 1] = (byte) 0xd2;
        byteArray[210 + 1] = (byte) 0xd3;
        byteArray[211 + 1] = (byte) 0xd4;
        byteArray[212 + 1] = (byte) 0xd5;
        byteArray[213 + 1] = (byte) 0xd6;
        byteArray[214 + 1] = (byte) 0xd7;
        byteArray[215 + 1] = (byte) 0xd8;
        byteArray[216 + 1] = (byte) 0xd9;
        byteArray[217 + 1] = (byte) 0xda;
        byteArray[218 + 1] = (byte) 0xdb;
        byteArray[219 + 1] = (byte) 0xdc;
        byteArray[220 + 1] = (byte) 0xdd;
        byteArray[221 + 1] = (byte) 0xde;
        byteArray[222 + 1] = (byte) 0xdf;
        byteArray[223 + 1] = (byte) 0xe0;
        byteArray[224 + 1] = (byte) 0xe1;
        byteArray[225 + 1] = (byte) 0xe2;
        byteArray[226 + 1] = (byte) 0xe3;
        byteArray[227 + 1] = (byte) 0xe4;
        byteArray[228 + 1] = (byte) 0xe5;
        byteArray[229 + 1] = (byte) 0xe6;
        byteArray[230 + 1] = (byte) 0xe7;
        byteArray[231 + 1] = (byte) 0xe8;
        byteArray[232 + 1] = (byte) 0xe9;
        byteArray[233 + 1] = (byte) 0xea;
        byteArray[234 + 1] = (byte) 0xeb;
        byteArray[235 + 1] = (byte) 0xec;
        byteArray[236 + 1] = (byte) 0xed;
        byteArray[237 + 1] = (byte) 0xee;
        byteArray[238 + 1] = (byte) 0xef;
        byteArray[239 + 1] = (byte) 0xf0;
        byteArray[240 + 1] = (byte) 0xf1;
        byteArray[241 + 1] = (byte) 0xf2;
        byteArray[242 + 1] = (byte) 0xf3;
        byteArray[243 + 1] = (byte) 0xf4;
        byteArray[244 + 1] = (byte) 0xf5;
        byteArray[245 + 1] = (byte) 0xf6;
        byteArray[246 + 1] = (byte) 0xf7;
        byteArray[247 + 1] = (byte) 0xf8;
        byteArray[248 + 1] = (byte) 0xf9;
        byteArray[249 + 1] = (byte) 0xfa;
        byteArray[250 + 1] = (byte) 0xfb;
        byteArray[251 + 1] = (byte) 0xfc;
        byteArray[252 + 1] = (byte) 0xfd;
        byteArray[253 + 1] = (byte) 0xfe;
        byteArray[254 + 1] = (byte) 0xff;
        // Type 12 appears as 0xc in the message. The exception leaves main uncaught, so the JVM
        // prints it with the dump and the program exits with an error.
        throw new UnknownPacketException((byte) 12, byteArray);
    }

    /**
     * Gives the same result as toHex: the byte is sign-extended and then cut back to its two low
     * hex digits.
     */
    static String formatByte( byte b )
    {
        return toPaddedHex( b, 2, '0' );
    }
}
