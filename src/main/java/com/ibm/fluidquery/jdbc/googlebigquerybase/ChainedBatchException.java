package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.sql.BatchUpdateException;
import java.sql.SQLException;

/**
 * BatchUpdateException that keeps the SQLException that ended the batch: its message, SQL state
 * and vendor code, with the exception itself as the next one in the chain.
 */
public class ChainedBatchException extends BatchUpdateException {

	private static String footprint = "$Revision$";

	private int[] counts;

	public ChainedBatchException(SQLException cause, int[] updateCounts) {
		super(cause.getMessage(), cause.getSQLState(), cause.getErrorCode(), updateCounts);
		// The counts are kept here so setUpdateCounts can replace them. getUpdateCounts returns
		// this same array, not a copy.
		counts = updateCounts;
		// The original exception is reachable through getNextException.
		setNextException(cause);
	}

	public void setUpdateCounts(int[] updateCounts) {
		counts = updateCounts;
	}

	@Override
	public int[] getUpdateCounts() {
		return counts;
	}
}
