package com.ibm.fluidquery.jdbc.googlebigquerybase;

/**
 * Holder of integer values (internal type code 4).
 */
public class IntegerData extends IntData {

	public IntegerData(BaseConnection connection) {
		// IntData holds the value, and type code 4 is passed to it.
		super(connection, 4);
	}
}
