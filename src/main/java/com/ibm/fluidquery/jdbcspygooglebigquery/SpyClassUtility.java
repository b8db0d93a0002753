/*
 * Wraps a raw JDBC Connection for tracing through the shared, replaceable static creator, which
 * starts as SpyClassCreatorImpl.
 */
package com.ibm.fluidquery.jdbcspygooglebigquery;

import java.sql.Connection;

public class SpyClassUtility {
	private static String footprint = "$Revision$";
	

	public static SpyClassCreator creator = new SpyClassCreatorImpl(); 
	
	public static SpyConnection wrapConnection(Connection conn, SpyLogger log) {
		return creator.createConnection(conn, log);
	}

}
