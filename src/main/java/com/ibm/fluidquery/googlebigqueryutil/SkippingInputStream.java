/*
 * Keeps only the second byte of each two-byte pair from the wrapped stream and discards the first.
 * The bulk read fills the buffer one pair at a time, stopping at end of stream or at the requested
 * length.
 */
package com.ibm.fluidquery.googlebigqueryutil;

import java.io.IOException;
import java.io.InputStream;

public class SkippingInputStream extends InputStream 
{
	private static String footprint = "$Revision$";
	InputStream wrapped;
	public SkippingInputStream (InputStream stream)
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
		// For example, bytes 0x00 0x41 yield 0x41. A lone final byte yields end of stream.
		return b2;
	}

	public int read(byte[] buf, int offset, int length) throws IOException
	{
		int bytesRead = 0;
		if (length <= 0)
			return 0;
		boolean done = false;
		while (done == false)
		{
			int nextByte = read();
			if (nextByte == -1)
				done = true;
			else
			{
				buf[offset + bytesRead] = (byte) nextByte;
				bytesRead++;
				if (bytesRead == length)
					done = true;
			}
		}
		if (bytesRead == 0)
			return -1;
		else
			return bytesRead;
	}

	public void close() throws IOException 
	{
		wrapped.close ();
	}
}
