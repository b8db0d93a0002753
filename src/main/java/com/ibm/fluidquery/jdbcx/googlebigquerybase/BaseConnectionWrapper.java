/*
 * Presents a JDBC Connection handle that forwards each call to a BasePooledConnection and adds
 * handle-level bookkeeping on top. Statement factories wrap the pooled connection's statements
 * through DriverFactory.creator with this object as parent and register them. Metadata wrappers
 * are cached per delegate, and result-set wrappers are registered through package-level hooks;
 * these three registries are the state the methods share. When an SQLException has an SQL state of
 * class 08, the registered statement handles are reported to the pooled connection before the
 * exception is rethrown. close saves the warnings, closes cached metadata, passes the registered
 * handles to resetConnection and then nulls the connection field. After that, calls hit a
 * NullPointerException and are answered as closed: usually with exception 6009, in some methods
 * with true, false, null or the saved warnings.
 */
package com.ibm.fluidquery.jdbcx.googlebigquerybase;

import com.ddtek.jdbc.extensions.ExtEmbeddedConnection;
import com.ibm.fluidquery.jdbc.base.BaseConnectionInternal;
import com.ibm.fluidquery.jdbc.extensions.DDBulkLoad;
import com.ibm.fluidquery.jdbc.extensions.ExtConnection;
import com.ibm.fluidquery.jdbc.extensions.ExtStatementPoolMonitor;
import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseExceptions;
import com.ibm.fluidquery.jdbc.googlebigquerybase.DriverFactory;
import com.ibm.fluidquery.jdbc.googlebigquerybase.SafeCast;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import javax.security.auth.Subject;

public class BaseConnectionWrapper implements BaseConnectionInternal, ExtConnection, ExtEmbeddedConnection, Connection
{
	private static String footprint = "$Revision$";
	/**
	 * The pooled connection that calls are forwarded to. close sets it to null, and from then on
	 * every forwarded call raises a NullPointerException that the catch blocks turn into the
	 * closed-handle behaviour.
	 */
	protected BasePooledConnection connection;
	/**
	 * Warnings copied from the pooled connection during close, so getWarnings can still return
	 * them once connection is null; clearWarnings nulls this copy in that state.
	 */
	protected SQLWarning warnings;
	/**
	 * Wrappers of statements created through this handle. Their handles are passed to
	 * resetConnection on close, to reportError on connection errors and to setSpyLoggers in
	 * isClosed and isValid.
	 */
	protected DependentRegistry statements;
	/**
	 * Result-set wrappers registered through addTrackedItem; their handles are passed to
	 * resetConnection on close.
	 */
	protected DependentRegistry trackedItems;
	/**
	 * Metadata wrappers, looked up by delegate in getMetaData so that repeated calls for the same
	 * delegate share one wrapper; doClose is called on this registry during close.
	 */
	protected DependentRegistry metadataCache;
	/**
	 * Builds the driver's SQLExceptions from numeric codes, such as 6009 for a closed handle, 6112
	 * after an abort and 6126 for refused reauthentication.
	 */
	BaseExceptions exceptions;

	/**
	 * Returns what the pooled connection reports only when it implements BaseConnectionInternal,
	 * otherwise null. After close the field is null, instanceof is false and the result is null
	 * rather than an exception.
	 */
	public Connection getSelfConnection()
	  throws SQLException
	{
		if ((this.connection instanceof BaseConnectionInternal)) {
			return this.connection.getSelfConnection();
		}
		return null;
	}

	/**
	 * Forwarded without the try/catch used by most methods, so an SQLException here is not passed
	 * to handleConnectionError.
	 */
	public DDBulkLoad createBulkLoadObject() 
	throws SQLException 
	{
		return this.connection.createBulkLoadObject();
	}
	
	/**
	 * Aborts the pooled connection and then passes a 6112 exception to handleConnectionError,
	 * which reports it only if its SQL state starts with 08. Nothing is thrown, and the executor
	 * argument is not used.
	 */
	public final void abort(Executor executor)
	  throws SQLException
	{
		this.connection.abortConnection();
		handleConnectionError(this.exceptions.createException(6112));
	}

	/**
	 * Runs the same two steps as abort, for callers that use the driver's own abortConnection.
	 */
	public final void abortConnection() throws SQLException
	{
		this.connection.abortConnection();
		handleConnectionError(this.exceptions.createException(6112));
	}

	/**
	 * Synchronized with setAttribute and getAttribute on this wrapper. A second close fails at the
	 * first line with a NullPointerException, which is swallowed, so closing twice does nothing
	 * and keeps the warnings saved the first time.
	 */
	public synchronized void close()
	  throws SQLException
	{
		try
		{
			// Warnings are copied before clearWarnings below wipes them on the pooled side, so
			// getWarnings can still report them after close.
			this.warnings = this.connection.getWarnings();
			this.metadataCache.doClose();
			// Passes the handles of every statement and tracked result set still registered on
			// this wrapper into resetConnection.
			this.connection.resetConnection(this.statements.getHandles(), this.trackedItems.getHandles());
			this.connection.clearWarnings();
			// Nulling the field is the closed marker the rest of the class relies on. It runs only
			// if every earlier step succeeded, so an SQLException above leaves the handle usable.
			this.connection = null;
		} catch (NullPointerException ex) {
		} catch (SQLException ex) {
			// A failure during the reset is reported to the pooled connection when its state is
			// class 08, then rethrown unchanged.
			handleConnectionError(ex);
			throw ex;
		}
	}

	/**
	 * Leaves every field null, so initialize must be called before any other method.
	 */
	protected BaseConnectionWrapper()
	{
	}

	public BaseConnectionWrapper(BasePooledConnection connection, BaseExceptions exceptions) throws SQLException
	{
		initialize(connection, exceptions);
	}

	/**
	 * Can also reattach an existing wrapper: it replaces all three registries, dropping anything
	 * registered before, and resets the pooled connection's delegate. A null connection fails with
	 * a NullPointerException on the last line.
	 */
	public void initialize(BasePooledConnection connection, BaseExceptions exceptions) throws SQLException {
		this.connection = connection;
		this.exceptions = exceptions;
		this.statements = new DependentRegistry();
		this.trackedItems = new DependentRegistry();
		this.metadataCache = new DependentRegistry();
		this.connection.delegate.reset();
	}

	/**
	 * Only states whose first two characters are 0 and 8 lead to reportError, and callers rethrow
	 * in every case. For example, state 08S01 is reported and state 42000 is not. Once connection
	 * is null after close, nothing is reported.
	 */
	public void handleConnectionError(SQLException ex) {
		// SQL state class "08" marks a connection exception
		if ((this.connection != null) && (ex.getSQLState().charAt(0) == '0') && (ex.getSQLState().charAt(1) == '8'))
		{
			// The handles of statements registered through this wrapper are handed to reportError
			// together with the exception.
			LinkedList openStatements = this.statements.getHandles();
			this.connection.reportError(ex, openStatements);
		}
	}

	/**
	 * The pattern shared by every statement factory: create the statement on the pooled
	 * connection, wrap it through DriverFactory.creator with this wrapper as parent, register it,
	 * and return the wrapper. A NullPointerException, as raised once connection is null, becomes
	 * the 6009 closed exception.
	 */
	public Statement createStatement()
	  throws SQLException
	{
		try
		{
			Statement delegate = this.connection.createStatement();
			StatementWrapper statement = DriverFactory.creator.wrapStatement(this, delegate);
			// Registering is what makes the statement visible to resetConnection at close and to
			// reportError on connection failures.
			this.statements.register(statement);
			return statement;
		} catch (NullPointerException ex) {
			throw createClosedException();
		} catch (SQLException ex) {
			handleConnectionError(ex);
			throw ex;
		}
	}

	/**
	 * Uses the same wrap-and-register steps as createStatement, returning a
	 * PreparedStatementWrapper.
	 */
	public PreparedStatement prepareStatement(String sql)
	  throws SQLException
	{
		try
		{
			PreparedStatement delegate = this.connection.prepareStatement(sql);
			PreparedStatementWrapper statement = DriverFactory.creator.wrapPreparedStatement(this, delegate);
			this.statements.register(statement);
			return statement;
		} catch (NullPointerException ex) {
			throw createClosedException();
		} catch (SQLException ex) {
			handleConnectionError(ex);
			throw ex;
		}
	}

	/**
	 * Uses the same wrap-and-register steps, returning a CallableStatementWrapper.
	 */
	public CallableStatement prepareCall(String sql)
	  throws SQLException
	{
		try
		{
			CallableStatement delegate = this.connection.prepareCall(sql);
			CallableStatementWrapper statement = DriverFactory.creator.wrapCallableStatement(this, delegate);
			this.statements.register(statement);
			return statement;
		} catch (NullPointerException ex) {
			throw createClosedException();
		} catch (SQLException ex) {
			handleConnectionError(ex);
			throw ex;
		}
	}

	/**
	 * Plain forwarding, with the two catch blocks most methods below share: a NullPointerException
	 * means closed and becomes 6009, and an SQLException goes to handleConnectionError and is
	 * rethrown unchanged.
	 */
	public String nativeSQL(String sql)
	  throws SQLException
	{
		try
		{
			return this.connection.nativeSQL(sql);
		} catch (NullPointerException ex) {
			throw createClosedException();
		} catch (SQLException ex) {
			handleConnectionError(ex);
			throw ex;
		}
	}

	public void setAutoCommit(boolean autoCommit)
	  throws SQLException
	{
		try
		{
			this.connection.setAutoCommit(autoCommit);
		} catch (NullPointerException ex) {
			throw createClosedException();
		} catch (SQLException ex) {
			handleConnectionError(ex);
			throw ex;
		}
	}

	public boolean getAutoCommit()
	  throws SQLException
	{
		try
		{
			return this.connection.getAutoCommit();
		} catch (NullPointerException ex) {
			throw createClosedException();
		} catch (SQLException ex) {
			handleConnectionError(ex);
			throw ex;
		}
	}

	public void commit()
	  throws SQLException
	{
		try
		{
			this.connection.commit();
		} catch (NullPointerException ex) {
			throw createClosedException();
		} catch (SQLException ex) {
			handleConnectionError(ex);
			throw ex;
		}
	}

	public void rollback()
	  throws SQLException
	{
		try
		{
			this.connection.rollback();
		} catch (NullPointerException ex) {
			throw createClosedException();
		} catch (SQLException ex) {
			handleConnectionError(ex);
			throw ex;
		}
	}

	/**
	 * Hands the statement handles to setSpyLoggers before asking. A null connection answers true
	 * instead of throwing, so asking a closed handle never fails.
	 */
	public boolean isClosed()
	  throws SQLException
	{
		try
		{
			this.connection.setSpyLoggers(this.statements.getHandles());
			return this.connection.isClosed();
		} catch (NullPointerException ex) {
			return true;
		} catch (SQLException ex) {
			handleConnectionError(ex);
			throw ex;
		}
	}

	/**
	 * Looks up a wrapper for the returned delegate in metadataCache and wraps and registers only
	 * on a miss. While the pooled connection returns the same delegate, every call returns the
	 * same BaseMetaData.
	 */
	public DatabaseMetaData getMetaData()
	  throws SQLException
	{
		try {
			DatabaseMetaData delegate = this.connection.getMetaData();

			BaseMetaData metadata = (BaseMetaData)this.metadataCache.findDependent(delegate);
			if (metadata == null) {
				metadata = DriverFactory.creator.wrapDatabaseMetaData(delegate, this);
				this.metadataCache.register(metadata);
			}
			return metadata;
		} catch (NullPointerException ex) {
			throw createClosedException();
		} catch (SQLException ex) {
			handleConnectionError(ex);
			throw ex;
		}
	}

	public void setReadOnly(boolean readOnly)
	  throws SQLException
	{
		try
		{
			this.connection.setReadOnly(readOnly);
		} catch (NullPointerException ex) {
			throw createClosedException();
		} catch (SQLException ex) {
			handleConnectionError(ex);
			throw ex;
		}
	}

	public boolean isReadOnly()
	  throws SQLException
	{
		try
		{
			return this.connection.isReadOnly();
		} catch (NullPointerException ex) {
			throw createClosedException();
		} catch (SQLException ex) {
			handleConnectionError(ex);
			throw ex;
		}
	}

	public void setCatalog(String catalog)
	  throws SQLException
	{
		try
		{
			this.connection.setCatalog(catalog);
		} catch (NullPointerException ex) {
			throw createClosedException();
		} catch (SQLException ex) {
			handleConnectionError(ex);
			throw ex;
		}
	}

	public String getCatalog()
	  throws SQLException
	{
		try
		{
			return this.connection.getCatalog();
		} catch (NullPointerException ex) {
			throw createClosedException();
		} catch (SQLException ex) {
			handleConnectionError(ex);
			throw ex;
		}
	}

	public void setTransactionIsolation(int isolationLevel)
	  throws SQLException
	{
		try
		{
			this.connection.setTransactionIsolation(isolationLevel);
		} catch (NullPointerException ex) {
			throw createClosedException();
		} catch (SQLException ex) {
			handleConnectionError(ex);
			throw ex;
		}
	}

	public int getTransactionIsolation()
	  throws SQLException
	{
		try
		{
			return this.connection.getTransactionIsolation();
		} catch (NullPointerException ex) {
			throw createClosedException();
		} catch (SQLException ex) {
			handleConnectionError(ex);
			throw ex;
		}
	}

	/**
	 * After close, returns the warnings saved by close instead of throwing.
	 */
	public SQLWarning getWarnings()
	  throws SQLException
	{
		try
		{
			return this.connection.getWarnings();
		} catch (NullPointerException ex) {
			return this.warnings;
		} catch (SQLException ex) {
			handleConnectionError(ex);
			throw ex;
		}
	}

	/**
	 * After close, clears only the saved copy that getWarnings would return.
	 */
	public void clearWarnings()
	  throws SQLException
	{
		try
		{
			this.connection.clearWarnings();
		} catch (NullPointerException ex) {
			this.warnings = null;
		} catch (SQLException ex) {
			handleConnectionError(ex);
			throw ex;
		}
	}

	/**
	 * Uses the same wrap-and-register steps as createStatement, passing the type and concurrency
	 * through unchanged.
	 */
	public Statement createStatement(int resultSetType, int resultSetConcurrency)
	  throws SQLException
	{
		try
		{
			Statement delegate = this.connection.createStatement(resultSetType, resultSetConcurrency);
			StatementWrapper statement = DriverFactory.creator.wrapStatement(this, delegate);
			this.statements.register(statement);
			return statement;
		} catch (NullPointerException ex) {
			throw createClosedException();
		} catch (SQLException ex) {
			handleConnectionError(ex);
			throw ex;
		}
	}

	/**
	 * Uses the same wrap-and-register steps, passing the type and concurrency to the pooled
	 * connection.
	 */
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
	  throws SQLException
	{
		try
		{
			PreparedStatement delegate = this.connection.prepareStatement(sql, resultSetType, resultSetConcurrency);
			PreparedStatementWrapper statement = DriverFactory.creator.wrapPreparedStatement(this, delegate);
			this.statements.register(statement);
			return statement;
		} catch (NullPointerException ex) {
			throw createClosedException();
		} catch (SQLException ex) {
			handleConnectionError(ex);
			throw ex;
		}
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
	  throws SQLException
	{
		try
		{
			CallableStatement delegate = this.connection.prepareCall(sql, resultSetType, resultSetConcurrency);
			CallableStatementWrapper statement = DriverFactory.creator.wrapCallableStatement(this, delegate);
			this.statements.register(statement);
			return statement;
		} catch (NullPointerException ex) {
			throw createClosedException();
		} catch (SQLException ex) {
			handleConnectionError(ex);
			throw ex;
		}
	}

	public Map getTypeMap()
	  throws SQLException
	{
		try
		{
			return this.connection.getTypeMap();
		} catch (NullPointerException ex) {
			throw createClosedException();
		} catch (SQLException ex) {
			handleConnectionError(ex);
			throw ex;
		}
	}

	public void setTypeMap(Map map)
	  throws SQLException
	{
		try
		{
			this.connection.setTypeMap(map);
		} catch (NullPointerException ex) {
			throw createClosedException();
		} catch (SQLException ex) {
			handleConnectionError(ex);
			throw ex;
		}
	}

	/**
	 * The single source of the closed-handle error, code 6009. It is returned rather than thrown,
	 * so callers write throw createClosedException().
	 */
	protected SQLException createClosedException() {
		return this.exceptions.createException(6009);
	}

	public void setHoldability(int holdability)
	  throws SQLException
	{
		try
		{
			this.connection.setHoldability(holdability);
		} catch (NullPointerException ex) {
			this.warnings = null;
		} catch (SQLException ex) {
			handleConnectionError(ex);
			throw ex;
		}
	}

	public int getHoldability()
	  throws SQLException
	{
		try
		{
			return this.connection.getHoldability();
		} catch (NullPointerException ex) {
			throw createClosedException();
		} catch (SQLException ex) {
			handleConnectionError(ex);
			throw ex;
		}
	}

	public Savepoint setSavepoint()
	  throws SQLException
	{
		try
		{
			return this.connection.setSavepoint();
		} catch (NullPointerException ex) {
			throw createClosedException();
		} catch (SQLException ex) {
			handleConnectionError(ex);
			throw ex;
		}
	}

	public Savepoint setSavepoint(String name)
	  throws SQLException
	{
		try
		{
			return this.connection.setSavepoint(name);
		} catch (NullPointerException ex) {
			throw createClosedException();
		} catch (SQLException ex) {
			handleConnectionError(ex);
			throw ex;
		}
	}

	public void rollback(Savepoint savepoint)
	  throws SQLException
	{
		try
		{
			this.connection.rollback(savepoint);
		} catch (NullPointerException ex) {
			throw createClosedException();
		} catch (SQLException ex) {
			handleConnectionError(ex);
			throw ex;
		}
	}

	public void releaseSavepoint(Savepoint savepoint)
	  throws SQLException
	{
		try
		{
			this.connection.releaseSavepoint(savepoint);
		} catch (NullPointerException ex) {
			throw createClosedException();
		} catch (SQLException ex) {
			handleConnectionError(ex);
			throw ex;
		}
	}

	/**
	 * Uses the same wrap-and-register steps, with holdability also passed through.
	 */
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
	  throws SQLException
	{
		try
		{
			Statement delegate = this.connection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
			StatementWrapper statement = DriverFactory.creator.wrapStatement(this, delegate);
			this.statements.register(statement);
			return statement;
		} catch (NullPointerException ex) {
			throw createClosedException();
		} catch (SQLException ex) {
			handleConnectionError(ex);
			throw ex;
		}
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
	  throws SQLException
	{
		try
		{
			PreparedStatement delegate = this.connection.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
			PreparedStatementWrapper statement = DriverFactory.creator.wrapPreparedStatement(this, delegate);
			this.statements.register(statement);
			return statement;
		} catch (NullPointerException ex) {
			throw createClosedException();
		} catch (SQLException ex) {
			handleConnectionError(ex);
			throw ex;
		}
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
	  throws SQLException
	{
		try
		{
			CallableStatement delegate = this.connection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
			CallableStatementWrapper statement = DriverFactory.creator.wrapCallableStatement(this, delegate);
			this.statements.register(statement);
			return statement;
		} catch (NullPointerException ex) {
			throw createClosedException();
		} catch (SQLException ex) {
			handleConnectionError(ex);
			throw ex;
		}
	}

	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)
	  throws SQLException
	{
		try
		{
			PreparedStatement delegate = this.connection.prepareStatement(sql, autoGeneratedKeys);
			PreparedStatementWrapper statement = DriverFactory.creator.wrapPreparedStatement(this, delegate);
			this.statements.register(statement);
			return statement;
		} catch (NullPointerException ex) {
			throw createClosedException();
		} catch (SQLException ex) {
			handleConnectionError(ex);
			throw ex;
		}
	}

	public PreparedStatement prepareStatement(String sql, int[] columnIndexes)
	  throws SQLException
	{
		try
		{
			PreparedStatement delegate = this.connection.prepareStatement(sql, columnIndexes);
			PreparedStatementWrapper statement = DriverFactory.creator.wrapPreparedStatement(this, delegate);
			this.statements.register(statement);
			return statement;
		} catch (NullPointerException ex) {
			throw createClosedException();
		} catch (SQLException ex) {
			handleConnectionError(ex);
			throw ex;
		}
	}

	public PreparedStatement prepareStatement(String sql, String[] columnNames)
	  throws SQLException
	{
		try
		{
			PreparedStatement delegate = this.connection.prepareStatement(sql, columnNames);
			PreparedStatementWrapper statement = DriverFactory.creator.wrapPreparedStatement(this, delegate);
			this.statements.register(statement);
			return statement;
		} catch (NullPointerException ex) {
			throw createClosedException();
		} catch (SQLException ex) {
			handleConnectionError(ex);
			throw ex;
		}
	}

	/**
	 * Catches only NullPointerException, so an SQLException propagates directly without passing
	 * through handleConnectionError.
	 */
	public boolean unlock(String user)
	  throws SQLException
	{
		try
		{
			return this.connection.unlock(user);
		} catch (NullPointerException ex) {
			throw createClosedException();
		}
	}

	/**
	 * Synchronized on this wrapper, like close and getAttribute, so an attribute change cannot
	 * interleave with close.
	 */
	public synchronized void setAttribute(String name, Object value)
	  throws SQLException
	{
		try
		{
			this.connection.setAttribute(name, value);
		} catch (NullPointerException ex) {
			throw createClosedException();
		} catch (SQLException ex) {
			handleConnectionError(ex);
			throw ex;
		}
	}

	public synchronized Object getAttribute(String name)
	  throws SQLException
	{
		try
		{
			return this.connection.getAttribute(name);
		} catch (NullPointerException ex) {
			throw createClosedException();
		} catch (SQLException ex) {
			handleConnectionError(ex);
			throw ex;
		}
	}

	public void setClientApplicationName(String name)
	  throws SQLException
	{
		try
		{
			this.connection.setClientApplicationName(name);
		} catch (NullPointerException ex) {
			throw createClosedException();
		} catch (SQLException ex) {
			handleConnectionError(ex);
			throw ex;
		}
	}

	public String getClientApplicationName()
	  throws SQLException
	{
		try
		{
			return this.connection.getClientApplicationName();
		} catch (NullPointerException ex) {
			throw createClosedException();
		} catch (SQLException ex) {
			handleConnectionError(ex);
			throw ex;
		}
	}

	/**
	 * Alias routed through setClientApplicationName, so it shares that method's closed-handle and
	 * error handling.
	 */
	public void setApplicationName(String value)
	  throws SQLException
	{
		setClientApplicationName(value);
	}

	public String getApplicationName()
	  throws SQLException
	{
		return getClientApplicationName();
	}

	public void setClientHostName(String value)
	  throws SQLException
	{
		try
		{
			this.connection.setClientHostName(value);
		} catch (NullPointerException ex) {
			throw createClosedException();
		} catch (SQLException ex) {
			handleConnectionError(ex);
			throw ex;
		}
	}

	public String getClientHostName()
	  throws SQLException
	{
		try
		{
			return this.connection.getClientHostName();
		} catch (NullPointerException ex) {
			throw createClosedException();
		} catch (SQLException ex) {
			handleConnectionError(ex);
			throw ex;
		}
	}

	public void setClientUser(String value)
	  throws SQLException
	{
		try
		{
			this.connection.setClientUser(value);
		} catch (NullPointerException ex) {
			throw createClosedException();
		} catch (SQLException ex) {
			handleConnectionError(ex);
			throw ex;
		}
	}

	public String getClientUser()
	  throws SQLException
	{
		try
		{
			return this.connection.getClientUser();
		} catch (NullPointerException ex) {
			throw createClosedException();
		} catch (SQLException ex) {
			handleConnectionError(ex);
			throw ex;
		}
	}

	public void setClientAccountingInfo(String value)
	  throws SQLException
	{
		try
		{
			this.connection.setClientAccountingInfo(value);
		} catch (NullPointerException ex) {
			throw createClosedException();
		} catch (SQLException ex) {
			handleConnectionError(ex);
			throw ex;
		}
	}

	public String getClientAccountingInfo()
	  throws SQLException
	{
		try
		{
			return this.connection.getClientAccountingInfo();
		} catch (NullPointerException ex) {
			throw createClosedException();
		} catch (SQLException ex) {
			handleConnectionError(ex);
			throw ex;
		}
	}

	/**
	 * Alias for setClientAccountingInfo, with the same handling.
	 */
	public void setAccountingInfo(String value)
	  throws SQLException
	{
		setClientAccountingInfo(value);
	}

	public String getAccountingInfo()
	  throws SQLException
	{
		return getClientAccountingInfo();
	}

	public void setClientProgramID(String value)
	  throws SQLException
	{
		try
		{
			this.connection.setClientProgramID(value);
		} catch (NullPointerException ex) {
			throw createClosedException();
		} catch (SQLException ex) {
			handleConnectionError(ex);
			throw ex;
		}
	}

	public String getClientProgramID()
	  throws SQLException
	{
		try
		{
			return this.connection.getClientProgramID();
		} catch (NullPointerException ex) {
			throw createClosedException();
		} catch (SQLException ex) {
			handleConnectionError(ex);
			throw ex;
		}
	}

	/**
	 * Alias for setClientProgramID, with the same handling.
	 */
	public void setProgramID(String value)
	  throws SQLException
	{
		setClientProgramID(value);
	}

	public String getProgramID()
	  throws SQLException
	{
		return getClientProgramID();
	}

	public String getCurrentUser()
	  throws SQLException
	{
		try
		{
			return this.connection.getCurrentUser();
		} catch (NullPointerException ex) {
			throw createClosedException();
		} catch (SQLException ex) {
			handleConnectionError(ex);
			throw ex;
		}
	}

	/**
	 * Reauthentication through this wrapper is refused. Each setCurrentUser overload throws 6126
	 * with the method name as its only substitution argument, without touching the pooled
	 * connection, so it throws the same way after close.
	 */
	public void setCurrentUser(String userID)
	  throws SQLException
	{
		String[] substitutions = new String[1];
		substitutions[0] = "setCurrentUser";
		throw this.exceptions.createExceptionWithArgsOnly(6126, substitutions);
	}

	public void setCurrentUser(String userID, Properties properties) throws SQLException
	{
		String[] substitutions = new String[1];
		substitutions[0] = "setCurrentUser";
		throw this.exceptions.createExceptionWithArgsOnly(6126, substitutions);
	}

	public void setCurrentUser(Subject subject)
	  throws SQLException
	{
		String[] substitutions = new String[1];
		substitutions[0] = "setCurrentUser";
		throw this.exceptions.createExceptionWithArgsOnly(6126, substitutions);
	}

	public void setCurrentUser(Subject subject, Properties properties) throws SQLException
	{
		String[] substitutions = new String[1];
		substitutions[0] = "setCurrentUser";
		throw this.exceptions.createExceptionWithArgsOnly(6126, substitutions);
	}

	/**
	 * Refused like setCurrentUser, with resetUser as the substitution argument.
	 */
	public void resetUser() throws SQLException
	{
		String[] substitutions = new String[1];
		substitutions[0] = "resetUser";
		throw this.exceptions.createExceptionWithArgsOnly(6126, substitutions);
	}

	public boolean supportsReauthentication() throws SQLException
	{
		try
		{
			return this.connection.supportsReauthentication();
		} catch (NullPointerException ex) {
			throw createClosedException();
		} catch (SQLException ex) {
			handleConnectionError(ex);
			throw ex;
		}
	}

	public String getClientInfo(String name)
	  throws SQLException
	{
		try
		{
			return this.connection.getClientInfo(name);
		} catch (NullPointerException ex) {
			throw createClosedException();
		} catch (SQLException ex) {
			handleConnectionError(ex);
			throw ex;
		}
	}

	public Properties getClientInfo()
	  throws SQLException
	{
		try
		{
			return this.connection.getClientInfo();
		} catch (NullPointerException ex) {
			throw createClosedException();
		} catch (SQLException ex) {
			handleConnectionError(ex);
			throw ex;
		}
	}

	/**
	 * The signature allows only SQLClientInfoException, so an SQLException is reported and then
	 * replaced by a new SQLClientInfoException that carries none of the original's details.
	 */
	public void setClientInfo(String name, String value)
	  throws SQLClientInfoException
	{
		try
		{
			this.connection.setClientInfo(name, value);
		} catch (SQLException ex) {
			handleConnectionError(ex);
			throw new SQLClientInfoException();
		}
	}

	/**
	 * Same conversion as the single-property overload.
	 */
	public void setClientInfo(Properties value)
	  throws SQLClientInfoException
	{
		try
		{
			this.connection.setClientInfo(value);
		} catch (SQLException ex) {
			handleConnectionError(ex);
			throw new SQLClientInfoException();
		}
	}

	/**
	 * Forwarded without a try/catch, so a closed handle surfaces as a NullPointerException here.
	 */
	public ExtStatementPoolMonitor getStatementPoolMonitor()
	  throws SQLException
	{
		return this.connection.getStatementPoolMonitor();
	}

	/**
	 * Mirrors isClosed: it sets the spy loggers, and a closed handle answers false rather than
	 * throwing. The timeout is passed on unchanged.
	 */
	public boolean isValid(int timeout)
	  throws SQLException
	{
		try
		{
			this.connection.setSpyLoggers(this.statements.getHandles());
			return this.connection.isValid(timeout);
		} catch (NullPointerException ex) {
			return false;
		} catch (SQLException ex) {
			handleConnectionError(ex);
			throw ex;
		}
	}

	/**
	 * Package-private hook that registers a result-set wrapper, so its handle is included in
	 * resetConnection at close.
	 */
	void addTrackedItem(WrappedResultSet item) {
		this.trackedItems.register(item);
	}

	/**
	 * Calls markDirty on the statement registry; no entries are removed here.
	 */
	void clearStatements() {
		this.statements.markDirty();
	}

	void clearTrackedItems() {
		this.trackedItems.markDirty();
	}

	void clearMetadataCache() {
		this.metadataCache.markDirty();
	}

	/**
	 * Unregisters one statement, so later resetConnection and reportError calls no longer receive
	 * its handle.
	 */
	void removeStatement(StatementWrapper statement) {
		this.statements.unregister(statement);
	}

	void removeTrackedItem(WrappedResultSet item) {
		this.trackedItems.unregister(item);
	}

	/**
	 * Unregisters a metadata wrapper, so the next getMetaData for that delegate builds and
	 * registers a new one.
	 */
	void removeMetadata(BaseMetaData metaData) {
		this.metadataCache.unregister(metaData);
	}

	/**
	 * After close, returns null instead of the closed exception, while an SQLException follows the
	 * usual report-and-rethrow path. createBlob, createClob, createStruct, createArray, both
	 * charset getters, createNClob and createSQLXML behave the same way.
	 */
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException
	{
		try
		{
			return this.connection.createArrayOf(typeName, elements);
		} catch (NullPointerException ex) {
		} catch (SQLException ex) {
			handleConnectionError(ex);
			throw ex;
		}
		return null;
	}

	public Blob createBlob()
	  throws SQLException
	{
		try
		{
			return this.connection.createBlob();
		} catch (NullPointerException ex) {
		} catch (SQLException ex) {
			handleConnectionError(ex);
			throw ex;
		}
		return null;
	}

	public Clob createClob()
	  throws SQLException
	{
		try
		{
			return this.connection.createClob();
		} catch (NullPointerException ex) {
		} catch (SQLException ex) {
			handleConnectionError(ex);
			throw ex;
		}
		return null;
	}

	public Struct createStruct(String typeName, Object[] attributes)
	  throws SQLException
	{
		try
		{
			return this.connection.createStruct(typeName, attributes);
		} catch (NullPointerException ex) {
		} catch (SQLException ex) {
			handleConnectionError(ex);
			throw ex;
		}
		return null;
	}

	public Array createArray(String typeName, Object[] elements)
	  throws SQLException
	{
		try
		{
			return this.connection.createArray(typeName, elements);
		} catch (NullPointerException ex) {
		} catch (SQLException ex) {
			handleConnectionError(ex);
			throw ex;
		}
		return null;
	}

	public String getCommunicationCharset()
	  throws SQLException
	{
		try
		{
			return this.connection.getCommunicationCharset();
		} catch (NullPointerException ex) {
		} catch (SQLException ex) {
			handleConnectionError(ex);
			throw ex;
		}
		return null;
	}

	public String getUnicodeCommunicationCharset()
	  throws SQLException
	{
		try
		{
			return this.connection.getUnicodeCommunicationCharset();
		} catch (NullPointerException ex) {
		} catch (SQLException ex) {
			handleConnectionError(ex);
			throw ex;
		}
		return null;
	}

	public int getNetworkTimeout() throws SQLException
	{
		try {
			return this.connection.getNetworkTimeout();
		} catch (NullPointerException ex) {
			throw createClosedException();
		} catch (SQLException ex) {
			handleConnectionError(ex);
			throw ex;
		}
	}

	public void setNetworkTimeout(int milliseconds) throws SQLException
	{
		try {
			this.connection.setNetworkTimeout(milliseconds);
		} catch (NullPointerException ex) {
			throw createClosedException();
		} catch (SQLException ex) {
			handleConnectionError(ex);
			throw ex;
		}
	}

	/**
	 * Forwarded with no try/catch, so a closed handle raises a NullPointerException and
	 * SQLExceptions are not reported.
	 */
	public int[] getServerVersionNumbers() throws SQLException
	{
		return this.connection.getServerVersionNumbers();
	}

	/**
	 * Forwarded with no try/catch, like getServerVersionNumbers.
	 */
	public void setD2CClientTimeZone(String clientDb2TZ) throws SQLException
	{
		this.connection.setD2CClientTimeZone(clientDb2TZ);
	}

	public NClob createNClob() throws SQLException
	{
		try {
			return this.connection.createNClob();
		} catch (NullPointerException ex) {
		} catch (SQLException ex) {
			handleConnectionError(ex);
			throw ex;
		}
		return null;
	}

	public SQLXML createSQLXML() throws SQLException
	{
		try {
			return this.connection.createSQLXML();
		} catch (NullPointerException ex) {
		} catch (SQLException ex) {
			handleConnectionError(ex);
			throw ex;
		}
		return null;
	}

	/**
	 * Answers from SafeCast.canCast against this wrapper only; the pooled connection is not
	 * consulted.
	 */
	public boolean isWrapperFor(Class<?> iface) {
		return SafeCast.canCast(iface, this);
	}

	/**
	 * Casts this wrapper through SafeCast.castOrNull. A null result becomes an SQLException with
	 * state HY000 that names the requested class, for example when an unrelated interface is
	 * requested.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException {
		Object object = SafeCast.castOrNull(iface, this);
		if (object == null) {
			String value = new StringBuilder().append("Cannot unwrap object to class ").append(iface.getCanonicalName()).toString();
			throw new SQLException(value, "HY000");
		}
		return (T) object;
	}

	// JDBC 4.1: no current schema, as on BaseConnection; the executor is not used.
	public void setSchema(String schema) throws SQLException
	{
	}

	/**
	 * Returns null whether the handle is open or closed, with no closed check.
	 */
	public String getSchema() throws SQLException
	{
		return null;
	}

	/**
	 * Ignores the executor and delegates to the one-argument overload, so the closed-handle and
	 * error handling are the same.
	 */
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException
	{
		setNetworkTimeout(milliseconds);
	}
}
