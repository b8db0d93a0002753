/*
 * Presents one physical BaseConnection as a PooledConnection. Almost every Connection and
 * extension method simply forwards to the delegate. The class itself tracks whether a logical
 * handle has been given out, keeps a list of ConnectionEventListeners for close and error events,
 * and passes statement listeners and statement cleanup to a StatementEventDispatcher. init must
 * run before anything else. getConnection hands out at most one wrapper while inUse is set.
 * resetConnection closes statements, resets the delegate and then fires connectionClosed. isClosed
 * and isValid turn a SQLState class 08 warning into a connection error event.
 */
package com.ibm.fluidquery.jdbcx.googlebigquerybase;

import com.ddtek.jdbc.extensions.ExtEmbeddedConnection;
import com.ibm.fluidquery.jdbc.base.BaseConnectionInternal;
import com.ibm.fluidquery.jdbc.extensions.DDBulkLoad;
import com.ibm.fluidquery.jdbc.extensions.ExtConnection;
import com.ibm.fluidquery.jdbc.extensions.ExtPooledConnection;
import com.ibm.fluidquery.jdbc.extensions.ExtStatementPoolMonitor;
import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseConnection;
import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseExceptions;
import com.ibm.fluidquery.jdbc.googlebigquerybase.DriverFactory;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Executor;

import javax.security.auth.Subject;
import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

public class BasePooledConnection implements BaseConnectionInternal,
		ExtConnection, ExtEmbeddedConnection, ExtPooledConnection,
		PooledConnection {
	private static String footprint = "$Revision$";
	/**
	 * Created in init with this pooled connection as its owner; it holds the statement listeners,
	 * closes statements on reset and is told about connection errors by reportError.
	 */
	StatementEventDispatcher statementEventManager;
	/**
	 * The physical connection. Almost every method forwards to it, and isClosed, isValid and
	 * resetConnection lock on it so their multi-step checks are not interleaved with each other.
	 */
	protected BaseConnection delegate;
	/**
	 * ConnectionEventListener instances, held in insertion order; addConnectionEventListener
	 * rejects null and duplicates, so each listener gets one callback per event.
	 */
	private Vector eventListeners;
	/**
	 * Set to true by getConnection; in this class only init sets it back to false.
	 */
	protected boolean inUse;
	/**
	 * Taken from the delegate in init; getConnection uses it to build error 6048.
	 */
	protected BaseExceptions exceptions;
	/**
	 * Set by connectionErrorOccurred and never cleared in this class; while true, connectionClosed
	 * notifies nobody.
	 */
	private boolean errorOccurred;
	/**
	 * Null until setSpyLoggers is called; only isClosed and isValid pass this field to
	 * reportError, while resetConnection uses the list it is given.
	 */
	private List spyLoggers;

	/**
	 * Leaves every field null, so init must be called before any other method or the first call to
	 * the delegate or listener list throws NullPointerException.
	 */
	public BasePooledConnection() {
	}

	public BasePooledConnection(BaseConnection connection) {
		init(connection);
	}

	@Override
	public Connection getSelfConnection() throws SQLException {
		// Returns the physical delegate itself rather than a wrapper, so callers of this method
		// bypass the inUse check in getConnection.
		return delegate;
	}

	@Override
	public DDBulkLoad createBulkLoadObject() throws SQLException {
		return delegate.createBulkLoadObject();
	}

	/**
	 * Replaces the listener list and clears inUse, so calling init again drops every previously
	 * registered listener.
	 */
	public void init(BaseConnection connection) {
		this.delegate = connection;
		this.eventListeners = new Vector();
		this.inUse = false;
		this.statementEventManager = new StatementEventDispatcher(this);
		this.exceptions = connection.getExceptions();
	}

	public Statement createStatement() throws SQLException {
		return this.delegate.createStatement();
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException {
		return this.delegate.prepareStatement(sql);
	}

	public CallableStatement prepareCall(String sql) throws SQLException {
		return this.delegate.prepareCall(sql);
	}

	public String nativeSQL(String sql) throws SQLException {
		return this.delegate.nativeSQL(sql);
	}

	public void setAutoCommit(boolean auto_commit) throws SQLException {
		this.delegate.setAutoCommit(auto_commit);
	}

	public boolean getAutoCommit() throws SQLException {
		return this.delegate.getAutoCommit();
	}

	public void commit() throws SQLException {
		this.delegate.commit();
	}

	public void rollback() throws SQLException {
		this.delegate.rollback();
	}

	/**
	 * The executor is ignored; the abort runs synchronously through abortConnection.
	 */
	public void abort(Executor executor) throws SQLException {
		this.delegate.abortConnection();
	}

	@Override
	public void abortConnection() throws SQLException {
		this.delegate.abortConnection();
	}

	/**
	 * Closes the physical connection directly and fires no connectionClosed event to the
	 * listeners.
	 */
	@Override
	public void close() throws SQLException {
		this.delegate.close();
	}

	void setSpyLoggers(List spyLoggers) {
		this.spyLoggers = spyLoggers;
	}

	/**
	 * Reports the delegate's closed state, and if it is closed, also checks its warnings for a
	 * connection failure that listeners must hear about.
	 */
	public boolean isClosed() throws SQLException {
		boolean connectionIsClosed = false;
		SQLWarning warning = null;

		// Warnings are read under the same lock as the closed check, and only when the connection
		// is closed; a failure while reading them leaves warning null, so no error event is sent.
		synchronized (this.delegate) {
			connectionIsClosed = this.delegate.isClosed();

			if (connectionIsClosed) {
				try {
					warning = this.delegate.getWarnings();
				} catch (SQLException sqlexception) {
				}
			}
		}

		if (connectionIsClosed) {
			// a connection exception (SQLState class 08) is reported as an error
			for (; warning != null; warning = warning.getNextWarning()) {
				String sqlState = warning.getSQLState();
				// A null state or one shorter than two characters can never be class 08 and is
				// skipped; "08" itself matches.
				if ((sqlState == null) || (sqlState.length() <= 1)
						|| (sqlState.charAt(0) != '0')
						|| (sqlState.charAt(1) != '8')) {
					continue;
				}
				SQLException e = new SQLException(warning.getMessage(), sqlState);
				reportError(e, spyLoggers);
				// Only the first matching warning is reported, because the method returns at once.
				return true;
			}
		}
		
		return connectionIsClosed;
	}

	public DatabaseMetaData getMetaData() throws SQLException {
		return this.delegate.getMetaData();
	}

	public void setReadOnly(boolean readOnly) throws SQLException {
		this.delegate.setReadOnly(readOnly);
	}

	public boolean isReadOnly() throws SQLException {
		return this.delegate.isReadOnly();
	}

	public void setCatalog(String catalog) throws SQLException {
		this.delegate.setCatalog(catalog);
	}

	public String getCatalog() throws SQLException {
		return this.delegate.getCatalog();
	}

	public void setTransactionIsolation(int level) throws SQLException {
		this.delegate.setTransactionIsolation(level);
	}

	public int getTransactionIsolation() throws SQLException {
		return this.delegate.getTransactionIsolation();
	}

	public SQLWarning getWarnings() throws SQLException {
		return this.delegate.getWarnings();
	}

	public void clearWarnings() throws SQLException {
		this.delegate.clearWarnings();
	}

	public Statement createStatement(int type, int concurrency)
			throws SQLException {
		return this.delegate.createStatement(type, concurrency);
	}

	public PreparedStatement prepareStatement(String sql, int type,
			int concurrency) throws SQLException {
		return this.delegate.prepareStatement(sql, type, concurrency);
	}

	public CallableStatement prepareCall(String sql, int type, int concurrency)
			throws SQLException {
		return this.delegate.prepareCall(sql, type, concurrency);
	}

	public Map getTypeMap() throws SQLException {
		return this.delegate.getTypeMap();
	}

	public void setTypeMap(Map map) throws SQLException {
		this.delegate.setTypeMap(map);
	}

	/**
	 * Locks this and then the delegate. Statements are closed before the delegate is reset, and
	 * listeners get connectionClosed only if both steps succeed. An SQLException from any step is
	 * reported as a connection error instead, which sets errorOccurred, so this and any later
	 * connectionClosed send no close events. inUse is not changed here.
	 */
	public synchronized void resetConnection(List spyLoggers, List connectionOptionsList) {
		try {
			synchronized (this.delegate) {
				this.cleanStatements(spyLoggers,connectionOptionsList);
				this.delegate.reset();
			}
			connectionClosed();
		} catch (SQLException sqle) {

			reportError(sqle,spyLoggers);
		}
	}

	void cleanStatements(List spyLoggers, List connectionOptionsList) throws SQLException {
		statementEventManager.closeAll(spyLoggers,connectionOptionsList);
	}

	/**
	 * Every listener receives the same event, in registration order. Nothing is sent once an error
	 * has been recorded, so a pool that has been told of an error is not told that the connection
	 * was closed as well.
	 */
	void connectionClosed() throws SQLException {
		if (errorOccurred)
			return;
		ConnectionEvent event = new ConnectionEvent(this);
		int size = eventListeners.size();
		for (int i = 0; i < size; i++)
			((ConnectionEventListener) eventListeners.elementAt(i))
					.connectionClosed(event);
	}

	void connectionErrorOccurred(SQLException e) {
		// The flag is set before listeners run, so a listener that triggers connectionClosed from
		// inside its callback sends no close event.
		errorOccurred = true;
		ConnectionEvent event = new ConnectionEvent(this, e);
		int size = eventListeners.size();
		for (int i = 0; i < size; i++)
			((ConnectionEventListener) eventListeners.elementAt(i))
					.connectionErrorOccurred(event);
	}

	/**
	 * Connection listeners are notified first, and then the dispatcher passes the error on to its
	 * statement side with the given spy loggers.
	 */
	void reportError(SQLException e, List spyLoggers) {
		connectionErrorOccurred(e);
		statementEventManager.handleConnectionError(e,spyLoggers);
	}

	@Override
	public synchronized void addConnectionEventListener(
			ConnectionEventListener listener) {
		if (listener == null)
			return;
		// Vector.contains uses equals, so a listener that equals one already registered is also
		// ignored.
		if (this.eventListeners.contains(listener)) {
			return;
		}
		this.eventListeners.addElement(listener);
	}

	/**
	 * Only one logical handle may be out at a time: a second call throws error 6048. The wrapper
	 * is built before inUse is set, so if wrapping throws, the connection stays available.
	 */
	@Override
	public synchronized Connection getConnection() throws SQLException {
		if (this.inUse) {
			throw this.exceptions.createException(6048);
		}
		BaseConnectionWrapper wrapper = DriverFactory.creator.wrapPooledConnection(this,
				this.exceptions);
		this.inUse = true;
		return wrapper;
	}

	@Override
	public synchronized void removeConnectionEventListener(
			ConnectionEventListener listener) {
		if (listener == null)
			return;
		// Removing a listener that was never added does nothing.
		this.eventListeners.removeElement(listener);
	}

	@Override
	public boolean unlock(String d2cUnlockValue) throws SQLException {
		return this.delegate.unlock(d2cUnlockValue);
	}

	public void setHoldability(int holdability) throws SQLException {
		this.delegate.setHoldability(holdability);

	}

	public int getHoldability() throws SQLException {
		return this.delegate.getHoldability();
	}

	public Savepoint setSavepoint() throws SQLException {
		return this.delegate.setSavepoint();

	}

	public Savepoint setSavepoint(String name) throws SQLException {
		return this.delegate.setSavepoint(name);
	}

	public void rollback(Savepoint savepoint) throws SQLException {
		this.delegate.rollback(savepoint);

	}

	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		this.delegate.releaseSavepoint(savepoint);

	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		return this.delegate.createStatement(resultSetType, resultSetConcurrency,
				resultSetHoldability);
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		return this.delegate.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	public CallableStatement prepareCall(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		return this.delegate.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)
			throws SQLException {
		return this.delegate.prepareStatement(sql, autoGeneratedKeys);
	}

	public PreparedStatement prepareStatement(String sql, int[] columnIndexes)
			throws SQLException {
		return this.delegate.prepareStatement(sql, columnIndexes);
	}

	public PreparedStatement prepareStatement(String sql, String[] columnNames)
			throws SQLException {
		return this.delegate.prepareStatement(sql, columnNames);
	}

	@Override
	public void setAttribute(String name, Object object) throws SQLException {
		this.delegate.setAttribute(name, object);
	}

	@Override
	public Object getAttribute(String name) throws SQLException {
		return this.delegate.getAttribute(name);
	}

	@Override
	public void setClientApplicationName(String clientApplicationName) throws SQLException {
		this.delegate.setClientApplicationName(clientApplicationName);
	}

	@Override
	public String getClientApplicationName() throws SQLException {
		return this.delegate.getClientApplicationName();
	}

	@Override
	public void setApplicationName(String applicationName) throws SQLException {
		this.delegate.setApplicationName(applicationName);
	}

	@Override
	public String getApplicationName() throws SQLException {
		return this.delegate.getApplicationName();
	}

	@Override
	public void setClientHostName(String clientHostName) throws SQLException {
		this.delegate.setClientHostName(clientHostName);
	}

	@Override
	public String getClientHostName() throws SQLException {
		return this.delegate.getClientHostName();
	}

	@Override
	public void setClientUser(String clientUser) throws SQLException {
		this.delegate.setClientUser(clientUser);
	}

	@Override
	public String getClientUser() throws SQLException {
		return this.delegate.getClientUser();
	}

	@Override
	public void setClientAccountingInfo(String clientAccountingInfo) throws SQLException {
		this.delegate.setClientAccountingInfo(clientAccountingInfo);
	}

	@Override
	public String getClientAccountingInfo() throws SQLException {
		return this.delegate.getClientAccountingInfo();
	}

	@Override
	public void setAccountingInfo(String AccountingInfo) throws SQLException {
		this.delegate.setAccountingInfo(AccountingInfo);
	}

	@Override
	public String getAccountingInfo() throws SQLException {
		return this.delegate.getAccountingInfo();
	}

	@Override
	public String getClientProgramID() throws SQLException {
		return this.delegate.getClientProgramID();
	}

	@Override
	public void setClientProgramID(String programID) throws SQLException {
		this.delegate.setClientProgramID(programID);
	}

	@Override
	public String getProgramID() throws SQLException {
		return this.delegate.getProgramID();
	}

	@Override
	public void setProgramID(String programID) throws SQLException {
		this.delegate.setProgramID(programID);
	}

	@Override
	public String getCurrentUser() throws SQLException {
		return this.delegate.getCurrentUser();
	}

	@Override
	public void setCurrentUser(String userName) throws SQLException {
		this.delegate.setCurrentUser(userName);
	}

	@Override
	public void setCurrentUser(String userName, Properties properties)
			throws SQLException {
		this.delegate.setCurrentUser(userName, properties);
	}

	@Override
	public void setCurrentUser(Subject subject) throws SQLException {
		this.delegate.setCurrentUser(subject);
	}

	@Override
	public void setCurrentUser(Subject subject, Properties properties)
			throws SQLException {
		this.delegate.setCurrentUser(subject, properties);
	}

	@Override
	public void resetUser() throws SQLException {
		this.delegate.resetUser();
	}

	@Override
	public boolean supportsReauthentication() throws SQLException {
		return this.delegate.supportsReauthentication();
	}

	@Override
	public ExtStatementPoolMonitor getStatementPoolMonitor() throws SQLException {
		return this.delegate.getStatementPoolMonitor();
	}

	/**
	 * Client info calls go straight to the delegate; this class keeps no copy of the values.
	 */
	public String getClientInfo(String name) throws SQLException {
		return this.delegate.getClientInfo(name);
	}

	public Properties getClientInfo() throws SQLException {
		return this.delegate.getClientInfo();
	}

	public void setClientInfo(String name, String value) throws SQLException {
		this.delegate.setClientInfo(name, value);
	}

	public void setClientInfo(Properties properties) throws SQLException {
		this.delegate.setClientInfo(properties);
	}

	/**
	 * Works like isClosed but is driven by isValid(timeout). Example: isValid(5) returns false and
	 * the warnings hold "08003"; the error is reported and false is returned. An invalid
	 * connection without a class 08 warning also returns false but fires no event. A valid
	 * connection returns true without reading any warnings.
	 */
	public boolean isValid(int timeout) throws SQLException {
		boolean connectionInvalid = false;
		boolean connectionIsValid = false;
		SQLWarning warning = null;

		synchronized (this.delegate) {
			connectionIsValid = this.delegate.isValid(timeout);

			if (!connectionIsValid) {
				try {
					warning = this.delegate.getWarnings();
				} catch (SQLException sqlexception) {
				}
			}
		}

		if (!connectionIsValid) {
			// a connection exception (SQLState class 08) is reported as an error
			for (; warning != null; warning = warning.getNextWarning()) {
				String sqlState = warning.getSQLState();
				if ((sqlState == null) || (sqlState.length() <= 1)
						|| (sqlState.charAt(0) != '0')
						|| (sqlState.charAt(1) != '8')) {
					continue;
				}
				SQLException e = new SQLException(warning.getMessage(), sqlState);
				reportError(e, spyLoggers);
				// connectionInvalid is never changed from false, so this returns false.
				return connectionInvalid;
			}
		}
		
		return connectionIsValid;
	}

	@Override
	public String getCommunicationCharset() throws SQLException {
		return this.delegate.getCommunicationCharset();
	}

	@Override
	public String getUnicodeCommunicationCharset() throws SQLException {
		return this.delegate.getUnicodeCommunicationCharset();
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		return this.delegate.getNetworkTimeout();
	}

	@Override
	public void setNetworkTimeout(int limit) throws SQLException {
		this.delegate.setNetworkTimeout(limit);
	}

	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		return this.delegate.createArrayOf(typeName, elements);
	}

	public Blob createBlob() throws SQLException {
		return this.delegate.createBlob();
	}

	public Clob createClob() throws SQLException {
		return this.delegate.createClob();
	}

	@Override
	public Struct createStruct(String typeName, Object[] elements) throws SQLException {
		return this.delegate.createStruct(typeName, elements);
	}

	@Override
	public Array createArray(String typeName, Object[] elements) throws SQLException {
		return this.delegate.createArray(typeName, elements);
	}

	@Override
	public NClob createNClob() throws SQLException {
		return this.delegate.createNClob();
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		return this.delegate.createSQLXML();
	}

	/**
	 * Statement listeners live in the dispatcher, not in eventListeners, so connection events and
	 * statement events are delivered separately.
	 */
	@Override
	public void addStatementEventListener(StatementEventListener listener) {
		this.statementEventManager.addStatementEventListener(listener);
	}

	@Override
	public void removeStatementEventListener(StatementEventListener listener) {
		this.statementEventManager.removeStatementEventListener(listener);
	}

	@Override
	public int[] getServerVersionNumbers() throws SQLException {
		return this.delegate.getServerVersionNumbers();
	}

	@Override
	public void setD2CClientTimeZone(String timeZone) throws SQLException {
		this.delegate.setD2CClientTimeZone(timeZone);
	}
}
