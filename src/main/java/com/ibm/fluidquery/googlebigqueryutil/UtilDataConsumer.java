/*
 * Declares a byte sink that takes single bytes or an array slice, can be flushed and has a
 * settable int position; every method may throw ConversionException.
 */
package com.ibm.fluidquery.googlebigqueryutil;

public interface UtilDataConsumer
{
	static final String footprint = "$Revision$";

	public abstract void writeByte( final byte b)
			throws ConversionException;
	public abstract void writeBytes( final byte[] arrbBuf, final int offset,
			final int len)  throws ConversionException;
	public abstract void flush() throws ConversionException;
	public abstract int getPosition() throws ConversionException;
	public abstract void setPosition( final int position) throws ConversionException;
}
