package com.ibm.es.nuvo.backup.jdbc;

/**
 * Simple interface defining the property-bundle keys used by the JDBC backup engine.
 * As this is an interface, all Strings are understood to be
 * <code>public static final String</code>,
 * and that is why they are not redundantly declared that way in the definition.
 *
 */
public interface JDBCBackupConfiguration {
	/** JDBC DB server host name */
	String BC_JDBC_DB_HOST_NAME = "dbHost";
	/** JDBC DB server host port string */
	String BC_JDBC_DB_HOST_PORT = "dbPort";
	/** JDBC DB name */
	String BC_JDBC_DB_NAME = "dbName";
	/** name of DB table */
	String BC_JDBC_TABLE_NAME = "tabName";
	/** JDBC user name */
	String BC_JDBC_USER_NAME = "tabUID";
	/** JDBC user password */
	String BC_JDBC_PASSWORD = "tabPassword";
	/** property that specifies the number of bytes per blob segment */
	String BC_JDBC_SEGMENT_BYTES = "segBytes";
}
