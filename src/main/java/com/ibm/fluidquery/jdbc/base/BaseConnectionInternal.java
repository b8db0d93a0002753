/*
 * Internal connection hooks; DDBulkLoadFactory requires a connection to implement this interface
 * before it asks for a bulk load object.
 */
package com.ibm.fluidquery.jdbc.base;

import com.ibm.fluidquery.jdbc.extensions.DDBulkLoad;

import java.sql.Connection;
import java.sql.SQLException;

public interface BaseConnectionInternal {

	public static final String footprint = "$Revision$";

	Connection getSelfConnection() throws SQLException;

	DDBulkLoad createBulkLoadObject() throws SQLException;

	int[] getServerVersionNumbers() throws SQLException;

	void setD2CClientTimeZone(String timeZone) throws SQLException;

}
