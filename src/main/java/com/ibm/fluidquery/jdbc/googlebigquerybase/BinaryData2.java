package com.ibm.fluidquery.jdbc.googlebigquerybase;

/**
 * Holder of type code 117: encoded bytes decoded through the column's transliterator, kept the
 * way TimestampData keeps type 116 (TempFileRowStore gives both the converter).
 */
public class BinaryData2 extends TimestampData
{
	/**
	 * Type code 117 shares TimestampData's storage and conversions.
	 */
	private static String footprint = "$Revision$";

	public BinaryData2()
	{
		// Runs after the TimestampData constructor, so it replaces the type code set there.
		type = 117;
	}
}
