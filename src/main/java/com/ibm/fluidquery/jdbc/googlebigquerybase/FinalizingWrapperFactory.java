/*
 * Wraps native metadata, statements and result sets in classes named by string constants. Each
 * call loads the class with Class.forName, creates it through its no-argument constructor and then
 * calls initialize with the native object and owning connection. Metadata and statement failures
 * surface as unchecked exceptions. Result-set methods keep SQLException and wrap anything else in
 * one.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.jdbcx.googlebigquerybase.BaseConnectionWrapper;
import com.ibm.fluidquery.jdbcx.googlebigquerybase.BaseMetaData;
import com.ibm.fluidquery.jdbcx.googlebigquerybase.StatementWrapper;
import com.ibm.fluidquery.jdbcx.googlebigquerybase.WrappedResultSet;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class FinalizingWrapperFactory extends ReflectiveClassCreator {

	private static String footprint = "$Revision$";

	/**
	 * The names are non-final and resolved on every call, not cached, so a changed value takes
	 * effect on the next wrap.
	 */
	static String statementWrapperClass = "com.ibm.fluidquery.jdbcx.googlebigquerybase.BaseStatementWrapper40WithFinalize";
	static String resultSetWrapperClass = "com.ibm.fluidquery.jdbcx.googlebigquerybase.BaseResultSetWrapper40WithFinalize";
	static String metaDataWrapperClass = "com.ibm.fluidquery.jdbcx.googlebigquerybase.BaseDatabaseMetaDataWrapper40WithFinalize";

	@Override
	public BaseMetaData wrapDatabaseMetaData(DatabaseMetaData nativeMetaData,
			BaseConnectionWrapper owningConnectionWrapper) {
		BaseMetaData metaDataWrapper = null;

		// Any failure, including a failure inside initialize, is rethrown as an unchecked
		// exception that carries the original cause.
		try {
			Class c = Class.forName(metaDataWrapperClass);
			metaDataWrapper = (BaseMetaData) c.newInstance();
			metaDataWrapper.initialize(nativeMetaData, owningConnectionWrapper);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return (metaDataWrapper);
	}

	@Override
	public WrappedResultSet wrapResultSetWithStatement(
			StatementWrapper statement, ResultSet nativeResultSet,
			BaseConnectionWrapper owningConnectionWrapper) throws SQLException {
		WrappedResultSet resultSetWrapper = null;

		try {
			Class c = Class.forName(resultSetWrapperClass);
			resultSetWrapper = (WrappedResultSet) c.newInstance();
			resultSetWrapper.initialize(statement, nativeResultSet,
					owningConnectionWrapper);
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			throw new SQLException(e);
		}

		return (resultSetWrapper);
	}

	@Override
	public WrappedResultSet wrapResultSet(ResultSet nativeResultSet,
			BaseConnectionWrapper owningConnectionWrapper) throws SQLException {
		WrappedResultSet resultSetWrapper = null;

		try {
			Class c = Class.forName(resultSetWrapperClass);
			resultSetWrapper = (WrappedResultSet) c.newInstance();
			// Same as wrapResultSetWithStatement, but uses the initialize form without a
			// statement.
			resultSetWrapper.initialize(nativeResultSet, owningConnectionWrapper);
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			throw new SQLException(e);
		}

		return (resultSetWrapper);
	}

	@Override
	public StatementWrapper wrapStatement(
			BaseConnectionWrapper owningConnectionWrapper,
			Statement nativeStatement) {
		StatementWrapper statementWrapper = null;

		// Like metadata wrapping, any failure here becomes an unchecked RuntimeException because
		// this method declares no checked exception.
		try {
			Class c = Class.forName(statementWrapperClass);
			statementWrapper = (StatementWrapper) c.newInstance();
			statementWrapper.initialize(owningConnectionWrapper, nativeStatement);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return (statementWrapper);
	}

}
