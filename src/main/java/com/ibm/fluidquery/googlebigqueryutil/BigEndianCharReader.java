/*
 * Turns a byte stream into characters by reading two bytes per character, high byte first, with no
 * charset decoding. The bulk read repeats the single-character read, and close passes through to
 * the wrapped stream.
 */
package com.ibm.fluidquery.googlebigqueryutil;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

public class BigEndianCharReader extends Reader 
{
	private static String footprint = "$Revision$";
	InputStream wrapped;

	public BigEndianCharReader (InputStream stream)
	{
		wrapped = stream;
	}

	public int read() throws IOException
	{
		int b1, b2;
		b1 = wrapped.read ();
		if (b1 == -1)
			return -1;
		b2 = wrapped.read ();
		if (b2 == -1)
			return -1;
		// For example, bytes 0x00 0x41 give 0x0041. A lone trailing byte is dropped and reported
		// as end of stream.
		return b1 << 8 | b2;
	}

	public int read(char[] buf, int offset, int length) throws IOException
	{
		int charsRead = 0;
		if (length <= 0)
			return 0;
		boolean done = false;
		while (done == false)
		{
			int nextChar = read();
			if (nextChar == -1)
				done = true;
			else
			{
				buf[offset + charsRead] = (char) nextChar;
				charsRead++;
				if (charsRead == length)
					done = true;
			}
		}
		if (charsRead == 0)
			return -1;
		else
			return charsRead;
	}

	public void close() throws IOException
	{
		wrapped.close ();
	}
}
