/*
 * Wraps a driver statement on behalf of a connection wrapper and forwards the JDBC Statement calls
 * to it. A null delegate marks the wrapper closed: close and doClose set it to null, and the
 * forwarding methods turn the resulting NullPointerException into the connection's error 6009
 * through newClosedError. SQLExceptions from the delegate are first passed to the connection
 * wrapper's handleConnectionError and then rethrown unchanged. Result sets are wrapped through the
 * driver factory together with this wrapper and its connection. initialize must run before any
 * other call, since both fields start out null.
 */
package com.ibm.fluidquery.jdbcx.googlebigquerybase;

import com.ibm.fluidquery.jdbc.extensions.ExtStatement;
import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseStatement;
import com.ibm.fluidquery.jdbc.googlebigquerybase.DriverFactory;
import com.ibm.fluidquery.jdbc.googlebigquerybase.StatementBase;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

public class StatementWrapper implements ExtStatement, BaseDependent, Statement
{
	private static String footprint = "$Revision$";
	/**
	 * Null once close or doClose has run; the forwarding methods detect the closed state from the
	 * NullPointerException this causes.
	 */
	protected BaseStatement statement;
	/**
	 * The owning wrapper, used as the lock in close, as the receiver of SQL errors and as the
	 * source of the closed-statement exception.
	 */
	protected BaseConnectionWrapper connection;

	/**
	 * Run from CleanupStatementWrapper.finalize. If the delegate is still set, the owning
	 * connection's clearStatements is called; Object finalization then runs either way.
	 */
	protected void releaseResources() throws Throwable
	{
		if (statement != null)
			connection.clearStatements();
		super.finalize();
	}

	@Override
	public Object getDelegate()
	{
		return statement;
	}

	/**
	 * Drops the delegate without closing it or removing this wrapper from the connection, unlike
	 * close. Later calls then report the closed error.
	 */
	@Override
	public void doClose()
	{
		statement = null;
	}

	/**
	 * Leaves both fields null, so initialize must follow before use, as CleanupStatementWrapper's
	 * constructor does.
	 */
	StatementWrapper()
	{
	}

	public StatementWrapper(BaseConnectionWrapper wrapper, Statement statement)
	{
		initialize(wrapper, statement);
	}

	public void initialize(BaseConnectionWrapper wrapper, Statement statement)
	{
		connection = wrapper;
		// The cast requires a BaseStatement; any other Statement implementation fails here with a
		// ClassCastException.
		this.statement = (BaseStatement) statement;
	}

	public ResultSet executeQuery(String sql) throws SQLException
	{
		try
		{
			ResultSet set = this.statement.executeQuery(sql);
			// The raw result set is wrapped together with this wrapper and its connection, so
			// callers never receive the delegate's own result set.
			return DriverFactory.creator.wrapResultSetWithStatement(this, set, this.connection);
		}
		catch (NullPointerException npe)
		{
			// A null delegate means the statement was closed, so the error is reported as 6009
			// rather than as a NullPointerException.
			throw newClosedError();
		}
		catch (SQLException sqle)
		{
			// The connection wrapper sees the error before it is rethrown to the caller; the same
			// handling repeats in each forwarding method below.
			this.connection.handleConnectionError(sqle);
			throw sqle;
		}
	}

	public int executeUpdate(String sql) throws SQLException
	{
		try
		{
			return this.statement.executeUpdate(sql);
		}
		catch (NullPointerException npe)
		{
			throw newClosedError();
		}
		catch (SQLException sqle)
		{
			this.connection.handleConnectionError(sqle);
			throw sqle;
		}
	}

	public boolean execute(String sql) throws SQLException
	{
		try
		{
			return this.statement.execute(sql);
		}
		catch (NullPointerException npe)
		{
			throw newClosedError();
		}
		catch (SQLException sqle)
		{
			this.connection.handleConnectionError(sqle);
			throw sqle;
		}
	}

	public void close() throws SQLException
	{
		try
		{
			// Locking the connection keeps the close, the removal from the connection's statement
			// list and the nulling together with respect to other code that synchronizes on the
			// same connection.
			synchronized (this.connection)
			{
				// The delegate is closed first. If that throws a SQLException, the wrapper stays
				// registered and keeps its delegate, and the error goes to the connection before
				// being rethrown.
				this.statement.close();
				this.connection.removeStatement(this);
				// After this, a second close hits a NullPointerException, which the empty catch
				// below swallows, so repeated close calls do nothing.
				this.statement = null;
			}
		}
		catch (NullPointerException localNullPointerException)
		{
		}
		catch (SQLException sqle)
		{
			this.connection.handleConnectionError(sqle);
			throw sqle;
		}
	}

	public int getMaxFieldSize() throws SQLException
	{
		try
		{
			return this.statement.getMaxFieldSize();
		}
		catch (NullPointerException npe)
		{
			throw newClosedError();
		}
		catch (SQLException sqle)
		{
			this.connection.handleConnectionError(sqle);
			throw sqle;
		}
	}

	public void setMaxFieldSize(int max) throws SQLException
	{
		try
		{
			this.statement.setMaxFieldSize(max);
		}
		catch (NullPointerException npe)
		{
			throw newClosedError();
		}
		catch (SQLException sqle)
		{
			this.connection.handleConnectionError(sqle);
			throw sqle;
		}
	}

	public int getMaxRows() throws SQLException
	{
		try
		{
			return this.statement.getMaxRows();
		}
		catch (NullPointerException npe)
		{
			throw newClosedError();
		}
		catch (SQLException sqle)
		{
			this.connection.handleConnectionError(sqle);
			throw sqle;
		}
	}

	public void setMaxRows(int maxRows) throws SQLException
	{
		try
		{
			this.statement.setMaxRows(maxRows);
		}
		catch (NullPointerException npe)
		{
			throw newClosedError();
		}
		catch (SQLException sqle)
		{
			this.connection.handleConnectionError(sqle);
			throw sqle;
		}
	}

	public void setEscapeProcessing(boolean enable) throws SQLException
	{
		try
		{
			this.statement.setEscapeProcessing(enable);
		}
		catch (NullPointerException npe)
		{
			throw newClosedError();
		}
		catch (SQLException sqle)
		{
			this.connection.handleConnectionError(sqle);
			throw sqle;
		}
	}

	public int getQueryTimeout() throws SQLException
	{
		try
		{
			return this.statement.getQueryTimeout();
		}
		catch (NullPointerException npe)
		{
			throw newClosedError();
		}
		catch (SQLException sqle)
		{
			this.connection.handleConnectionError(sqle);
			throw sqle;
		}
	}

	public void setQueryTimeout(int seconds) throws SQLException
	{
		try
		{
			this.statement.setQueryTimeout(seconds);
		}
		catch (NullPointerException npe)
		{
			throw newClosedError();
		}
		catch (SQLException sqle)
		{
			this.connection.handleConnectionError(sqle);
			throw sqle;
		}
	}

	public void cancel() throws SQLException
	{
		try
		{
			// Unlike most methods, cancel on a closed wrapper is silently ignored instead of
			// raising error 6009.
			this.statement.cancel();
		}
		catch (NullPointerException localNullPointerException)
		{
		}
		catch (SQLException sqle)
		{
			this.connection.handleConnectionError(sqle);
			throw sqle;
		}
	}

	public SQLWarning getWarnings() throws SQLException
	{
		try
		{
			return this.statement.getWarnings();
		}
		catch (NullPointerException npe)
		{
			throw newClosedError();
		}
		catch (SQLException sqle)
		{
			this.connection.handleConnectionError(sqle);
			throw sqle;
		}
	}

	public void clearWarnings() throws SQLException
	{
		try
		{
			this.statement.clearWarnings();
		}
		catch (NullPointerException npe)
		{
			throw newClosedError();
		}
		catch (SQLException sqle)
		{
			this.connection.handleConnectionError(sqle);
			throw sqle;
		}
	}

	public void setCursorName(String name) throws SQLException
	{
		try
		{
			this.statement.setCursorName(name);
		}
		catch (NullPointerException npe)
		{
			throw newClosedError();
		}
		catch (SQLException sqle)
		{
			this.connection.handleConnectionError(sqle);
			throw sqle;
		}
	}

	public ResultSet getResultSet() throws SQLException
	{
		try
		{
			ResultSet resultSet = this.statement.getResultSet();
			WrappedResultSet wrappedResultSet = null;

			// When the delegate has no current result set, null is returned as is instead of a
			// wrapper.
			if (resultSet != null)
			{
				wrappedResultSet = DriverFactory.creator.wrapResultSetWithStatement(this, resultSet, this.connection);
			}
			return wrappedResultSet;
		}
		catch (NullPointerException npe)
		{
			throw newClosedError();
		}
		catch (SQLException sqle)
		{
			this.connection.handleConnectionError(sqle);
			throw sqle;
		}
	}

	public int getUpdateCount() throws SQLException
	{
		try
		{
			return this.statement.getUpdateCount();
		}
		catch (NullPointerException npe)
		{
			throw newClosedError();
		}
		catch (SQLException sqle)
		{
			this.connection.handleConnectionError(sqle);
			throw sqle;
		}
	}

	public boolean getMoreResults() throws SQLException
	{
		try
		{
			return this.statement.getMoreResults();
		}
		catch (NullPointerException npe)
		{
			throw newClosedError();
		}
		catch (SQLException sqle)
		{
			this.connection.handleConnectionError(sqle);
			throw sqle;
		}
	}

	public void setFetchDirection(int direction) throws SQLException
	{
		try
		{
			this.statement.setFetchDirection(direction);
		}
		catch (NullPointerException npe)
		{
			throw newClosedError();
		}
		catch (SQLException sqle)
		{
			this.connection.handleConnectionError(sqle);
			throw sqle;
		}
	}

	public int getFetchDirection() throws SQLException
	{
		try
		{
			return this.statement.getFetchDirection();
		}
		catch (NullPointerException npe)
		{
			throw newClosedError();
		}
		catch (SQLException sqle)
		{
			this.connection.handleConnectionError(sqle);
			throw sqle;
		}
	}

	public void setFetchSize(int rows) throws SQLException
	{
		try
		{
			this.statement.setFetchSize(rows);
		}
		catch (NullPointerException npe)
		{
			throw newClosedError();
		}
		catch (SQLException sqle)
		{
			this.connection.handleConnectionError(sqle);
			throw sqle;
		}
	}

	public int getFetchSize() throws SQLException
	{
		try
		{
			return this.statement.getFetchSize();
		}
		catch (NullPointerException npe)
		{
			throw newClosedError();
		}
		catch (SQLException sqle)
		{
			this.connection.handleConnectionError(sqle);
			throw sqle;
		}
	}

	public int getResultSetConcurrency() throws SQLException
	{
		try
		{
			return this.statement.getResultSetConcurrency();
		}
		catch (NullPointerException npe)
		{
			throw newClosedError();
		}
		catch (SQLException sqle)
		{
			this.connection.handleConnectionError(sqle);
			throw sqle;
		}
	}

	public int getResultSetType() throws SQLException
	{
		try
		{
			return this.statement.getResultSetType();
		}
		catch (NullPointerException npe)
		{
			throw newClosedError();
		}
		catch (SQLException sqle)
		{
			this.connection.handleConnectionError(sqle);
			throw sqle;
		}
	}

	public void addBatch(String sql) throws SQLException
	{
		try
		{
			this.statement.addBatch(sql);
		}
		catch (NullPointerException npe)
		{
			throw newClosedError();
		}
		catch (SQLException sqle)
		{
			this.connection.handleConnectionError(sqle);
			throw sqle;
		}
	}

	public void clearBatch() throws SQLException
	{
		try
		{
			this.statement.clearBatch();
		}
		catch (NullPointerException npe)
		{
			throw newClosedError();
		}
		catch (SQLException sqle)
		{
			this.connection.handleConnectionError(sqle);
			throw sqle;
		}
	}

	public int[] executeBatch() throws SQLException
	{
		try
		{
			return this.statement.executeBatch();
		}
		catch (NullPointerException npe)
		{
			throw newClosedError();
		}
		catch (SQLException sqle)
		{
			this.connection.handleConnectionError(sqle);
			throw sqle;
		}
	}

	/**
	 * Returns the connection wrapper, not the connection of the delegate statement.
	 */
	public Connection getConnection()
	{
		return this.connection;
	}

	/**
	 * Builds error 6009 from the owning connection's exception factory; the forwarding methods use
	 * it whenever the delegate is null.
	 */
	protected SQLException newClosedError()
	{
		return this.connection.exceptions.createException(6009);
	}

	public boolean getMoreResults(int current) throws SQLException
	{
		try
		{
			return this.statement.getMoreResults(current);
		}
		catch (NullPointerException npe)
		{
			throw newClosedError();
		}
		catch (SQLException sqle)
		{
			this.connection.handleConnectionError(sqle);
			throw sqle;
		}
	}

	public ResultSet getGeneratedKeys() throws SQLException
	{
		try
		{
			ResultSet generatedKeys = this.statement.getGeneratedKeys();
			return DriverFactory.creator.wrapResultSetWithStatement(this, generatedKeys, this.connection);
		}
		catch (NullPointerException npe)
		{
			throw newClosedError();
		}
		catch (SQLException sqle)
		{
			this.connection.handleConnectionError(sqle);
			throw sqle;
		}
	}

	public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException
	{
		try
		{
			// The three executeUpdate and three execute overloads for generated keys all forward
			// their arguments unchanged and return the delegate's count or result flag.
			return this.statement.executeUpdate(sql, autoGeneratedKeys);
		}
		catch (NullPointerException npe)
		{
			throw newClosedError();
		}
		catch (SQLException sqle)
		{
			this.connection.handleConnectionError(sqle);
			throw sqle;
		}
	}

	public int executeUpdate(String sql, int[] columnIndexes) throws SQLException
	{
		try
		{
			return this.statement.executeUpdate(sql, columnIndexes);
		}
		catch (NullPointerException npe)
		{
			throw newClosedError();
		}
		catch (SQLException sqle)
		{
			this.connection.handleConnectionError(sqle);
			throw sqle;
		}
	}

	public int executeUpdate(String sql, String[] columnNames) throws SQLException
	{
		try
		{
			return this.statement.executeUpdate(sql, columnNames);
		}
		catch (NullPointerException npe)
		{
			throw newClosedError();
		}
		catch (SQLException sqle)
		{
			this.connection.handleConnectionError(sqle);
			throw sqle;
		}
	}

	public boolean execute(String sql, int autoGeneratedKeys) throws SQLException
	{
		try
		{
			return this.statement.execute(sql, autoGeneratedKeys);
		}
		catch (NullPointerException npe)
		{
			throw newClosedError();
		}
		catch (SQLException sqle)
		{
			this.connection.handleConnectionError(sqle);
			throw sqle;
		}
	}

	public boolean execute(String sql, int[] columnIndexes) throws SQLException
	{
		try
		{
			return this.statement.execute(sql, columnIndexes);
		}
		catch (NullPointerException npe)
		{
			throw newClosedError();
		}
		catch (SQLException sqle)
		{
			this.connection.handleConnectionError(sqle);
			throw sqle;
		}
	}

	public boolean execute(String sql, String[] columnNames) throws SQLException
	{
		try
		{
			return this.statement.execute(sql, columnNames);
		}
		catch (NullPointerException npe)
		{
			throw newClosedError();
		}
		catch (SQLException sqle)
		{
			this.connection.handleConnectionError(sqle);
			throw sqle;
		}
	}

	public int getResultSetHoldability() throws SQLException
	{
		try
		{
			return this.statement.getResultSetHoldability();
		}
		catch (NullPointerException npe)
		{
			throw newClosedError();
		}
		catch (SQLException sqle)
		{
			this.connection.handleConnectionError(sqle);
			throw sqle;
		}
	}

	public void setLongDataCacheSize(int size) throws SQLException
	{
		try
		{
			// The long data cache size is held only by the delegate; this wrapper stores nothing
			// itself.
			this.statement.setLongDataCacheSize(size);
		}
		catch (NullPointerException npe)
		{
			throw newClosedError();
		}
		catch (SQLException sqle)
		{
			this.connection.handleConnectionError(sqle);
			throw sqle;
		}
	}

	public int getLongDataCacheSize() throws SQLException
	{
		try
		{
			return this.statement.getLongDataCacheSize();
		}
		catch (NullPointerException npe)
		{
			throw newClosedError();
		}
		catch (SQLException sqle)
		{
			this.connection.handleConnectionError(sqle);
			throw sqle;
		}
	}

	public boolean isClosed() throws SQLException
	{
		try
		{
			return this.statement.isClosed();
		}
		catch (NullPointerException npe)
		{
			// A closed wrapper answers true here instead of throwing, so isClosed can be called at
			// any time.
			return true;
		}
		catch (SQLException sqle)
		{
			this.connection.handleConnectionError(sqle);
			throw sqle;
		}
	}

	public void setPoolable(boolean poolable) throws SQLException
	{
		try
		{
			this.statement.setPoolable(poolable);
		}
		catch (NullPointerException npe)
		{
			throw newClosedError();
		}
		catch (SQLException sqle)
		{
			this.connection.handleConnectionError(sqle);
			throw sqle;
		}
	}

	public boolean isPoolable() throws SQLException
	{
		try
		{
			return this.statement.isPoolable();
		}
		catch (NullPointerException npe)
		{
			throw newClosedError();
		}
		catch (SQLException sqle)
		{
			this.connection.handleConnectionError(sqle);
			throw sqle;
		}
	}

	public StatementBase getProperties()
	{
		// Returns the delegate's own StatementBase, with no closed check and no error translation.
		return this.statement.getDelegate();
	}

	public boolean isWrapperFor(final Class<?> iface)
	{
		// isWrapperFor and unwrap answer for the delegate directly, without the try blocks the
		// other methods use.
		return statement.isWrapperFor(iface);
	}

	public <T> T unwrap(final Class<T> iface) throws SQLException
	{
		return statement.unwrap(iface);
	}

	public void closeOnCompletion() throws SQLException
	{
		try
		{
			// Only the closed case is translated here; a SQLException from the delegate reaches
			// the caller without going through handleConnectionError.
			this.statement.closeOnCompletion();
		}
		catch (NullPointerException npe)
		{
			throw newClosedError();
		}
	}

	public boolean isCloseOnCompletion() throws SQLException
	{
		try
		{
			// Same as closeOnCompletion: a closed wrapper gives error 6009, and other errors pass
			// straight through.
			return this.statement.isCloseOnCompletion();
		}
		catch (NullPointerException npe)
		{
			throw newClosedError();
		}
	}
}
