/*
 * Sends the Logger to a new temporary file and checks that println drops text while logging is off
 * and that print and println append while it is on. Also checks that HexDump lays bytes out as an
 * offset, hex columns and printable characters, starting a new line after 16 bytes.
 */
package com.daltevik.jturbo.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Logging to the log file, and hex dumps of packets.
 */
public class LoggingTest
{
	@Test
	public void logsOnlyWhileEnabledAndDumpsBytesAsHex() throws Exception
	{
		File log=File.createTempFile("jturbo",".log");
		Logger.setLogFileName(log.getPath());
		assertFalse(Logger.isEnabled());
		Logger.println("dropped");
		Logger.setEnabled(true);
		Logger.print("packet ");
		Logger.println(HexDump.hexDump(new byte[]{0x41,0x00,(byte)0xff,0x7e}));
		Logger.setEnabled(false);
		Logger.println("dropped too");
		String text=new String(Files.readAllBytes(log.toPath()));
		// The dump ends in \n and println adds the platform line separator; neither "dropped" line
		// was written.
		assertEquals("packet 0000  41 00 ff 7e                                       |A..~|\n"+System.lineSeparator(),text);
		String twoLines=HexDump.toHex(new byte[20]);
		assertTrue(twoLines.startsWith("0000  00 00"));
		assertTrue(twoLines.contains("\n0010  00 00 00 00    "));
		log.delete();
	}
}
