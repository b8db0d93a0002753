/*
 * Declares a byte source that gives single bytes or fills an array slice, supports mark and
 * resetMark, and reports whether more data remains.
 */
package com.ibm.fluidquery.googlebigqueryutil;

public interface UtilDataProvider
{

	static final String footprint = "$Revision$";

	public abstract byte getByte() throws ConversionException;
	public abstract int readBytes( final byte[] arrbBuf, final int offset,
			final int maxLen)  throws ConversionException;
	public abstract void mark() throws ConversionException;
	public abstract void resetMark() throws ConversionException;
	public abstract boolean hasMore();
	void reset();
}
