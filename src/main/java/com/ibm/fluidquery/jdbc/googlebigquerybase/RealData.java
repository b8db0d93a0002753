package com.ibm.fluidquery.jdbc.googlebigquerybase;

/**
 * Holder of real values (internal type code 6).
 */
public class RealData extends FloatData {

	public RealData(BaseConnection connection) {
		// Type code 6 marks the holder as real; everything else comes from FloatData.
		super(connection, 6);
	}
}
