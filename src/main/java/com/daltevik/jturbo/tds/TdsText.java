/*
 * InputStream over a String that returns one char per read, advancing a cursor from index 0; a
 * null source makes read throw IOException.
 */
package com.daltevik.jturbo.tds;

import java.io.IOException;
import java.io.InputStream;

 public class TdsText extends InputStream
{
	String source;
	int position=0;
	public TdsText(String source)
	{
		this.source=source;
		position=0;
	}

	public String getSource()
	{
		return source;
	}
	public int read() throws IOException
	{
		if (source==null) throw new IOException("stream was null");
		// At the end of the string, read returns -1 while TdsException.verbose is false.
		if (position==source.length())
		{
			if (!TdsException.verbose) return -1;
		}
		char c=source.charAt(position);
		position++;
		return c;
	}
	/**
	 * Returns the source string itself, or null when the stream was built with null.
	 */
	public String toString()
	{
		return getSource();
	}
}
