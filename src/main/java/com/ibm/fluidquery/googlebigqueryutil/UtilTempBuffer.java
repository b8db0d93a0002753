/*
 * Declares a random-access byte buffer addressed by long offsets. It supports writing and reading
 * single bytes or ranges, transfers from a UtilDataProvider and into a UtilDataConsumer, stream
 * views, and allocate, commit, truncate and size control.
 */
package com.ibm.fluidquery.googlebigqueryutil;

import java.io.InputStream;
import java.io.OutputStream;

public interface UtilTempBuffer
{
	static final String footprint = "$Revision$";

	public static final int MODE_0 = 0;
	public static final int MODE_1 = 1;
	public static final int MODE_2 = 2;

	public abstract int writeByteAt( final long offset, final byte b)
			throws ConversionException;
	public abstract int writeBytesAt( final long offset,
			final byte[] arrbSource) throws ConversionException;
	public abstract int writeRangeAt( final long offset,
			final byte[] arrbSource, final int source_offset, int length)
			throws ConversionException;
	/**
	 * readFrom and appendFrom pull bytes in from a provider, while writeTo pushes bytes out to a
	 * consumer; each returns an int.
	 */
	public abstract int readFrom( final long offset,
			final UtilDataProvider anInputBuffer, int length)
			throws ConversionException;
	public abstract int appendFrom( final UtilDataProvider anInputBuffer)
			throws ConversionException;

	public abstract byte readByteAt( final long offset)
			throws ConversionException;
	public abstract byte[] readBytesAt( final long offset, int length)
			throws ConversionException;
	public abstract int readRangeAt( final long offset, final byte[] arrbSource,
			final int source_offset, int length) throws ConversionException;
	public abstract int writeTo( final long offset,
			final UtilDataConsumer anOutputBuffer, int length)
			throws ConversionException;

	public abstract InputStream getInputStream();
	public abstract OutputStream getOutputStream();

	public abstract void allocate( final int amount) throws ConversionException;
	public abstract void commit() throws ConversionException;

	/**
	 * Offsets and getSize use long while every length and amount is an int, so a single transfer
	 * is limited to the int range.
	 */
	public abstract void truncate( final long at) throws ConversionException;
	public abstract void setCommitMode( final boolean b)
			throws ConversionException;
	public abstract long getSize();
}
