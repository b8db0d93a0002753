/*
 * Declares cipher operations over byte arrays and streams. These are one-shot transform, encrypt
 * and decrypt; update variants with the same parameters, plus finish; and stream variants that
 * take an InputStream, a threshold and an OutputStream and return an int.
 */
package com.ibm.fluidquery.googlebigqueryutil;

import java.io.InputStream;
import java.io.OutputStream;

public interface UtilCipher
{
	static final String footprint = "$Revision$";

	public abstract byte[] transform( final byte[] buf)	 throws ConversionException;
	/**
	 * Each array variant takes buf, offset, len and an adoffs int array, and returns a byte array.
	 */
	public abstract byte[] encrypt( final byte[] buf, final int offset,	final int len, final int[] adoffs)  throws ConversionException;
	public abstract byte[] decrypt( final byte[] buf, final int offset, final int len, final int[] adoffs)  throws ConversionException;

	public abstract byte[] finish( final byte[] buf) throws ConversionException;
	public abstract byte[] encryptUpdate( final byte[] buf,	final int offset, final int len, final int[] adoffs)  throws ConversionException;
	public abstract byte[] decryptUpdate( final byte[] buf,	final int offset, final int len, final int[] adoffs)  throws ConversionException;
	public abstract int encryptStream( final InputStream strmInnerStream,
			final int threshold, OutputStream outputStream) throws ConversionException;
	public abstract int decryptStream( final InputStream strmInnerStream,
			final int threshold, final OutputStream outputStream) throws ConversionException;

	/**
	 * clearBuffer is the only member that declares no ConversionException.
	 */
	void clearBuffer(byte[] bufWork);
}
