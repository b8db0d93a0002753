package com.ibm.fluidquery.jdbc.googlebigquerybase;

/**
 * Holder of character values (internal type code 10); the buffer grows with the value set.
 */
public class CharData extends StringData {

	public CharData() {
		super(null, 10, 0);
	}
}
