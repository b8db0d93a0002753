package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.sql.NClob;
import java.sql.SQLException;

/**
 * This class implements java.sql.NClob by subclassing the Clob
 * implementation.
 *
 */
public class NClobImpl extends ClobImpl implements NClob {

    public static String footprint = "$Revision$";

    /**
	 * Constructor
	 *
	 *@param cb
	 *            base CLOB
	 * @param dc
	 *            connection to use
	 * @param bex
	 *            BaseExceptions for localization
	 */
	public NClobImpl(ClobBase cb, BaseConnection dc, BaseExceptions bex) throws SQLException {
		// Adds no behaviour of its own; every NClob call is handled by ClobImpl built from the
		// same arguments.
		super(cb, dc, bex);
	}
}
