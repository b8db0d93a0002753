package com.ibm.fluidquery.jdbc.googlebigquerybase;

/**
 * Value holder of a fixed type code made for a connection, with the maximum length of its text
 * form.
 */
public abstract class ScalarData extends BaseData {

	private static String footprint = "$Revision$";

	/** Maximum length of the value's text form, or -1 for no limit. */
	protected final int maxLength;

	/** The value in its encoded form (AbstractTemporalData.getBytes), and its length. */
	protected byte[] data;
	protected int dataLength;

	protected ScalarData(BaseConnection connection, int type, int maxLength) {
		this.connection = connection;
		// The inherited fields connection and s both hold the same connection.
		this.s = connection;
		this.type = type;
		// maxLength is final, so a holder keeps its limit for its whole life.
		this.maxLength = maxLength;
	}
}
