/*
 * Carries a JDBC error with its own message, SQLState and vendor code fields, each returned by an
 * overridden getter because the superclass is built with no arguments. The two constructors that
 * take an SQLState also write the message and codes to the DriverManager log writer when one is
 * set.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.io.PrintWriter;
import java.sql.DriverManager;
import java.sql.SQLException;

class BaseSQLException extends SQLException {

	private static final String footprint = "$Revision$";	//NON-NLS-1$

	private String sqlState;
	private int vendorCode;
	private String message;

	public BaseSQLException(String aMessage, String aSqlState, int aVendorCode) {

		super();
		// The message must be assigned before logError runs, since it reads it back through
		// getMessage.
		message = aMessage;
		sqlState = aSqlState;
		vendorCode = aVendorCode;
		logError("BaseSQLException: SQLState(" + aSqlState + ") vendor code(" + aVendorCode + ")"); //$NON-NLS-1$
	}

	public BaseSQLException(String aMessage, String aSqlState) {

		super();
		message = aMessage;
		sqlState = aSqlState;
		// Without a vendor code the error code reads as 0.
		this.vendorCode = 0;
		logError("BaseSQLException: SQLState(" + aSqlState + ")");
	}

	public BaseSQLException(String aMessage) {

		super();
		message = aMessage;
		sqlState = null;
		vendorCode = 0;
	}

	public BaseSQLException() {

		super();
		message = null;
		sqlState = null;
		vendorCode = 0;
	}

	@Override
	public String getSQLState() {
		return sqlState;
	}

	@Override
	public int getErrorCode() {
		return vendorCode;
	}

	@Override
	public String getMessage() {
		return message;
	}

	/**
	 * Does nothing when DriverManager has no log writer; flushing after each message makes the
	 * lines appear at once.
	 */
	private void logError(String aMessage) {

		PrintWriter driverLogger = DriverManager.getLogWriter();
		if (driverLogger != null) {
			driverLogger.println("BaseSQLException: " + getMessage());
			driverLogger.println(aMessage);
			driverLogger.flush();
		}
	}
}
