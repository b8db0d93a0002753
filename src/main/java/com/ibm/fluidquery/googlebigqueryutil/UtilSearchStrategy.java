/*
 * Declares searches for a char or byte pattern within a source array from a starting index,
 * returning an int position.
 */
package com.ibm.fluidquery.googlebigqueryutil;

public interface UtilSearchStrategy
{
	static final String footprint = "$Revision$";
	public abstract int indexOfChars( final char[] source, final char[] pattern,
			final int starting_index) throws ConversionException;
	public abstract int indexOfBytes( final byte[] source, final byte[] pattern,
			final int starting_index) throws ConversionException;
}
