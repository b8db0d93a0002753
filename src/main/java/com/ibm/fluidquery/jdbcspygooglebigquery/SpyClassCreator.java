/*
 * Declares a factory with one method per JDBC type, each taking the real JDBC object and a logger
 * and returning the matching Spy wrapper. The database metadata, statement and result-set
 * factories also take the owning SpyConnection, while the result-set and parameter metadata
 * factories take none.
 */
package com.ibm.fluidquery.jdbcspygooglebigquery;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.PooledConnection;

public interface SpyClassCreator {
	public static final String footprint = "$Revision$";
	
	SpyConnection createConnection(Connection conn, SpyLogger log);

	SpyDatabaseMetaData createDatabaseMetaData(DatabaseMetaData metaData,
			SpyLogger log, SpyConnection parentConnection);

	SpyStatement createStatement(Statement stmt, SpyLogger log,
			SpyConnection parentConnection);

	SpyPreparedStatement createPreparedStatement(PreparedStatement pstmt,
			SpyLogger log, SpyConnection parentConnection);

	SpyCallableStatement createCallableStatement(CallableStatement cstmt,
			SpyLogger log, SpyConnection parentConnection);

	SpyResultSetMetaData createResultSetMetaData(ResultSetMetaData rsMetaData,
			SpyLogger log);

	SpyParameterMetaData createParameterMetaData(ParameterMetaData pMetaData,
			SpyLogger log);

	SpyResultSet createResultSet(ResultSet rs, SpyLogger log,
			SpyConnection parentConnection) throws SQLException;
	
	/**
	 * Overload that also receives the SpyStatement which produced the result set.
	 */
	SpyResultSet createResultSet(SpyStatement stmt, ResultSet rs,
			SpyLogger log, SpyConnection parentConnection)
			throws SQLException;	
	
	/**
	 * Takes a SpyLoggerForDataSource instead of a SpyLogger.
	 */
	SpyPooledConnection createPooledConnection(PooledConnection connection,
			SpyLoggerForDataSource log);
}
