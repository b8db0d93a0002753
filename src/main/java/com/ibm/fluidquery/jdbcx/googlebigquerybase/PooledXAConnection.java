package com.ibm.fluidquery.jdbcx.googlebigquerybase;

import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseConnection;

import java.sql.NClob;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.util.List;

import javax.sql.StatementEventListener;
import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

/**
 * The pooled XA connection is the pooled version of an XA connection.
 * 
 */
public class PooledXAConnection extends BasePooledConnection implements XAConnection
{
	private static String footprint = "$Revision$";
	private PooledXADataSource dataSource;
	private TransactionalXAResource xaResource;

	protected BaseXAResource physicalConnection;
	private boolean xaTransactionActive = false;
	private boolean savedAutoCommit;

	StatementEventDispatcher eventNotifier;

	/**
	 * Constructor for a pooled XA connection. Call initialize to setup the
	 * pooled connection.
	 */
	public PooledXAConnection()
	{
	}

	/**
	 * Creates a pooled XA connection wrapping the given connection.
	 * 
	 * @param dataSource
	 *            The pooled XA data source which creates this pooled connection
	 * @param connection
	 *            Real connection which the pooled connection wraps
	 * @exception SQLException
	 *                If the real connection could not be wrapped
	 */
	public PooledXAConnection(PooledXADataSource dataSource, BaseConnection connection) throws SQLException
	{
		initialize(dataSource, connection);
	}

	/**
	 * Initialize the pooled XA connection.
	 * 
	 * @param dataSource
	 *            The pooled XA data source which creates this pooled connection
	 * @param connection
	 *            Real connection which the pooled connection wraps
	 * @exception SQLException
	 *                If the real connection could not be wrapped
	 */
	public void initialize(PooledXADataSource dataSource, BaseConnection connection) throws SQLException
	{
		// The base init must run first, because it sets exceptions, and exceptions is copied onto
		// the physical connection below.
		super.init(connection);

		this.dataSource = dataSource;
		this.xaResource = null;
		this.physicalConnection = null;

		try
		{
			this.physicalConnection = dataSource.createPhysicalConnection(connection);
			this.physicalConnection.exceptions = this.exceptions;
			this.physicalConnection.statementHandler = this;

			// loginTimeout is read as an integer string. When it is absent, 0 is passed. A value
			// that is not a number throws NumberFormatException, which is not caught here.
			String timeout = connection.getConnectionProperties().get("loginTimeout");
			if (timeout != null)
				this.physicalConnection.reopen(Integer.parseInt(timeout));
			else
				this.physicalConnection.reopen(0);

			// Enable Statement Events
			this.eventNotifier = new StatementEventDispatcher(this);
		}
		catch (SQLException e)
		{
			connection.close();
			throw e;
		}
	}

	/**
	 * Provide access to the underlying XA resource instance.
	 * 
	 * @return The underlying XA resource instance
	 * @exception SQLException
	 *                If the connection is closed
	 */
	public synchronized XAResource getXAResource() throws SQLException
	{
		if (isClosed())
			throw this.exceptions.createException(6009);

		// Created lazily once and then reused on later calls.
		if (this.xaResource == null)
			this.xaResource = new TransactionalXAResource(this, this.physicalConnection);

		return this.xaResource;
	}

	public synchronized void close() throws SQLException
	{
		if (isClosed())
			return;

		// Errors from closing the physical side are ignored, so the delegate is still always
		// closed and released.
		try
		{
			this.physicalConnection.close();
		}
		catch (Throwable th)
		{
		}

		this.delegate.closeAndRelease(this.xaTransactionActive);
	}

	/**
	 * Signal a new transaction manager local transaction to start.
	 */
	void beginTransaction() throws SQLException
	{
		if (this.delegate.isTransactionStarted())
			throw exceptions.createException(6095);

		this.savedAutoCommit = this.delegate.getAutoCommit();
		if (!this.savedAutoCommit)
			this.delegate.setAutoCommit(true);

		if (!this.delegate.isManualTransaction())
			this.delegate.setManualTransactionMode(true);
	}

	/**
	 * Signal a transaction manager local transaction end.
	 */
	void endTransaction() throws SQLException
	{
		this.delegate.setAutoCommit(this.savedAutoCommit);
	}

	/**
	 * Notify connection of a transaction manager local transaction branched
	 * transaction start or stop. Used to disable each public commit, rollback,
	 * setAutoCommit entry point.
	 */
	public synchronized void setXaTransactionActive(boolean yesno) throws SQLException
	{
		this.xaTransactionActive = yesno;
	}

	public synchronized boolean getAutoCommit() throws SQLException
	{
		// Inside an XA branch, autocommit is always reported as off.
		if (this.xaTransactionActive)
			return false;
		else
			return super.getAutoCommit();
	}

	public synchronized void setAutoCommit(boolean autoCommit) throws SQLException
	{
		// Inside an XA branch, turning autocommit on is rejected with 6072. Turning it off is
		// silently ignored.
		if (this.xaTransactionActive)
		{
			if (autoCommit)
				throw this.exceptions.createException(6072);
		}
		else
			super.setAutoCommit(autoCommit);
	}

	public synchronized void commit() throws SQLException
	{
		if (this.xaTransactionActive)
			throw this.exceptions.createException(6073);

		super.commit();
	}

	public synchronized void rollback() throws SQLException
	{
		if (this.xaTransactionActive)
			throw this.exceptions.createException(6074);

		super.rollback();
	}

	/**
	 * Unlike the methods above, the savepoint methods are not synchronized.
	 */
	public Savepoint setSavepoint() throws SQLException
	{
		if (this.xaTransactionActive)
			throw this.exceptions.createException(6086);

		return super.setSavepoint();
	}

	public Savepoint setSavepoint(String name) throws SQLException
	{
		if (this.xaTransactionActive)
			throw this.exceptions.createException(6086);

		return super.setSavepoint(name);
	}

	public void rollback(Savepoint savepoint) throws SQLException
	{
		if (this.xaTransactionActive)
			throw this.exceptions.createException(6074);

		super.rollback(savepoint);
	}

	public void releaseSavepoint(Savepoint savepoint) throws SQLException
	{
		if (this.xaTransactionActive)
			throw this.exceptions.createException(6087);

		super.releaseSavepoint(savepoint);
	}

	/**
	 * Resets the connection.
	 * 
	 * @param statementsToClose
	 *            Wrapper statements to close
	 * @param statementsToResume
	 *            Cached statements to reset
	 */
	@Override
	public void resetConnection(List statementsToClose, List statementsToResume)
	{
		try
		{
			// Cleanup and reset happen under the delegate's lock. connectionClosed is called
			// outside it, and only when the reset succeeded. A failure is reported to listeners
			// instead.
			synchronized (this.delegate)
			{
				cleanStatements(statementsToClose, statementsToResume);

				this.delegate.resetConnection(this.xaTransactionActive);

				this.physicalConnection.reset();
			}

			connectionClosed();
		}
		catch (SQLException ex)
		{
			reportError(ex, statementsToClose);
		}
	}

	public void addStatementEventListener(StatementEventListener listener)
	{
		this.eventNotifier.addStatementEventListener(listener);
	}

	public void removeStatementEventListener(StatementEventListener listener)
	{
		this.eventNotifier.removeStatementEventListener(listener);
	}

	/**
	 * Closes the given statements through the event notifier.
	 */
	@Override
	void cleanStatements(List statements, List cachedStatements) throws SQLException
	{
		this.eventNotifier.closeAll(statements, cachedStatements);
	}

	/**
	 * Notifies listeners of the error.
	 */
	@Override
	void reportError(SQLException ex, List statements)
	{
		this.eventNotifier.handleConnectionError(ex, statements);
	}

	public NClob createNClob() throws SQLException
	{
		return this.delegate.createNClob();
	}

	public SQLXML createSQLXML() throws SQLException
	{
		return this.delegate.createSQLXML();
	}

}
