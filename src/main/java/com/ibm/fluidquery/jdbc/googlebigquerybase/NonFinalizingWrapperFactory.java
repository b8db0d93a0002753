/*
 * Wraps native metadata, statements and result sets by direct construction, with no reflection.
 * DriverFactory installs this creator unless its system property is "FALSE".
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.jdbcx.googlebigquerybase.BaseConnectionWrapper;
import com.ibm.fluidquery.jdbcx.googlebigquerybase.BaseMetaData;
import com.ibm.fluidquery.jdbcx.googlebigquerybase.CleanupStatementWrapper;
import com.ibm.fluidquery.jdbcx.googlebigquerybase.DatabaseMetaDataWrapper;
import com.ibm.fluidquery.jdbcx.googlebigquerybase.ResultSetWrapper;
import com.ibm.fluidquery.jdbcx.googlebigquerybase.StatementWrapper;
import com.ibm.fluidquery.jdbcx.googlebigquerybase.WrappedResultSet;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class NonFinalizingWrapperFactory extends DirectClassCreator {

	private static String footprint = "$Revision$";

	@Override
	public BaseMetaData wrapDatabaseMetaData(DatabaseMetaData nativeMetaData,
			BaseConnectionWrapper owningConnectionWrapper) {
		return (new DatabaseMetaDataWrapper(nativeMetaData,
				owningConnectionWrapper));
	}

	@Override
	public WrappedResultSet wrapResultSetWithStatement(
			StatementWrapper statement, ResultSet nativeResultSet,
			BaseConnectionWrapper owningConnectionWrapper) throws SQLException {
		// The statement is passed so the result-set wrapper can refer to the statement that
		// produced it. wrapResultSet omits it.
		return (new ResultSetWrapper(statement, nativeResultSet,
				owningConnectionWrapper));
	}

	@Override
	public WrappedResultSet wrapResultSet(ResultSet nativeResultSet,
			BaseConnectionWrapper owningConnectionWrapper) throws SQLException {
		return (new ResultSetWrapper(nativeResultSet, owningConnectionWrapper));
	}

	@Override
	public StatementWrapper wrapStatement(
			BaseConnectionWrapper owningConnectionWrapper,
			Statement nativeStatement) {
		// Statements are wrapped as CleanupStatementWrapper.
		return (new CleanupStatementWrapper(owningConnectionWrapper,
				nativeStatement));
	}

}
