/*
 * Declares a positioned byte stream: callers seek to an offset, then read or write raw bytes and
 * fixed-width int and long values from that point. Every method except isOpen and isReadable may
 * throw IOException.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.sql.lib;

import java.io.IOException;

public interface RandomAccessStream
{

	public long getPosition()
		throws IOException;

	public void seek(long position)
		throws IOException;

	public long length()
		throws IOException;

	public int read()
		throws IOException;

	public void readBytes(byte[] data, int offset, int length)
		throws IOException;

	public void write(byte[] data, int offset, int length)
		throws IOException;

	public int readInt()
		throws IOException;

	public void writeInt(int value)
		throws IOException;

	public long readLong()
		throws IOException;

	public void writeLong(long value)
		throws IOException;

	public void close()
		throws IOException;

	public boolean isOpen();

	public boolean isReadable();
}
