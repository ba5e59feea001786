package com.daltevik.jturbo.tds;

public class UnknownPacketException extends TdsException
{
	public UnknownPacketException(byte pkType,byte[] pkHeader)
	{
		// No 0xff mask here, so a negative type prints as eight digits, e.g. -1 as ffffffff.
		super("Unknown packet type 0x"+ Integer.toHexString((int)pkType)+
					"\nPacket header is \n" +
					hexDump(pkHeader));
	}
	
	static String formatByte( byte b )
	{
		return toPaddedHex( b, 2, '0' );
	}
	
	/**
	 * Builds rows of 16 bytes: a 4-digit hex offset, the hex bytes, then printable characters
	 * between bars.
	 */
	static String hexDump(byte[] b)
	{
		String dump="";
		int cols=16;
		for( int i = 0; i < b.length; i += cols )
		{
			dump = dump + toPaddedHex(i, 4, '0')+"  ";
			int j;
			for( j = i; j < b.length && j - i < cols; j++ )
			{
				dump = dump + formatByte(b[j]) + " " ;
			}
			// pad a short last row so the text column lines up
			for( ; j % cols != 0; j++ )
			{
				dump = dump + "   ";
			}
			dump = dump + "  |";
			for( j = i; j < b.length && j - i < cols; j++ )
			{
				// Only 0x20 through 0x7e print as characters; every other byte shows as a dot.
				if(  (b[j]&0xff)>0x1f &&  
				 (b[j]&0xff)<0x7f )	
				{
					dump = dump + (char) b[j] ;
				}
				else
				{
					dump = dump + "."  ;
				}
			}
			dump = dump + "|\n";
		}
		return dump;
	}

	static String toPaddedHex( int value, int numDigits, char pad )
	{
		String hexNum = "";
		
		// Zero would skip the digit loop, so it is emitted as one digit up front.
		if( value == 0 ) 
		{
			hexNum = "0";
			numDigits--;
		}
		
		while( true ) {
			if( value == 0 ){	
				break;
			}
			// Stops after numDigits digits, so larger values keep only their low digits, e.g.
			// 0x12345 at 4 gives 2345.
			if (numDigits <= 0 ) 
			{
				break;
			}
			
			// Arithmetic shift keeps a negative byte negative, so only the digit limit ends the
			// loop; -1 at 2 digits gives ff.
			hexNum = Integer.toHexString( value & 0xf ) + hexNum;
			value >>= 4;
			numDigits--;
		}

		
		while( true )
		{
			if( numDigits > 0 )
			{
				hexNum = pad + hexNum;
				numDigits--;
			}
			else break;
		}
		return hexNum;
	}
	
	/**
	 * Throws so the default handler shows a dump of bytes 0 through 255 plus one trailing zero.
	 */
	public static void main(String args[]) throws UnknownPacketException
	{
	byte[] b={0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,
	32,33,34,35,36,37,38,39,40,41,42,43,44,45,46,47,48,49,50,51,52,53,54,55,56,57,58,59,60,61,62,63,
	64,65,66,67,68,69,70,71,72,73,74,75,76,77,78,79,80,81,82,83,84,85,86,87,88,89,90,91,92,93,94,95,
	96,97,98,99,100,101,102,103,104,105,106,107,108,109,110,111,112,113,114,115,116,117,118,119,120,121,122,123,124,125,126,127,
	(byte)0x80,(byte)0x81,(byte)0x82,(byte)0x83,(byte)0x84,(byte)0x85,(byte)0x86,(byte)0x87,(byte)0x88,(byte)0x89,(byte)0x8a,(byte)0x8b,(byte)0x8c,(byte)0x8d,(byte)0x8e,(byte)0x8f,
	(byte)0x90,(byte)0x91,(byte)0x92,(byte)0x93,(byte)0x94,(byte)0x95,(byte)0x96,(byte)0x97,(byte)0x98,(byte)0x99,(byte)0x9a,(byte)0x9b,(byte)0x9c,(byte)0x9d,(byte)0x9e,(byte)0x9f,
	(byte)0xa0,(byte)0xa1,(byte)0xa2,(byte)0xa3,(byte)0xa4,(byte)0xa5,(byte)0xa6,(byte)0xa7,(byte)0xa8,(byte)0xa9,(byte)0xaa,(byte)0xab,(byte)0xac,(byte)0xad,(byte)0xae,(byte)0xaf,
	(byte)0xb0,(byte)0xb1,(byte)0xb2,(byte)0xb3,(byte)0xb4,(byte)0xb5,(byte)0xb6,(byte)0xb7,(byte)0xb8,(byte)0xb9,(byte)0xba,(byte)0xbb,(byte)0xbc,(byte)0xbd,(byte)0xbe,(byte)0xbf,
	(byte)0xc0,(byte)0xc1,(byte)0xc2,(byte)0xc3,(byte)0xc4,(byte)0xc5,(byte)0xc6,(byte)0xc7,(byte)0xc8,(byte)0xc9,(byte)0xca,(byte)0xcb,(byte)0xcc,(byte)0xcd,(byte)0xce,(byte)0xcf,
	(byte)0xd0,(byte)0xd1,(byte)0xd2,(byte)0xd3,(byte)0xd4,(byte)0xd5,(byte)0xd6,(byte)0xd7,(byte)0xd8,(byte)0xd9,(byte)0xda,(byte)0xdb,(byte)0xdc,(byte)0xdd,(byte)0xde,(byte)0xdf,
	(byte)0xe0,(byte)0xe1,(byte)0xe2,(byte)0xe3,(byte)0xe4,(byte)0xe5,(byte)0xe6,(byte)0xe7,(byte)0xe8,(byte)0xe9,(byte)0xea,(byte)0xeb,(byte)0xec,(byte)0xed,(byte)0xee,(byte)0xef,
	(byte)0xf0,(byte)0xf1,(byte)0xf2,(byte)0xf3,(byte)0xf4,(byte)0xf5,(byte)0xf6,(byte)0xf7,(byte)0xf8,(byte)0xf9,(byte)0xfa,(byte)0xfb,(byte)0xfc,(byte)0xfd,(byte)0xfe,(byte)0xff,
	0};
	throw new UnknownPacketException((byte)(0xc),b);
	}
}
