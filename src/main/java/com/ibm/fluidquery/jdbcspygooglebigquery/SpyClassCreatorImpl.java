/*
 * Default SpyClassCreator: each method builds the matching Spy wrapper with new and returns it,
 * passing its arguments to that class's constructor in the same order. No state is kept, so one
 * instance can serve any number of calls. The two createResultSet overloads differ only in whether
 * the producing SpyStatement is handed to the SpyResultSet constructor.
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

public class SpyClassCreatorImpl implements SpyClassCreator {

	private static String footprint = "$Revision$";

	public SpyConnection createConnection(Connection conn, SpyLogger log) {
		return new SpyConnection(conn, log);
	}

	public SpyDatabaseMetaData createDatabaseMetaData(
			DatabaseMetaData metaData, SpyLogger log,
			SpyConnection parentConnection) {
		return new SpyDatabaseMetaData(metaData, log,
				parentConnection);
	}

	public SpyStatement createStatement(Statement stmt, SpyLogger log,
			SpyConnection parentConnection) {
		return new SpyStatement(stmt, log, parentConnection);
	}

	public SpyPreparedStatement createPreparedStatement(
			PreparedStatement pstmt, SpyLogger log, SpyConnection parentConnection) {
		return new SpyPreparedStatement(pstmt, log, parentConnection);

	}

	public SpyCallableStatement createCallableStatement(
			CallableStatement cstmt, SpyLogger log, SpyConnection parentConnection) {
		return new SpyCallableStatement(cstmt, log,
				parentConnection);

	}

	public SpyResultSetMetaData createResultSetMetaData(
			ResultSetMetaData rsMetaData, SpyLogger log) {
		return new SpyResultSetMetaData(
				rsMetaData, log);
	}

	public SpyParameterMetaData createParameterMetaData(
			ParameterMetaData pMetaData, SpyLogger log) {
		return new SpyParameterMetaData(pMetaData, log);

	}

	public SpyResultSet createResultSet(ResultSet rs, SpyLogger log,
			SpyConnection parentConnection) throws SQLException {
		return new SpyResultSet(rs, log, parentConnection);
	}
	
	public SpyResultSet createResultSet(SpyStatement stmt, ResultSet rs,
			SpyLogger log, SpyConnection parentConnection)
			throws SQLException {
		return new SpyResultSet(stmt, rs, log, parentConnection);
	}		

	/**
	 * The pooled-connection wrapper receives the data-source logger type, not SpyLogger.
	 */
	public SpyPooledConnection createPooledConnection(PooledConnection connection,
			SpyLoggerForDataSource log) {
		return new SpyPooledConnection(connection, log);
	}

}
