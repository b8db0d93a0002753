/*
 * Passes a stream name up to ByteTransformer and declares transform, transformBlock and cleanup
 * abstract again, so every concrete subclass must supply all three, each allowed to throw
 * ConversionException.
 */
package com.ibm.fluidquery.googlebigqueryutil;

/**
 * Abstract byte transformer with a set of shared flag constants.
 */
public abstract class GssContext extends ByteTransformer {

	public static final int FLAG_ONE = 0x01;
 
	public static final int FLAG_TWO = 0x02;
 
	public static final int FLAG_THREE = 0x03;


	public static final int FLAG_SIXTEEN = 0x10;
 
	public static final int FLAG_FOUR = 0x04;

	public static final int FLAG_EIGHT = 0x08;


	public static final int FLAG_2048 = 0x0800;


	/**
	 * Numerically equal to FLAG_TWO, just as FLAG_ONE_ALT below equals FLAG_ONE.
	 */
	public static final int FLAG_TWO_ALT = 2;

	public static final int FLAG_ONE_ALT = 1;

	//STATICS
    private static String footprint = "$Revision$";

	// CONSTRUCTOR
	
	public GssContext(String streamName) throws ConversionException {
		super(streamName);
	}

	@Override
	public abstract byte[] transform(byte[] in) throws ConversionException;
	@Override
	public abstract byte[] transformBlock(byte[] in, int len) throws ConversionException;
	@Override
	public abstract void cleanup() throws ConversionException;
}
