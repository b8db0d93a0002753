/*
 * Wraps the statement returned by BaseStatement so that each accessor, setter, batch call and
 * cancel first calls throwPendingException before delegating to the superclass. Each execute,
 * executeQuery, executeUpdate and executeBatch variant instead calls clearPendingException, so
 * every new execution starts without the earlier pending state. The pending state lives in
 * BaseStatement and is shared by both kinds of call. close checks it too but always closes.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;

public class CheckedStatement extends BaseStatement
{
	private static String footprint = "$Revision$";
	public CheckedStatement() { }

	/**
	 * All four arguments go straight to BaseStatement; this class adds no state of its own.
	 */
	public CheckedStatement(BaseConnection c, int type, int concurrency, int holdability) throws SQLException
	{
		super(c, type, concurrency, holdability);
	}

	@Override
	public Connection getConnection() throws SQLException
	{
		// Accessors check first, so if throwPendingException throws, the superclass value is never
		// read.
		throwPendingException();
		return super.getConnection();
	}

	@Override
	public int getFetchSize() throws SQLException
	{
		throwPendingException();
		return super.getFetchSize();
	}

	@Override
	public void setFetchSize(int rows) throws SQLException
	{
		throwPendingException();
		// If the check throws, the new fetch size is not passed on and the earlier setting stays
		// in force.
		super.setFetchSize(rows);
	}

	@Override
	public int getMaxFieldSize() throws SQLException
	{
		throwPendingException();
		return super.getMaxFieldSize();
	}

	@Override
	public void setMaxFieldSize(int max) throws SQLException
	{
		throwPendingException();
		super.setMaxFieldSize(max);
	}

	@Override
	public int getMaxRows() throws SQLException
	{
		throwPendingException();
		return super.getMaxRows();
	}

	@Override
	public void setMaxRows(int max) throws SQLException
	{
		throwPendingException();
		super.setMaxRows(max);
	}

	@Override
	public int getQueryTimeout() throws SQLException
	{
		throwPendingException();
		return super.getQueryTimeout();
	}

	@Override
	public void setQueryTimeout(int seconds) throws SQLException
	{
		throwPendingException();
		super.setQueryTimeout(seconds);
	}

	@Override
	public ResultSet getResultSet() throws SQLException
	{
		throwPendingException();
		return super.getResultSet();
	}

	@Override
	public void setCursorName(String name) throws SQLException
	{
		throwPendingException();
		super.setCursorName(name);
	}

	@Override
	public void setEscapeProcessing(boolean enable) throws SQLException
	{
		throwPendingException();
		super.setEscapeProcessing(enable);
	}

	@Override
	public int getFetchDirection() throws SQLException
	{
		throwPendingException();
		return super.getFetchDirection();
	}

	@Override
	public void setFetchDirection(int direction) throws SQLException
	{
		throwPendingException();
		super.setFetchDirection(direction);
	}

	@Override
	public int getResultSetType() throws SQLException
	{
		throwPendingException();
		return super.getResultSetType();
	}

	@Override
	public int getResultSetConcurrency() throws SQLException
	{
		throwPendingException();
		return super.getResultSetConcurrency();
	}

	@Override
	public void setLongDataCacheSize(int sizeMB) throws SQLException
	{
		throwPendingException();
		super.setLongDataCacheSize(sizeMB);
	}

	@Override
	public int getLongDataCacheSize() throws SQLException
	{
		throwPendingException();
		return super.getLongDataCacheSize();
	}

	@Override
	public SQLWarning getWarnings() throws SQLException
	{
		throwPendingException();
		// Reading warnings also checks first, so a pending exception comes out before the warning
		// chain is returned.
		return super.getWarnings();
	}

	@Override
	public void clearWarnings() throws SQLException
	{
		throwPendingException();
		super.clearWarnings();
	}

	/**
	 * Closing also throws a pending exception; super.close() still runs, so the statement is
	 * closed either way.
	 */
	@Override
	public void close() throws SQLException
	{
		try
		{
			throwPendingException();
		}
		finally
		{
			super.close();
		}
	}

	@Override
	public boolean execute(String sql) throws SQLException
	{
		// Clearing comes before execution, so a pending exception from an earlier run is dropped
		// rather than thrown here.
		clearPendingException();
		return super.execute(sql);
	}

	@Override
	public ResultSet executeQuery(String sql) throws SQLException
	{
		clearPendingException();
		return super.executeQuery(sql);
	}

	@Override
	public int executeUpdate(String sql) throws SQLException
	{
		clearPendingException();
		return super.executeUpdate(sql);
	}

	@Override
	public int getUpdateCount() throws SQLException
	{
		// Unlike the execute methods, this read checks rather than clears, because it reports on
		// the execution that already ran.
		throwPendingException();
		return super.getUpdateCount();
	}

	@Override
	public int[] executeBatch() throws SQLException
	{
		// The batch is run after clearing, even though addBatch and clearBatch check on each call
		// that builds it.
		clearPendingException();
		return super.executeBatch();
	}

	@Override
	public boolean getMoreResults() throws SQLException
	{
		throwPendingException();
		return super.getMoreResults();
	}

	@Override
	public void addBatch(String sql) throws SQLException
	{
		// If the check throws, the SQL is not added, so the batch holds only statements added
		// while nothing was pending.
		throwPendingException();
		super.addBatch(sql);
	}

	@Override
	public void clearBatch() throws SQLException
	{
		throwPendingException();
		super.clearBatch();
	}

	@Override
	public void cancel() throws SQLException
	{
		// A cancel is not forwarded when the check throws, so the running statement keeps going in
		// that case.
		throwPendingException();
		super.cancel();
	}

	@Override
	public boolean getMoreResults(int current) throws SQLException
	{
		throwPendingException();
		return super.getMoreResults(current);
	}

	@Override
	public ResultSet getGeneratedKeys() throws SQLException
	{
		throwPendingException();
		return super.getGeneratedKeys();
	}

	@Override
	public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException
	{
		// All three executeUpdate and all three execute overloads with generated-key arguments
		// clear in the same way before delegating.
		clearPendingException();
		return super.executeUpdate(sql, autoGeneratedKeys);
	}

	@Override
	public int executeUpdate(String sql, int[] columnIndexes) throws SQLException
	{
		clearPendingException();
		return super.executeUpdate(sql, columnIndexes);
	}

	@Override
	public int executeUpdate(String sql, String[] columnNames) throws SQLException
	{
		clearPendingException();
		return super.executeUpdate(sql, columnNames);
	}

	@Override
	public boolean execute(String sql, int autoGeneratedKeys) throws SQLException
	{
		clearPendingException();
		return super.execute(sql, autoGeneratedKeys);
	}

	@Override
	public boolean execute(String sql, int[] columnIndexes) throws SQLException
	{
		clearPendingException();
		return super.execute(sql, columnIndexes);
	}

	@Override
	public boolean execute(String sql, String[] columnNames) throws SQLException
	{
		clearPendingException();
		return super.execute(sql, columnNames);
	}

	@Override
	public int getResultSetHoldability() throws SQLException
	{
		throwPendingException();
		return super.getResultSetHoldability();
	}
}
