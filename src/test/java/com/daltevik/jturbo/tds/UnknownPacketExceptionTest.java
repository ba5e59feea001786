/*
 * Checks the message of UnknownPacketException. main() throws one that names packet type 0xc and
 * dumps 257 bytes (0 to 255, then 0). The dump has 16 bytes per line, with an offset, hex columns
 * and a printable-character column, which gives 2 header lines plus 17 dump lines.
 */
package com.daltevik.jturbo.tds;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The diagnostic main() of UnknownPacketException, and the packet type it reports.
 */
public class UnknownPacketExceptionTest
{
	@Test
	public void mainReportsTheTypeAndDumpsAll257Bytes() throws Exception
	{
		try
		{
			UnknownPacketException.main(new String[0]);
			fail("main did not throw");
		}catch(UnknownPacketException e)
		{
			String[] lines=e.getMessage().split("\n");
			assertEquals("Unknown packet type 0xc",lines[0]);
			assertEquals("Packet header is ",lines[1]);
			assertEquals(2+17,lines.length);
			assertEquals("0000  00 01 02 03 04 05 06 07 08 09 0a 0b 0c 0d 0e 0f   |................|",lines[2]);
			assertEquals("0040  40 41 42 43 44 45 46 47 48 49 4a 4b 4c 4d 4e 4f   |@ABCDEFGHIJKLMNO|",lines[6]);
			assertEquals("00f0  f0 f1 f2 f3 f4 f5 f6 f7 f8 f9 fa fb fc fd fe ff   |................|",lines[17]);
			// The 257th byte starts its own line at offset 0100; the 15 empty byte columns are
			// padded with spaces so that the character column still lines up.
			assertEquals("0100  00"+" ".repeat(3*15+3)+"|.|",lines[18]);
		}
		// The byte (byte)0x8c is negative in Java, yet the message shows 0x8c, with no sign
		// extension.
		assertTrue(new UnknownPacketException((byte)0x8c,new byte[0]).getMessage().startsWith("Unknown packet type 0x8c\n"));
	}
}
