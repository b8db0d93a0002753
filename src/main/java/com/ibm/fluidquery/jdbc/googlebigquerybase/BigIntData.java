package com.ibm.fluidquery.jdbc.googlebigquerybase;

/**
 * Holder of bigint values (internal type code 5).
 */
public class BigIntData extends LongData {

	public BigIntData(BaseConnection connection) {
		// Adds nothing to LongData but the type code passed here.
		super(connection, 5);
	}
}
