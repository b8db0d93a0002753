package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.googlebigqueryutil.GrowableArray;
import com.ibm.fluidquery.googlebigqueryutil.logging.JitLogApi;
import com.ibm.fluidquery.jdbc.extensions.ExtStatement;

import java.net.Socket;
import java.net.SocketException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Level;

/**
 * Base JDBC <code>Statement</code> implementation. Queries are executed through
 * a statement delegate obtained from the connection, and their results are
 * wrapped in result sets according to the requested scroll type and
 * concurrency.
 */
public class BaseStatement implements ExtStatement, Statement {

	private static final String footprint = "$Revision$";

	/** Database connection associated with this query */
	BaseConnection connection;

	private String cacheKey;

	private String execCacheKey;

	protected boolean nativeBatchExecute = false;

	protected QueryStatement batchSql;

	protected StatementBase delegate;

	protected EscapeTranslator parser;

	/**
	 * Indicates that this statement is not associated with a result set.
	 */
	protected static final int STATE_OPEN = 1;

	/**
	 * Indicates that this statement is not associated with a result set, but has
	 * been prepared.
	 */
	protected static final int STATE_PREPARED = 2;

	/**
	 * Indicates that this statement is associated with a result set.
	 */
	protected static final int STATE_RESULTS = 3;

	/**
	 * Indicates that this statement has been invalidated by being closed or
	 * failed in some way.
	 */
	protected static final int STATE_CLOSED = 4;

	/**
	 * Indicates the current state of this statement, either
	 * <code>STATE_OPEN</code>, <code>STATE_PREPARED</code>,
	 * <code>STATE_RESULTS</code>, or <code>STATE_CLOSED</code>.
	 */
	protected volatile int state = STATE_OPEN;

	/**
	 * Indicates that no query is being executed.
	 */
	protected static final int EXECUTE_IDLE = 1;

	/**
	 * Indicates that a query is being executed.
	 */
	protected static final int EXECUTE_RUNNING = 2;

	protected int executeState = EXECUTE_IDLE;

	/**
	 * Indicates that the existence of a RowId option is unknown.
	 */
	protected static final int ROWID_UNKNOWN = 0;

	/**
	 * Indicates that a RowId option should not be provided.
	 */
	protected static final int ROWID_NOT_NEEDED = 1;

	/**
	 * Indicates that a RowId option is supported but not enabled.
	 */
	protected static final int ROWID_SUPPORTED = 2;

	/**
	 * Indicates that a RowId is being appended to the SELECT column list.
	 */
	protected static final int ROWID_APPENDED = 3;

	/**
	 * Indicates that the table's numeric columns are appended to the SELECT
	 * column list.
	 */
	protected static final int ROWID_FETCHED = 4;

	protected int rowIdState = ROWID_UNKNOWN;

	protected static final int SCROLL_NONE = 0;

	protected static final int SCROLL_SENSITIVE = 1;

	protected static final int SCROLL_INSENSITIVE = 2;

	protected static final int SCROLL_BUFFERED = 3;

	protected static final int SCROLL_ROWID = 4;

	protected static final int SCROLL_ROWID_READY = 5;

	protected static final int SCROLL_INSENSITIVE_ROWID = 6;

	protected int scrollState = SCROLL_NONE;

	private int extraColumnCount = 0;

	private String selectList = null;

	private String rowIdSelectList = null;

	private String keyColumnNames = null;

	private String tableName = null;

	int resultSetType;

	int resultSetConcurrency;

	boolean generatedKeysRequested;

	int fetchSize = 0;

	int fetchDirection = ResultSet.FETCH_UNKNOWN;

	int maxRows = 0;

	// Kind of the current result: 0 none, 1 no more results, 2 result set,
	// 3 update count
	int currentResultType = 1;

	final int ROWS_NOT_COUNTED = -2;

	final int ROWS_NOT_APPLICABLE = -1;

	int rowsAffectedCount = ROWS_NOT_COUNTED;

	Stack openResults = new Stack();

	ColumnDescriptors resultColumns;

	/**
	 * Set when <code>getMoreResults</code> moved on to another result.
	 */
	private boolean resultsPending = false;

	/**
	 * The kind of external row source to wrap; <code>0</code> for the results
	 * of a regular query.
	 */
	private int resultKind = 0;

	private boolean usingEmptyResult = false;

	private Object externalResult;

	private MetaDataCache extraColumnProvider;

	/**
	 * Maximum size allowed for data in a column. Passed on to the statement
	 * delegate.
	 */
	private int maxFieldSize = 0;

	protected ParameterSet rowFilter;

	protected ColumnIndexList columnMapper;

	/**
	 * The number of seconds to wait for the execution of this statement to
	 * complete.
	 */
	private int queryTimeout = 0;

	private int longDataCacheSize;

	TimeoutWatcher timeoutWatcher;

	Socket socket;

	boolean timedOut = false;

	protected WarningCollector warnings;

	/**
	 * The exception factory of the connection.
	 */
	protected BaseExceptions exceptions;

	/**
	 * Logical lock. The connection itself is used as the lock.
	 */
	protected Object lock;

	Object cancelLock = this;

	boolean cancelPending = false;

	public boolean closeOnFinalize;

	public boolean finalizing = false;

	private boolean supportsRetry;

	HashMap replayLog = null;

	// Set while the logged settings are replayed, so that they are not
	// logged again.
	boolean replaying = false;

	// This indicates that this is an internal stmt used by the driver
	// and thus must not be replayed during failover
	public boolean internalStatement = false;

	// 3 when an open result set has to be restored on failover
	int failoverState = 1;

	int failoverRowIndex = 0;

	SQLException pendingException = null;

	boolean pendingExceptionThrown = false;

	LinkedList cursorAnchors;

	private boolean replayMode = false;

	private int rowIdColumnPosition;

	public BaseStatement() {

	}

	/**
	 * Creates a statement bound to the given connection with the specified
	 * properties.
	 * 
	 * @param connection
	 *          the connection to bind this statement to
	 * @param resultSetType
	 *          the scroll type of the statement, either
	 *          <code>TYPE_FORWARD_ONLY</code>, <code>TYPE_SCROLL_INSENSITIVE</code>
	 *          , or <code>TYPE_SCROLL_SENSITIVE</code>
	 * @param resultSetConcurrency
	 *          the updatability of the query, either <code>CONCUR_READ_ONLY</code>
	 *          or <code>CONCUR_UPDATABLE</code>
	 * @param resultSetHoldability
	 *          a flag indicating whether to keep the cursor open between
	 *          transactions, either <code>CLOSE_CURSORS_AT_COMMIT</code> or
	 *          <code>HOLD_CURSORS_OVER_COMMIT</code>
	 */
	public BaseStatement(BaseConnection connection, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {

		// Holdability is not stored on this object; it is passed straight to the delegate, which
		// answers getResultSetHoldability.
		initialize(connection, resultSetType, resultSetConcurrency,
				resultSetHoldability, false);
	}

	protected void resetDelegate() throws SQLException {
		delegate.reset();
	}

	public BaseExceptions getExceptions() {
		return exceptions ;
	}
	/**
	 * Initializes the base parameters for this statement and creates a statement
	 * delegate having the requested properties.
	 * 
	 * @param connection
	 *          the worker database connection for this statement
	 * @param resultSetType
	 *          the scroll-type for the statement, either inensitive, sensitive, or
	 *          forward-only
	 * @param resultSetConcurrency
	 *          the concurrency for the statement, either updatable, or read-only
	 * @param resultSetHoldability
	 *          the cursor holdability option for the statement, either close
	 *          cursors at commit, or hold them over commit
	 * @param generatedKeysRequested
	 *          <code>true</code> if auto-generated keys are requested
	 */
	public void initialize(BaseConnection connection, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability,
			boolean generatedKeysRequested) throws SQLException {

		this.connection = connection;
		this.resultSetType = resultSetType;
		this.resultSetConcurrency = resultSetConcurrency;
		this.generatedKeysRequested = generatedKeysRequested;
		
		exceptions = connection.exceptions;
		warnings = new WarningCollector(exceptions.getMessages());

		createDelegate(resultSetHoldability);

		// The connection object is the lock, so every statement on one connection serialises on
		// the same monitor.
		lock = (connection);

		if (this.connection.failoverStatements != null) {
			this.connection.failoverStatements.add(this);
		}

		// The statement registers itself in the connection's replay log under its cache key only
		// when failover is active, and close removes it under the same key.
		if (this.connection.replayLog != null && this.connection.failoverMode != 0) {

			this.connection.replayLog.put(getCacheKey(), this);

		}

		// Settings are logged for replay only if failover is enabled
		if (this.connection.failoverMode != 0) {

			// Insertion order is kept so settings are replayed in the order they were first made;
			// a repeated setter overwrites its entry without moving it.
			replayLog = new LinkedHashMap();

		}

		// The delegate keeps the row positions for failover
		if (connection.failoverMode == 2) {

			// Row positions are only tracked in failover mode 2, where scrollable cursors are
			// repositioned by absolute row number after a failover.
			delegate.rowPositions = new LinkedList();

		}

		// The connection's timeout is copied first so that setQueryTimeout below sees a positive
		// value; a zero timeout skips the call and starts no watcher.
		queryTimeout = connection.queryTimeout;

		if (queryTimeout > 0) {
			setQueryTimeout(queryTimeout);
		}

		longDataCacheSize = connection.getLongDataCacheSize();
		delegate.setLongDataCacheSize(longDataCacheSize);

		pendingException = null;
		pendingExceptionThrown = false;

		closeOnFinalize = connection.cleanUpOnFinalize;

	}

	public StatementBase getDelegate() {
		return delegate;
	}

	/**
	 * Executes a query and builds a general result set wrapper. This method is
	 * used internally to support wrapping of internally obtained result sets,
	 * rather than providing inlined support.
	 * 
	 * @param sql
	 *          the query to execute, or <code>null</code>
	 * @param resultColumns
	 *          a preconstructed column list for this result
	 * @param resultKind
	 *          the type of external result to wrap
	 * @param rowFilter
	 *          a row filter to apply to the results, or <code>null</code>
	 * @param columnMapper
	 *          a column mapper to apply to the results, or <code>null</code>
	 * @param externalResult
	 *          the actual source of the external results of type
	 *          <code>resultKind</code>
	 * @return the result set built from executing the query on this statement
	 */
	final ResultSet executeWithResults(String sql, ColumnDescriptors resultColumns,
			int resultKind, ParameterSet rowFilter, ColumnIndexList columnMapper,
			Object externalResult) throws SQLException {

		this.resultColumns = resultColumns;
		this.resultKind = resultKind;
		this.rowFilter = rowFilter;
		this.columnMapper = columnMapper;
		this.externalResult = externalResult;

		delegate.setParameterInfo(resultKind, rowFilter, columnMapper);
		if (sql != null) {
			prepareSql(sql);
		}
		return buildResultSet();
	}
	/**
	 * Releases the resources associated with this statement.
	 */
	@Override
	protected void finalize() throws Throwable {

		// Set before closing so that result-set cursors closed from here are marked as finalizing
		// too.
		finalizing = true;
		// A statement built with the no-argument constructor and never initialized has no delegate
		// and nothing to release.
		if (delegate == null) {
			super.finalize();
			return;
		}

		try {
			if (!isClosed() && closeOnFinalize) {
				close();
			}
		} finally {
			super.finalize();
		}

	}

	/**
	 * Closes any results and returns this statement to the open state.
	 * 
	 * @param resetState
	 *          <code>true</code> to also reset the row id and scroll states
	 */
	protected final void resetToIdle(boolean resetState) throws SQLException {

		// STATE_RESULTS falls through into the STATE_PREPARED cleanup; STATE_OPEN and STATE_CLOSED
		// only pick up the optional reset below.
		switch (state) {

		case STATE_RESULTS:
			closeResultSets(Statement.CLOSE_ALL_RESULTS, true);
			currentResultType = 0;
			// falls through

		case STATE_PREPARED:
			resultColumns = null;
			timedOut = false;
			nativeBatchExecute = false;
			
			// Generated keys are sticky
			delegate.batchEnabled = this.generatedKeysRequested;

			delegate.columnNames = null;
			delegate.columnDescriptors = null;
			break;
		}
		if (resetState) {
			rowIdState = ROWID_UNKNOWN;
			scrollState = SCROLL_NONE;
		}
		state = STATE_OPEN;
		
	}

	/**
	 * Transitions the statement to the specified state and carries out whatever
	 * actions are required for this transition.
	 * 
	 * @param state
	 *          the state to transition this statement to
	 */
	protected final void transitionTo(int state) throws SQLException {

		try {
			// The label lets the inner switches leave the outer switch for unexpected source
			// states, which skips the work but still stores the new state below.
			transition: switch (state) {

			case STATE_OPEN:

				resetToIdle(true); 
				break;

			case STATE_PREPARED:

				switch (this.state) {

				case STATE_RESULTS:
					closeResultSets(Statement.CLOSE_ALL_RESULTS, resultsPending);
					timedOut = false;
					nativeBatchExecute = false;
					resultsPending = false;
					break;
				}
				break;

			case STATE_RESULTS:
				switch (this.state) {

				case STATE_OPEN:

					// External results (resultKind != 0) keep their preconstructed column list
					// across the transition.
					if (resultKind == 0) {
						resultColumns = null;

					}
					break;

				case STATE_PREPARED:
					break;

				default:
					break transition;
				}
				// The first result kind is read here, right after execution, so callers of execute
				// can check currentResultType.
				currentResultType = delegate.getNextResultType();
				delegate.fetchDirection = 0;
				break;

			case STATE_CLOSED:

				switch (this.state) {

				case STATE_OPEN:
				case STATE_PREPARED:
					break;

				case STATE_RESULTS:
					closeResultSets(Statement.CLOSE_ALL_RESULTS, true);
					break;

				default:
					break transition;
				}
				// Resetting the timeout to 0 stops any timeout watcher before the delegate goes
				// away.
				if (queryTimeout > 0)
					this.setQueryTimeout(0);
				try {
					if (delegate != null) {
						delegate.close();
					}
				} catch (SQLException e) {

					// A failing close may trigger a failover, after which the logged settings are
					// replayed on the new connection instead of the error being thrown.
					if (connection.attemptFailover((e))) {

						connection.replayFailoverLog(this);

					} else {
						throw e;
					}

				}
				// Cleared even after a failover replay, so isClosed and the guards treat the
				// statement as closed from now on.
				delegate = null;

				break;

			default:
				break;
			}
			this.state = state;
		} finally {
			// Whatever exception escapes, a requested close always leaves the state at
			// STATE_CLOSED.
			if (state == STATE_CLOSED)
				this.state = STATE_CLOSED;

		}
	}

	/**
	 * @return the connection associated with this statement
	 */
	@Override
	public Connection getConnection() throws SQLException {
		return connection;
	}

	/**
	 * Returns the number of rows to be fetched from the database when
	 * <code>getResultSet()</code>, <code>getUpdateCount()</code>, or
	 * <code>getMoreResults()</code> are called.
	 * 
	 * @return the fetch size associated with this <code>Statement</code>
	 */
	@Override
	public int getFetchSize() throws SQLException {
		return fetchSize;
	}

	/**
	 * Provides a hint to the driver as to the number of rows to fetch to improve
	 * performance. The size provided is used when obtaining result sets. Negative
	 * values are not accepted.
	 * 
	 * @param size
	 *          the size to set as the fetch size of this <code>Statement</code>.
	 */
	@Override
	public void setFetchSize(int size) throws SQLException {

		synchronized (lock) {

			// Connection state 1 means the connection is closed
			if (delegate == null || connection.implConnection == null
					|| (connection.implConnection.isolationLevel == 1)) {
				throw exceptions.createException(6009);
			}

			// We should not log this replay or infinite recursion will occur.
			if (connection.failoverMode != 0 && !replaying) {

				// Logged before validation, so a rejected negative size is still stored and
				// replayed on failover, where it fails again.
				replayLog.put("setFetchSize", size);

			}

			checkNonNegative("Statement.setFetchSize", size);
			delegate.setFetchSize(size);

			fetchSize = size;
		}
	}

	/**
	 * Returns the maximum number of bytes allowed for a column value.
	 * 
	 * @return the maximum size in bytes for a column in a <code>ResultSet</code>
	 * object; a <code>maxFieldSize</code> value of zero means no limit
	 */
	@Override
	public int getMaxFieldSize() throws SQLException {

		return maxFieldSize;
	}

	/**
	 * Sets the maximum amount of data allowed for a column value.
	 * 
	 * @param size
	 *          the maximum amount of data allowed in bytes, or <code>0</code> for
	 *          no limit
	 */
	@Override
	public void setMaxFieldSize(int size) throws SQLException {
		synchronized (lock) {
			if (delegate == null || connection.implConnection == null
					|| (connection.implConnection.isolationLevel == 1)) {
				throw exceptions.createException(6009);
			}

			// We should not log this replay or infinite recursion will occur.
			if (connection.failoverMode != 0 && !replaying) {

				replayLog.put("setMaxFieldSize", size);

			}

			checkNonNegative("Statement.setMaxFieldSize", size);
			delegate.setMaxFieldSize(size);
			maxFieldSize = size;
		}
	}

	/**
	 * Returns the maximum number of rows allowed in a <code>ResultSet</code>
	 * 
	 * @return the maximum number of rows a <code>ResultSet</code> may contain;
	 *         <code>0</code> means no limit
	 */
	@Override
	public int getMaxRows() throws SQLException {

		return maxRows;
	}

	/**
	 * Sets the maximum number of rows to build in a result set. Any additional
	 * rows are ignored.
	 * 
	 * @param size
	 *          the number of rows to report, or <code>0</code> for no limit on the
	 *          results
	 */
	@Override
	public void setMaxRows(int size) throws SQLException {
		synchronized (lock) {
			if (delegate == null || connection.implConnection == null
					|| (connection.implConnection.isolationLevel == 1)) {
				throw exceptions.createException(6009);
			}

			// We should not log this replay or infinite recursion will occur.
			if (connection.failoverMode != 0 && !replaying) {

				replayLog.put("setMaxRows", size);

			}

			checkNonNegative("Statement.setMaxRows", size);
			delegate.setMaxRows(size);
			maxRows = size;
		}
	}

	/**
	 * Retrieves the number of seconds the driver will wait for a
	 * <code>Statement</code> object to execute.
	 * 
	 * @return the current query timeout limit in seconds; zero means there is no
	 *         limit
	 */
	@Override
	public int getQueryTimeout() throws SQLException {

		return queryTimeout;
	}

	/**
	 * Sets the number of seconds the driver will wait for a <code>Statement</code>
	 * to execute. If the limit is exceeded, a <code>SQLException</code> is thrown.
	 * 
	 * @param queryTimeout
	 *          the time out limit in seconds; zero means no limit
	 */
	@Override
	public void setQueryTimeout(int queryTimeout) throws SQLException {
		synchronized (lock) {
			if (delegate == null || connection.implConnection == null
					|| (connection.implConnection.isolationLevel == 1)) {
				throw exceptions.createException(6009);
			}

			// We should not log this replay or infinite recursion will occur.
			if (connection.failoverMode != 0 && !replaying) {

				replayLog.put("setQueryTimeout", queryTimeout);

			}

			// A timeout of -1 is never produced by the checks below; it permanently disables
			// further timeout changes on this statement.
			if (this.queryTimeout == -1) {
				return;
			}
			// Three paths: the server enforces the timeout, the driver times out a socket read, or
			// a TimeoutWatcher thread cancels the query.
			if (connection.implConnection.supportsQueryTimeout()) {
				checkNonNegative("Statement.setQueryTimeout", queryTimeout);
				this.queryTimeout = queryTimeout;
				delegate.setQueryTimeout(this.queryTimeout);
			} else {
				if (connection.implConnection.supportsTimeoutFlag()) {
					checkNonNegative("Statement.setQueryTimeout", queryTimeout);
					this.queryTimeout = queryTimeout;

					socket = connection.implConnection.getSocket();

					if (socket != null) {

						// A zero timeout drops the socket reference so beginExecution no longer
						// changes the socket timeout.
						if (this.queryTimeout == 0) {

							socket = null;
						}
					} else {

						if (this.queryTimeout == 0) {
							// Stop any running timer
							if (timeoutWatcher != null) {
								timeoutWatcher.exit();
								timeoutWatcher = null;
							}

						} else {
							if (timeoutWatcher == null) {

								TimeoutWatcher tempTW;
								// The watcher is created in a privileged block so creating it does
								// not depend on the permissions of the calling code.
								tempTW = (TimeoutWatcher) AccessController
								.doPrivileged(new PrivilegedAction() {
									@Override
									public Object run() {
										return new TimeoutWatcher();
									}
								});
								timeoutWatcher = tempTW;

							}

						}

					}

				} else {
					String errorMessage[] = { "Statement.setQueryTimeout" };
					throw connection.exceptions.createExceptionWithArgsOnly(6003,
							errorMessage);
				}
			}
		}
	}

	/**
	 * Gets the current result as a <code>ResultSet</code> object. This method
	 * should be called only once per result.
	 * 
	 * @return the current result as a result set; <code>null</code> if the result
	 *         is an update count or there are no more results
	 * @see #execute
	 */
	@Override
	public ResultSet getResultSet() throws SQLException {
		synchronized (lock) {

			if (delegate == null || connection.implConnection == null
					|| (connection.implConnection.isolationLevel == 1)) {

				throw exceptions.createException(6009);
			}

			if (state != STATE_RESULTS) {
				return null;
			}

			// The result set is built lazily on the first call; openResultSet only opens one while
			// currentResultType is 2, and then sets it to 0, so repeated calls return the same top
			// of the stack.
			openResultSet();
			if (!(openResults.empty())) {

				return (ResultSet) openResults.peek();
			}

			return null;
		}
	}

	/**
	 * Sets the cursor name to use with subsequent <code>Statement</code> objects
	 * using <code>getResultSet()</code>.
	 * 
	 * @param cursorName
	 *          the name to give to the cursor; the cursor should be accessible in
	 *          SQL statements
	 */
	@Override
	public void setCursorName(String cursorName) throws SQLException {
		synchronized (lock) {

			if (delegate == null || connection.implConnection == null
					|| (connection.implConnection.isolationLevel == 1)) {
				throw exceptions.createException(6009);
			}

			// We should not log this replay or infinite recursion will occur.
			if (connection.failoverMode != 0 && !replaying) {

				replayLog.put("setCursorName", cursorName);

			}

			delegate.setCursorName(cursorName);
		}
	}

	/**
	 * Toggles escape substitution. Not supported.
	 * 
	 * @param enable
	 *          <code>true</code> to enable substitution, or <code>false</code> to
	 *          disable it
	 */
	@Override
	public void setEscapeProcessing(boolean enable) throws SQLException {
	}

	/**
	 * Returns the direction that is used when processing this statement's
	 * <code>ResultSet</code> object(s). By default, the direction is
	 * <code>FETCH_UNKNOWN</code>.
	 * 
	 * @return either <code>FETCH_FORWARD</code>, <code>ResultSet.FETCH_REVERSE</code>,
	 *         or <code>ResultSet.FETCH_UNKNOWN</code>
	 */
	@Override
	public int getFetchDirection() throws SQLException {
		return fetchDirection;
	}

	/**
	 * Sets the direction in which the driver should fetch rows from
	 * <code>ResultSet</code> objects created by this <code>Statement</code>. The
	 * value provided is used as a hint.
	 * 
	 * @param fetchDirection
	 *          the fetch direction to use, one of <code>FETCH_FORWARD</code>,
	 *          <code>FETCH_REVERSE</code>, or <code>FETCH_UNKNOWN</code>
	 */
	@Override
	public void setFetchDirection(int fetchDirection) throws SQLException {

		// We should not log this replay or infinite recursion will occur.
		if (connection.failoverMode != 0 && !replaying) {

			replayLog.put("setFetchDirection", fetchDirection);

		}
		switch (fetchDirection) {
		case ResultSet.FETCH_FORWARD:
		case ResultSet.FETCH_REVERSE:
		case ResultSet.FETCH_UNKNOWN:
			this.fetchDirection = fetchDirection;
			break;

		default:
			String[] args = { "setFetchDirection" };
			throw exceptions.createExceptionWithArgsOnly(6002, args);
		}
	}

	/**
	 * Returns the result set cursor scrolling behaviour associated with this result
	 * set. This can be one of <code>TYPE_SCROLL_INSENSITIVE</code>,
	 * <code>TYPE_SCROLL_SENSITIVE</code>, or <code>TYPE_FORWARD_ONLY</code>.
	 * 
	 * @return the scroll type associated with this result set
	 */
	@Override
	public int getResultSetType() throws SQLException {
		synchronized (lock) {
			if (delegate == null || connection.implConnection == null
					|| (connection.implConnection.isolationLevel == 1)) {
				throw exceptions.createException(6009);
			}
			return resultSetType;
		}
	}

	/**
	 * Returns the concurrency type associated with this result set. This can be
	 * one of <code>CONCUR_READ_ONLY</code>, or <code>CONCUR_UPDATABLE</code>.
	 * 
	 * @return the concurrency associated with this result set
	 */
	@Override
	public int getResultSetConcurrency() throws SQLException {
		synchronized (lock) {
			if (delegate == null || connection.implConnection == null
					|| (connection.implConnection.isolationLevel == 1)) {
				throw exceptions.createException(6009);
			}
			return resultSetConcurrency;
		}
	}

	/**
	 * Sets the number of bytes available for caching data such as streams or large
	 * binary objects. This value is set per-statement.
	 * 
	 * @param bytes
	 *          the number of bytes to allocate to caching long data
	 */
	@Override
	public void setLongDataCacheSize(int bytes) throws SQLException {

		// We should not log this replay or infinite recursion will occur.
		if (connection.failoverMode != 0 && !replaying) {

			replayLog.put("setLongDataCacheSize", bytes);

		}

		// The requested size is reconciled with the connection-wide default before it reaches the
		// delegate.
		longDataCacheSize = connection.resolveLongDataCacheSize(bytes,
				connection.getLongDataCacheSize());
		delegate.setLongDataCacheSize(longDataCacheSize);

	}

	/**
	 * Returns the current maximum number of bytes permitted in the long column
	 * cache. The cache value is tracked per statement.
	 * 
	 * @return the current long data cache size, in bytes
	 */
	@Override
	public int getLongDataCacheSize() throws SQLException {
		return longDataCacheSize;
	}

	/**
	 * Returns the warnings reported on this statement.
	 * 
	 * @return the first <code>SQLWarning</code>, or <code>null</code>
	 */
	@Override
	public SQLWarning getWarnings() throws SQLException {
		synchronized (lock) {
			
			if (delegate == null || connection.implConnection == null
					|| (connection.implConnection.isolationLevel == 1)) {

				throw exceptions.createException(6009);
			}
			
			return warnings.getWarnings();
		}
	}

	/**
	 * Clears all warnings associated with this statement.
	 */
	@Override
	public void clearWarnings() throws SQLException {
		synchronized (lock) {
			warnings.clear();
		}
	}

	/**
	 * Closes the statement, freeing all statement, cursor, and result set
	 * resources. The statement's result sets become invalid. The statement can not
	 * be used after this method is invoked.
	 */
	@Override
	public void close() throws SQLException {

		synchronized (lock) {
			// Closing an already closed statement or one on a closed connection only marks the
			// state and still runs the cleanup below.
			if (delegate == null || connection.implConnection == null
					|| (connection.implConnection.isolationLevel == 1)) {

				state = STATE_CLOSED;
			} else {

				// In replay mode only result sets are closed and the delegate is kept, so the
				// statement can be executed again.
				if (replayMode)
					closeResultSets(Statement.CLOSE_ALL_RESULTS, true);
				else
					transitionTo(STATE_CLOSED);
			}

			if (connection.failoverStatements != null) {
				connection.failoverStatements.remove(this);
			}

			// Remove this statement and all information about it's execution
			if (connection.replayLog != null) {
				connection.replayLog.remove(getCacheKey());
				connection.replayLog.remove(getExecCacheKey());
			}

			pendingException = null;
			pendingExceptionThrown = false;
			replayLog = null;

		}
	}

	// ===============================================================
	// Assisting methods.
	// ===============================================================

	/**
	 * Checks a numeric value to make sure it is non-negative.
	 * 
	 * @param paramName
	 *          the parameter name, used in the exception
	 * @param value
	 *          the value to check
	 * @exception SQLException
	 *              if the value is negative
	 */
	final void checkNonNegative(String paramName, int value) throws SQLException {
		if (value < 0) {
			String[] args = { paramName };
			throw exceptions.createExceptionWithArgsOnly(6002, args);
		}
	}

	/**
	 * Ensures that results can currently be accessed on this statement.
	 * 
	 * @exception SQLException
	 *              if a result is not available
	 */
	final void requireResultState() throws SQLException {

		if (state != STATE_RESULTS) {
			throw exceptions.createException(6014);
		}
	}

	/**
	 * Executes the specified sequence of SQL statements. If more than one SQL
	 * statement is specified, then each <code>ResultSet</code> or update count
	 * associated with the results must be obtained using
	 * <code>getResultSet()</code> or <code>getUpdateCount()</code> and
	 * <code>getMoreResults()</code>.
	 * 
	 * @param sql
	 *          the SQL query to run
	 * @return <code>true</code> if a result set was generated, or
	 *         <code>false</code> for an update count
	 */
	@Override
	public boolean execute(String sql) throws SQLException {
		synchronized (lock) {

			if (delegate == null || connection.implConnection == null
					|| (connection.implConnection.isolationLevel == 1)) {

				throw exceptions.createException(6009);
			}

			transitionTo(STATE_OPEN);

			checkSqlNotEmpty(sql);
			prepareSql(sql);

			return runExecution();
		}
	}

	/**
	 * Executes the prepared statement and returns whether or not the first result
	 * is a result set.
	 * 
	 * @return <code>true</code> if the first result is a result set,
	 *         <code>false</code> if it is an update count
	 */
	protected final boolean runExecution() throws SQLException {
		// Internal driver statements are not logged for re-execution on failover.
		if (connection.replayLog != null && !internalStatement) {

			connection.replayLog.put(getExecCacheKey(), this);

		}

		// Executing discards any pending addBatch statements.
		clearPendingBatch();

		try {

			if (replayMode) {

				// With the extended licence flag, replay mode answers with a one-column empty
				// result and does not contact the server.
				if (connection.licenseExtended) {
					setupEmptyResult();
					return true ;
				}

				// Revert to the original mode
				disableReplayMode();
				usingEmptyResult = false;
				
			} 
			
			executeOnDelegate();

		} catch (SQLException e) {

			// After a successful failover the settings are replayed and the query run once more; a
			// second failure is not retried.
			if (connection.attemptFailover((e))) {

				connection.replayFailoverLog(this);

				executeOnDelegate();

			} else {

				// A false return from handleExecuteError means the query is retried with a
				// downgraded scroll or row-id strategy, and the original error is thrown once
				// none is left.
				if (!handleExecuteError(e))
					return (Boolean) handleErrorWithResult(e, 0)[0];

			}

		}

		return (currentResultType == 2);
	}


	/**
	 * Handles any error that occurs during execution. Timeouts and communication
	 * failures are translated into the matching exceptions.
	 * 
	 * @param e
	 *          the exception thrown by the delegate while on execute
	 * @return <code>true</code> if an empty result is used in place of the
	 *         results; <code>false</code> if the error has to be handled by
	 *         retrying the query
	 */
	protected boolean handleExecuteError(SQLException e) throws SQLException {
		try {
			// The query timed out on the socket
			if (e.getMessage().indexOf("SOCKETTIMEOUT") != -1) {

				if (cancelExecution(1)) {
					int to = queryTimeout;
					String enableCancelTimeoutProp =
						connection.connectionProperties.get("enableCancelTimeout");
					// The cancel itself is given no timeout unless the enableCancelTimeout
					// property is set to something other than false.
					if (enableCancelTimeoutProp == null || enableCancelTimeoutProp.equalsIgnoreCase("false")) {
						to = 0;
					}
					connection.implConnection.prepareTimeout(connection, delegate, to);
				}
				throw exceptions.createExceptionWithText(6085, "HYT00");
			}

			//Quick check to see if we have a communication failure.
			if (e.getMessage().indexOf("DDTEK1") != -1) {
				connection.close();
				state = STATE_CLOSED;
				
				throw exceptions.createExceptionWithText(6099, "08000");
			}

			if (e.getSQLState().equals("HYT00")) {
				throw e;
			}

			if (e.getSQLState().equals("HY008")) {
				// A cancel issued by the timeout watcher sets timedOut, so the cancel is reported
				// as a timeout (HYT00) instead.
				if (timedOut) {
					e = exceptions.createExceptionWithText(6085, "HYT00");
				}

				throw e;
			}

			if (!supportsRetry) {
				connection.transactionStarted = false;
			}

			boolean invalidValueProcessed = false;

			if (e.getSQLState().equals("TMPDIR")) {
				invalidValueProcessed = true;
			}

			// Regular queries return false so the caller retries with another strategy; only
			// external metadata results may fall back to an empty result.
			if (resultKind == 0) {
				return false;
			}

			if (invalidValueProcessed || !connection.implConnection.isLoggedIn()) {

				SQLException oldex = e.getNextException();
				e = new SQLException(e.getLocalizedMessage(), "HY000");
				e.setNextException(oldex);
				throw e;
			}

			usingEmptyResult = true;
			currentResultType = 2;
			return true;

		} finally {
			// Always stops the timeout and marks execution idle, without moving to STATE_RESULTS.
			endExecution(false);
		}
	}

	/**
	 * Retries the query with the next scroll or row id strategy after an error.
	 * 
	 * @param e
	 *          the error that occurred
	 * @param returnStyle
	 *          <code>0</code> to retry as <code>execute</code>, <code>1</code>
	 *          to retry by building a result set
	 */
	private Object[] handleErrorWithResult(SQLException e, int returnStyle)
	throws SQLException {

		// Order of fallback: first lower the scroll state; only when it is already at the bottom,
		// switch the row-id strategy and restart the scroll chain from the top.
		if (!downgradeScrollState()) {

			e = tryNextRowIdStrategy() ? null : e;
			if (e != null)
				throw e;

			scrollState = SCROLL_NONE;
			resolveScrollState();
		}

		resetToIdle(false);

		// The SQL is taken from the delegate's current query, which prepareSql set to the
		// processed text, and prepared again under the new strategy.
		prepareSql(delegate.currentQuery.getSql());

		Object[] result = new Object[1];

		switch (returnStyle) {
		case 0:
			// Each retry can recurse through runExecution and back here; the chains are finite, so
			// the recursion ends with a success or the original exception.
			result[0] = new Boolean(runExecution());
			break;
		case 1:
			result[0] = buildResultSet();
			break;
		default:
			break;
		}

		return result;

	}

	/**
	 * Row-id strategies fall back in the order APPENDED, FETCHED, NOT_NEEDED; any other state
	 * means no strategy is left.
	 */
	protected final boolean tryNextRowIdStrategy() {
		boolean tryNextStategy = false;
		switch (rowIdState) {
		case ROWID_APPENDED:
			rowIdState = ROWID_FETCHED;
			tryNextStategy = true;
			break;
		case ROWID_FETCHED:
			rowIdState = ROWID_NOT_NEEDED;
			tryNextStategy = true;
			break;
		}
		return tryNextStategy;
	}

	/**
	 * Prepares a query for execution. If the preparation fails, the query is
	 * prepared again with the next scroll or row id strategy.
	 * 
	 * @param sql
	 *          the query that will be prepared
	 */
	final void prepareSql(String sql) throws SQLException {

		try {
			// Per-query rewrite state is cleared first because a retry prepares the same SQL
			// again.
			extraColumnCount = 0;
			selectList = null;
			resolveRowIdState();
			resolveScrollState();

			// A null result means no driver-level rewrite applies; otherwise both the original and
			// the rewritten text are kept.
			String processedSql = connection.implConnection.translateStatementText(sql);

			if (processedSql != null) {

				// The original SQL is kept alongside the processed form.
				delegate.sqlText = sql;
				sql = processedSql;
			} else {

				delegate.sqlText = null;
			}

			QueryStatement query = null;
			// Generated keys or key column names force result type 4 and a later check that the
			// statement changes data; otherwise the keys are dropped.
			if (delegate.batchEnabled == false &&

			delegate.columnNames == null

			) {

				// No special processing needed.
				query = new QueryStatement(sql, resolveResultType(sql),
						connection.implConnection.strictParse,
						getQueryParser(sql), exceptions);
			} else { // generated keys requested
				query = new QueryStatement(sql, 4,
						connection.implConnection.strictParse,
						getQueryParser(sql), exceptions);

				if (!query.isDataStatement()) {

					delegate.batchEnabled = false;
					delegate.columnNames = null;
				}

			}

			// The order matters: row-id columns are appended to the select list before the keyset
			// step reads it, and the query is applied before the keyset step describes it.
			prepareRowIdColumns(query);

			resolveKeysetState(query);

			applyQuery(query, false);

			finishKeysetPreparation(query);

		} catch (SQLException e) {

			// Each failed preparation moves one step down the scroll or row-id chain and prepares
			// again; when both chains are exhausted the error is thrown.
			if (!downgradeScrollState()) {

				// No scroll method left; try the next row id strategy or
				// throw the exception
				e = tryNextRowIdStrategy() ? null : e;

				if (e != null) {

					throw e;
				}

				scrollState = SCROLL_NONE;
				resolveScrollState();
			}
			// The processed SQL from the failed attempt is passed on, so the driver-level rewrite
			// runs again on already rewritten text.
			prepareSql(sql);
		}
	}


	/**
	 * Sets the query on the delegate. No transformations are performed on the
	 * query text.
	 * 
	 * @param query
	 *          the statement to prepare
	 * @param close
	 *          <code>true</code> to reset this statement and leave it prepared
	 */
	void applyQuery(QueryStatement query, boolean close)
	throws SQLException {
		if (close) {
			resetToIdle(false);
			delegate.setSQL(query);
			delegate.setParameters(null);
			transitionTo(STATE_PREPARED);
		} else { // state is already prepared.
			delegate.setSQL(query);
		}
	}

	/**
	 * Decides how a row id is obtained for updatable results. Read-only
	 * statements never use one.
	 */
	private void resolveRowIdState() throws SQLException {

		boolean resolving = true;
		// Only an unknown state is derived from concurrency and driver support; earlier fallbacks
		// are kept and continue below.
		if (rowIdState == ROWID_UNKNOWN) {

			if (resultSetConcurrency == ResultSet.CONCUR_READ_ONLY) {

				rowIdState = ROWID_NOT_NEEDED;
				// Read-only statements stop here without consulting the delegate.
				resolving = false;

			} else if (!delegate.connection.supportsRowId()) {

				rowIdState = ROWID_NOT_NEEDED;

			} else {

				rowIdState = ROWID_SUPPORTED;

			}
		}

		// Moves down from SUPPORTED to APPENDED to FETCHED until the delegate supports the
		// strategy; NOT_NEEDED and FETCHED always end the loop.
		while (resolving) {

			switch (rowIdState) {

			case ROWID_NOT_NEEDED:
			case ROWID_FETCHED:
				resolving = false;
				break;
			case ROWID_SUPPORTED:

				if (delegate.supportsBatchUpdates()) {
					resolving = false;
				} else {
					rowIdState = ROWID_APPENDED;
				}

				break;
			case ROWID_APPENDED:

				// if this query supports it we're done.
				if (delegate.getRowIdColumnName() != null) {
					resolving = false;
				} else {
					rowIdState = ROWID_FETCHED;
				}

				break;
			}
		}

	}

	/**
	 * Resolves the scroll state to one supported by the delegate.
	 */
	private void resolveScrollState() throws SQLException {

		boolean resolving = true;

		// Requested types map to the top of a chain: forward-only to SCROLL_SENSITIVE, insensitive
		// to SCROLL_BUFFERED, sensitive to SCROLL_INSENSITIVE_ROWID.
		if (scrollState == SCROLL_NONE) {
			if (resultSetType == ResultSet.TYPE_FORWARD_ONLY) {
				scrollState = SCROLL_SENSITIVE;
			} else if (resultSetType == ResultSet.TYPE_SCROLL_INSENSITIVE) {
				scrollState = SCROLL_BUFFERED;
			} else if (resultSetType == ResultSet.TYPE_SCROLL_SENSITIVE) {
				scrollState = SCROLL_INSENSITIVE_ROWID;
			}
		}

		// Unsupported states are downgraded until one is accepted; SCROLL_SENSITIVE and
		// SCROLL_INSENSITIVE always end the loop.
		while (resolving) {

			switch (scrollState) {

			case SCROLL_SENSITIVE:
			case SCROLL_INSENSITIVE:
				resolving = false;
				break;

			case SCROLL_BUFFERED:

				if (delegate.supportsResultType(ResultSet.TYPE_SCROLL_INSENSITIVE)) {

					resolving = false;

				}

				break;
			case SCROLL_ROWID:
			case SCROLL_ROWID_READY:

				if (delegate.getRowIdColumnName() != null) {

					resolving = false;

				}

				break;
			case SCROLL_INSENSITIVE_ROWID:

				if (delegate.supportsResultType(ResultSet.TYPE_SCROLL_SENSITIVE)) {

					resolving = false;

				}

				break;
			}

			if (resolving)
				downgradeScrollState();
		}

	}

	/**
	 * Moves the scroll state one step down the chain.
	 * 
	 * @return <code>false</code> if the bottom of the chain was already reached
	 */
	private boolean downgradeScrollState() {

		// Chain: INSENSITIVE_ROWID to ROWID, ROWID or ROWID_READY to BUFFERED, BUFFERED to
		// INSENSITIVE, INSENSITIVE to SENSITIVE, which is the bottom.
		boolean downgraded = true;

		switch (scrollState) {

		// No further downgrade possible
		case SCROLL_SENSITIVE:
			downgraded = false;
			break;
		case SCROLL_INSENSITIVE:
			scrollState = SCROLL_SENSITIVE;
			break;
		case SCROLL_BUFFERED:
			scrollState = SCROLL_INSENSITIVE;
			break;
		case SCROLL_ROWID:
		case SCROLL_ROWID_READY:
			scrollState = SCROLL_BUFFERED;
			break;
		case SCROLL_INSENSITIVE_ROWID:
			scrollState = SCROLL_ROWID;
			break;

		}
		return downgraded;
	}

	private int resolveResultType(String sql) throws SQLException {

		int resultType;

		switch (rowIdState) {

		case ROWID_APPENDED:
		case ROWID_FETCHED:
			resultType = 4;
			break;
		default:
			resultType = delegate.classifyQuery(sql);
			break;
		}

		// Row-id scrolling also needs result type 4, even when the row-id state alone did not
		// force it.
		if (resultType != 4) {

			switch (scrollState) {

			case SCROLL_ROWID:
			case SCROLL_ROWID_READY:
				resultType = 4;
				break;

			}
		}

		return resultType;
	}

	private void prepareRowIdColumns(QueryStatement query) throws SQLException {

		// -1 marks that no row-id column was added to the select list.
		rowIdColumnPosition = -1;
		if ((rowIdState == ROWID_APPENDED) || (rowIdState == ROWID_FETCHED)) {

			selectList = query.buildSql(true, connection);
			rowIdSelectList = query.buildSql(false, connection);
			tableName = query.getTableAlias();

			// Without a select list, or with unions, joins etc. no row id is used
			if ((selectList == null) || query.containsAnyToken(connection.implConnection.getSupportedOptions())
					|| query.isDistinct() || query.hasJoinClause() || query.hasGroupClause() || query.startsWithDistinct()) {

				rowIdState = ROWID_NOT_NEEDED;

			}

			else if (rowIdState == ROWID_APPENDED) {

				appendRowIdColumn(query);

			} else if (rowIdState == ROWID_FETCHED) {

				expandWildcardColumns(query);

			}

		}
	}

	// ===============================================================
	// Query processing.
	// ===============================================================

	/**
	 * Appends the table's numeric columns to the last select column, unless a
	 * wildcard is used in the select list.
	 * 
	 * @return true if the select list was changed
	 */
	private boolean expandWildcardColumns(QueryStatement query)
	throws SQLException {

		boolean queryChanged = false;
		int lastColumn = (query.parseSelectColumns() - 1);
		GrowableArray columns = null;
		// Any wildcard in any select column ends the expansion, because the extra columns cannot
		// be placed after a wildcard.
		for (int i = 0; i <= lastColumn; ++i) {

			columns = query.getSelectColumn(i);

			// If * is found, then we cannot add the columns
			if (query.containsIgnoreCase(columns, "*")) {

				return queryChanged;
			}
		}

		// columns is the last select column left by the loop; a query with no select columns would
		// make it null here.
		int numTokens = columns.size();
		StringBuilder newColumns = new StringBuilder();

		for (int i = 0; i < numTokens; ++i)
			newColumns.append((String) columns.elementAt(i));

		newColumns.append(", ");
		newColumns.append(buildQuotedColumnList(selectList, query, true).toString());

		query.setSelectColumn(lastColumn, newColumns.toString());
		queryChanged = true;

		// Counts the select columns, e.g. three columns give 3, and the column descriptions are
		// then configured from position 4.
		extraColumnCount = lastColumn + 1;
		return queryChanged;

	}

	/**
	 * Appends the delegate's row id column to the select list of an updatable
	 * query.
	 */
	private void appendRowIdColumn(QueryStatement query) throws SQLException {

		String rowIdName = delegate.getRowIdColumnName();

		int columnCount = (query.parseSelectColumns() - 1);

		GrowableArray columns = query.getSelectColumn(columnCount);

		// Fetch all columns and append rowId value
		if ((columnCount == 0) && query.containsIgnoreCase(columns, "*")
				&& !connection.implConnection.supportsScrollable()) {

			query.setSelectColumn(columnCount, buildQuotedColumnList(selectList,
					query, false).toString()
					+ ", " + rowIdName);

			rowIdColumnPosition = query.parseSelectColumns() - 1;
		}
		// Fetch one column and append rowId value
		else {

			int numCols = columns.size();

			StringBuilder newColumns = new StringBuilder();
			for (int i = 0; i < numCols; ++i) {
				newColumns.append((String) columns.elementAt(i));
			}

			newColumns.append(", ");
			newColumns.append(rowIdName);

			query.setSelectColumn(columnCount, newColumns.toString());

			// Example: select columns at indexes 0 and 1 give columnCount 1, so the row id is
			// expected at position 2.
			rowIdColumnPosition = columnCount + 1;

		}
	}

	/**
	 * check for primary key state.
	 */
	private void resolveKeysetState(QueryStatement query) throws SQLException {

		// If both SCROLL_ROWID and ROWID_FETCHED are set then ROWID strategy
		// is redundant; move to next state.
		if ((rowIdState == ROWID_FETCHED) && (scrollState == SCROLL_ROWID)) {

			downgradeScrollState();
			resolveScrollState();
		}

		else if (scrollState == SCROLL_ROWID) {

			selectList = query.buildSql(true, connection);
			keyColumnNames = query.getSelectListText();

			tableName = query.getTableAlias();

			// Not supported cases.
			if ((selectList == null) || (keyColumnNames == null)
					|| query.containsAnyToken(connection.implConnection.getSupportedOptions())
					|| query.isDistinct() || query.hasJoinClause() || query.hasGroupClause() || query.startsWithDistinct()) {

				downgradeScrollState();
				resolveScrollState();
			}

			else if (query.hasOrderClause()) {

				if (rowIdState != ROWID_APPENDED) {

					appendRowIdColumn(query);
				}

				scrollState = SCROLL_ROWID_READY;
			}

		}
	}

	/**
	 * Completes the preparation of a query that uses the row id scroll strategy.
	 */
	private void finishKeysetPreparation(QueryStatement query)
	throws SQLException {

		if (scrollState == SCROLL_ROWID) {

			// If query has not been applied yet then handle it first
			if (state == STATE_OPEN) {

				applyQuery(query, true);
			}

			describeResultColumns();

			keyColumnNames = query.getSelectListText();

			// After describing, the query is rewritten around the row-id column and set on the
			// delegate again.
			query.selectRowIdOnly(delegate.getRowIdColumnName());

			delegate.setSQL(query);
			delegate.setParameters(null);
			delegate.describeColumns(null);
			delegate.fetchDirection = 1;
		}

	}

	/**
	 * Replaces the select list of the query with the names of the described
	 * columns.
	 * 
	 * @param query
	 *          the query to rewrite with the appropriate select list
	 * @return <code>true</code> if the query could be described and rewritten;
	 *         <code>false</code> otherwise
	 */
	private boolean rewriteWithColumnNames(QueryStatement query) throws SQLException {

		boolean updateSucceeded;

		try {

			delegate.setSQL(query);
			delegate.setParameters(null);
			transitionTo(STATE_PREPARED);

			ColumnDescriptors newColumns = delegate.describeColumns(null);

			int numCols = newColumns.getCount(1);
			StringBuilder newQuery = new StringBuilder();

			for (int i = 1; i <= numCols; i++) {

				if (i != 1) {
					newQuery.append(", ");
				}

				newQuery.append(newColumns.getColumn(i).name);
			}
			query.setSelectColumn(0, newQuery.toString());

			updateSucceeded = true;

		} catch (SQLException e) {
			updateSucceeded = false;
		}

		return updateSucceeded;
	}

	/**
	 * Builds a comma-separated list of column names. The column are obtained by
	 * performing a query to find all columns in <code>selectList</code> and then
	 * quoting and concatenating their names.
	 * 
	 * @param selectList
	 *          the table expression to obtain the column names for
	 * @param query
	 *          the query to restore on the delegate afterwards
	 * @param isNumericColumnsOnly
	 *          <code>true</code> to include only <code>INTEGER</code> and
	 *          <code>DECIMAL</code> columns
	 * @return a comma-separated list of quoted column names
	 */
	private StringBuilder buildQuotedColumnList(String selectList, QueryStatement query,
			boolean isNumericColumnsOnly) throws SQLException {

		ImplResultSet rs = null;
		StringBuilder result;

		QueryStatement altQuery = new QueryStatement(
				"select * from " + selectList + " where 0=1", query);

		try {

			delegate.setSQL(altQuery);
			delegate.execute();

			delegate.getNextResultType();
			rs = delegate.getNextResultSet();
			rs.initialize(delegate);

			ColumnDescriptors cols = delegate.describeColumns(null);

			int numCols = cols.getCount(1);

			result = new StringBuilder();
			int numCounter = 0;
			for (int i = 1; i <= numCols; i++) {
				ColumnInfo c = cols.getColumn(i);
				if ((!isNumericColumnsOnly)
						|| (c.getType() == Types.INTEGER ||

						c.getType() == Types.DECIMAL)) {

					if (numCounter > 0) {
						result.append(", ");
					}

					// The metadata quote string wraps each name on both sides.
					result.append(connection.getMetaData().getIdentifierQuoteString());

					result.append(cols.getColumn(i).name);

					result.append(connection.getMetaData().getIdentifierQuoteString());
					numCounter++;
				}
			}

		} finally {

			if (rs != null) {
				rs.close();
			}

			// The caller's query is restored on the delegate even if the probe query fails.
			delegate.setSQL(query);
		}

		return result;
	}

	// ================================================================
	// Query execution.
	// ===============================================================

	/**
	 * Checks that the <code>SQL</code> does not represent an empty query.
	 * 
	 * @exception SQLException
	 *              if the query is <code>null</code> or an empty string
	 * @param sql
	 *          the string to check
	 */
	protected final void checkSqlNotEmpty(String sql) throws SQLException {
		if (sql == null) {
			throw exceptions.createException(6018);
		}

		if (sql.equals("")) {

			// Blank SQL statement
			String blank = "0";
			String[] elements = { blank, blank, blank };
			throw exceptions.createExceptionWithArgs(6036, elements, "42000");
		}
	}
	
	/**
	 * Advances to the next result, updating the kind of result reported.
	 * 
	 * @return <code>true</code> if at the next result is a data result set
	 */
	boolean advanceToNextResult() throws SQLException {

		boolean nextResult = false;
		// Result kinds: 1 no more results, 2 result set, 3 update count; any other value returns
		// false.
		currentResultType = delegate.getNextResultType();


		switch (currentResultType) {

		case 1:
			// No more results
			rowsAffectedCount = ROWS_NOT_APPLICABLE;
			nextResult = false;
			break;

		case 2:
			// Result is a data result set
			nextResult = true;
			break;

		case 3:
			// Result is an update count
			nextResult = false;
			break;
		}

		return nextResult;
	}

	/**
	 * Executes a SQL statement that returns a single <code>ResultSet</code>.
	 * 
	 * @param sql
	 *          the SQL statement to be sent to the database, typically a static
	 *          SQL <code>SELECT</code> statement
	 * @return a <code>ResultSet</code> that contains the data produced by the
	 *         query
	 */
	@Override
	public ResultSet executeQuery(String sql) throws SQLException {

		synchronized (lock) {
			if (delegate == null || connection.implConnection == null
					|| (connection.implConnection.isolationLevel == 1)) {
				throw exceptions.createException(6009);
			}

			transitionTo(STATE_OPEN);
			checkSqlNotEmpty(sql);
			prepareSql(sql);

			return (buildResultSet());
		}
	}

	/**
	 * Builds a result set from the current result data
	 * 
	 * @return an opened and functional result set
	 */
	protected final ResultSet buildResultSet() throws SQLException {

		if (connection.replayLog != null && !internalStatement) {

			connection.replayLog.put(getExecCacheKey(), this);

		}

		clearPendingBatch();

		try {

			if (replayMode) {

				if (connection.licenseExtended) {
					setupEmptyResult();
				} else {

					usingEmptyResult = false;
					disableReplayMode();
					executeOnDelegate();
				}

			} else {

				executeOnDelegate();
			}

		} catch (SQLException e) {

			if (connection.attemptFailover((e))) {

				connection.replayFailoverLog(this);

				executeOnDelegate();

			} else {

				if (!handleExecuteError(e))
					return (ResultSet) handleErrorWithResult(e, 1)[0];
			}

		}

		int skippedResults = 0;
		// Update counts ahead of the first result set are skipped, and the number skipped is
		// reported as one warning.
		while (currentResultType == 3) {
			// Skip any update counts ahead of the result set
			skippedResults++;
			advanceToNextResult();

		}

		// Warn user of skipped update counts if encountered
		if (skippedResults > 0) {
			warnings.addWithArgs(6084,
					new String[] { new Integer(skippedResults).toString() });
		}

		switch (currentResultType) {

		case 1:

			// With workaround bit 4 set, a query without a result set produces a warning and a
			// null return instead of an exception.
			if ((connection.workarounds & 4) == 0) {
				throw exceptions.createException(6012);
			}
			warnings.add(6012);
			break;

		case 2:

			openResultSet();
			break;

		default:

			break;
		}

		if (!openResults.empty()) {

			// External results hide their statement, so the result set reports no statement of its
			// own.
			if (resultKind != 0) {

				((BigQueryResultSet) openResults.peek()).statementHidden = true;

			}

			return (ResultSet) openResults.peek();

		} else {

			return null;
		}

	}

	/**
	 * Executes the current query on the delegate.
	 */
	final void executeOnDelegate() throws SQLException {

		// An external result needs no execution; it is already the row source.
		if (externalResult != null) {
			currentResultType = 2;

		} else {
			JitLogApi logger = connection.implConnection.getLogger();
			if (logger.isConfig()) {
				executeWithLogging(logger);
			} else {
				beginExecution();

				if (nativeBatchExecute) {
					delegate.executeBatch();
				} else {
					delegate.execute();
				}

				// The transition to STATE_RESULTS happens only after the delegate returns, so a
				// failed execute leaves the state unchanged.
				endExecution(true);
			}
		}
	}

	void executeWithLogging(JitLogApi logger) throws SQLException {
		boolean executeSuccess = false;
		logExecuteStart(logger, "BaseStatement.commonExecute");
		try {
			beginExecution();

			if (nativeBatchExecute) {
				delegate.executeBatch();
			} else {
				delegate.execute();
			}

			endExecution(true);
			executeSuccess = true;
		} finally {
			logExecuteEnd(logger, "BaseStatement.commonExecute", executeSuccess);
		}
	}

	@SuppressWarnings("boxing")
	void logExecuteStart(JitLogApi logger, String msgText) {
		String sql;
		int sqlHashCode;
		int stmtCount;
		if (null != delegate.currentQuery) {
			sql = delegate.currentQuery.getSql();
			sqlHashCode = (null != sql) ? sql.hashCode() : 0;
			stmtCount = delegate.currentQuery.getSetItemCount();
		} else {
			sql = "null";
			sqlHashCode = 0;
			stmtCount = -1;
		}

		logger.clearBuffer()
				.appendField("connId", connection.implConnection.hashCode())
				.appendField("stmtId", delegate.hashCode()).appendString("sql", sql)
				.appendField("sqlId", sqlHashCode).appendField("state", this.state)
				.appendField("stmtCount", stmtCount).appendBoolean("nativeBatchExecute", this.nativeBatchExecute)
				.appendField("fetchDirection", this.fetchDirection).appendBoolean("isCancelPending", this.cancelPending)
				.appendBoolean("isFinalizing", this.finalizing).appendBoolean("isInternalCreatedStatement", this.internalStatement)
				.appendField("executeState", this.executeState).appendField("statePreFailover", this.failoverState)
				.appendField("batchSQL.type", (null == batchSql) ? -1 : batchSql.getType())
				.appendBoolean("autoGeneratedKeysRequested", this.generatedKeysRequested)
				.log(Level.FINE, msgText);
	}

	@SuppressWarnings("boxing")
	void logExecuteEnd(JitLogApi logger, String msgText, boolean success) {
		String sql;
		int sqlHashCode;
		if (null != delegate.currentQuery) {
			sql = delegate.currentQuery.getSql();
			sqlHashCode = (null != sql) ? sql.hashCode() : 0;
		} else {
			sql = "null";
			sqlHashCode = 0;
		}
		logger.clearBuffer()
				.appendField("connId", connection.implConnection.hashCode())
				.appendField("stmtId", delegate.hashCode()).appendString("sql", sql)
				.appendField("sqlId", sqlHashCode).appendBoolean("success", success)
				.appendField("executeState", this.executeState).appendField("currentResultType", this.currentResultType)
				.appendField("currentRowsAffectedCount", this.rowsAffectedCount)
				.appendField("resultSetConcurrency", this.resultSetConcurrency)
				.appendField("resultSetFetchSize", this.fetchSize)
				.appendField("resultSetScrollType", this.resultSetType)
				.log(Level.FINEST, msgText);
	}

	/**
	 * Subclasses return true to keep warnings gathered before execution.
	 */
	boolean shouldKeepWarnings() {
		return false;
	}

	/**
	 * Performs any preamble tasks, such as resetting warnings and starting the
	 * query timeout.
	 * 
	 * @exception SQLException
	 *              on any failure
	 */
	void beginExecution() throws SQLException {

		// Clear warnings from any previous command
		if (!shouldKeepWarnings()) {
			warnings.clear();
		}

		// The result decides whether a failure may keep the connection's transaction state,
		// checked in handleExecuteError.
		supportsRetry = connection.syncTransactionState(true);

		executeState = EXECUTE_RUNNING;

		// Start timeout of a sort if set.
		if (queryTimeout != 0) {
			if (socket != null) { // Tell socket to time out.
				try {

					if (connection.implConnection.timeoutPending) {
						connection.implConnection.processPendingTimeout();

					}

					// The timeout is in seconds and the socket timeout in milliseconds: 30 becomes
					// 30000.
					socket.setSoTimeout(queryTimeout * 1000);

				} catch (SocketException e) {
					String args[] = new String[1];
					args[0] = e.getMessage();
					throw exceptions.createExceptionWithArgs(6105, args, "08001");
				}

			} else {
				if (timeoutWatcher != null) {
					timeoutWatcher.start(this, queryTimeout);
				}

			}
		}
	}

	/**
	 * Performs any exit tasks, such as stopping a command timeout.
	 * 
	 * @param executionSuccess
	 *          <code>true</code> if the execution was successful; <code>false</code>
	 *          if an error occurred and the statement is going to be re-executed
	 *          or it already failed
	 * @exception SQLException
	 *              on any failure
	 */
	void endExecution(boolean executionSuccess) throws SQLException {

		if (executionSuccess) {
			transitionTo(STATE_RESULTS);
		}
		executeState = EXECUTE_IDLE;

		// Stop timeout of a sort if set.
		if (queryTimeout != 0) {
			if (socket != null) { // Restore the socket timeout.

				try {

					// The connection's normal network timeout is restored; a failure here is
					// ignored so it cannot hide the execution result.
					socket.setSoTimeout(connection.networkTimeout);

				} catch (SocketException e) {
				}
			} else {
				if (timeoutWatcher != null) {
					timeoutWatcher.stop();
				}
			}
		}

	}

	/**
	 * Closes or buffers the open result sets.
	 * 
	 * @param code
	 *          one of <code>CLOSE_CURRENT_RESULT</code>,
	 *          <code>KEEP_CURRENT_RESULT</code> or <code>CLOSE_ALL_RESULTS</code>
	 * @param clearResultSet
	 *          <code>true</code> to also discard the result column descriptions
	 */
	protected final void closeResultSets(int code, boolean clearResultSet)
	throws SQLException {

		// Mark the update count as not determined.
		rowsAffectedCount = ROWS_NOT_COUNTED;

		try {

			if (!openResults.empty()) {
				switch (code) {

				case Statement.CLOSE_CURRENT_RESULT:

					((BigQueryResultSet) openResults.peek()).close();
					break;

				case Statement.KEEP_CURRENT_RESULT:

					BigQueryResultSet brs = ((BigQueryResultSet) openResults.peek());
					ImplResultSet cursor = brs.cursor;

					int position = 0;
					// The position is lastColumnIndex only under column access mode 1 or when the
					// index is -1; otherwise the check uses 0.
					if ((cursor.getColumnAccess() == 1)
							|| ((brs.lastColumnIndex == -1))) {

						position = brs.lastColumnIndex;

					}
					boolean supportRelative = cursor.supportsFetchDirection(position);

					// Buffer the rows if the cursor cannot keep its position.
					if (!supportRelative) {

						TempFileRowStore buffer = new TempFileRowStore(connection);
						buffer.initialize(delegate);
						buffer.setDelegate(cursor);
						buffer.setMetadata(resultColumns);

						int bufferBytes = connection.implConnection.getDefaultFetchSize();
						// Zero fetch buffer size means the max field size is used as the buffer
						// hint.
						buffer.noteRow(bufferBytes != 0 ? bufferBytes : maxFieldSize);

						((BigQueryResultSet) openResults.peek()).cursor = buffer;
						buffer.setRowSetBuffer(((BigQueryResultSet) openResults.peek()).warnings);
						buffer.supportsFetchDirection(position);

					}

					break;

				case Statement.CLOSE_ALL_RESULTS:

					// Each close is expected to remove the result set from the stack through
					// removeResultSet; otherwise this loop does not end.
					while (!openResults.empty()) {

						BigQueryResultSet rset = ((BigQueryResultSet) openResults.peek());

						if (rset.cursor != null) {

							// Carries the finalizing flag so cursors closed from finalize know
							// they are being finalized.
							rset.cursor.closeRequested = finalizing;

						}

						rset.close();
					}
					break;

				}

			}

		} finally {
			if (clearResultSet) {
				resultColumns = null;
			}
		}
	}

	// ===============================================================
	// Executions support.
	// ===============================================================

	/**
	 * Opens the current result set and prepares it for use.
	 */
	private void openResultSet() throws SQLException {

		// A result set is only opened while the current result is a row result; currentResultType
		// is set to 0 afterwards so it is opened once.
		if (currentResultType == 2) {

			// Get the current result set from the delegate
			ImplResultSet rsSource;
			if (usingEmptyResult) {
				rsSource = new EmptyResultSet();

			} else {
				rsSource = getRowSource();
				if (rsSource != null) {

					describeResultColumns();
				}
			}

			// Extend the row source to include add-on data result sets
			ImplResultSet cursor = wrapRowSource(rsSource);

			try {
				openResults.push(DriverFactory.creator.createCallableResult(
						this, resultColumns, cursor));
			}

			catch (SQLException e) {

				if (!handleExecuteError(e)) {
					Object[] res = handleErrorWithResult(e, 1);
					openResults.push(res[0]);
				} else {
					// When the error is answered with an empty result, an existing open result is
					// kept at the top of the stack.
					if (openResults.size() == 0)
						throw e;
				}

			} finally {

				currentResultType = 0;

			}

			BigQueryResultSet brs = ((BigQueryResultSet) openResults.peek());


			//Apply maxFieldSize to resultset.
			brs.setMaxFieldSize(maxFieldSize);
			
			// Warnings report that the produced result set differs from the requested concurrency
			// or type.
			if (brs.getConcurrency() != resultSetConcurrency) {
				warnings.add(6047);
			}
			if (brs.getType() != resultSetType) {
				warnings.add(6046);
			}

		}
	}

	/**
	 * Reopens the result set after a failover.
	 */
	private void reopenResultSet() throws SQLException {

		if (currentResultType == 2) {

			// Get the current result set from the delegate
			ImplResultSet rsSource;

			if (usingEmptyResult) {

				rsSource = new EmptyResultSet();

			} else {

				rsSource = getRowSource();
				if (rsSource != null) {

					describeResultColumns();
				}

			}

			// Extend the row source to include add-on data result sets
			ImplResultSet cursor = wrapRowSource(rsSource);

			// Wrapped the cursor, now initialize the result set.
			BigQueryResultSet brs = (BigQueryResultSet) openResults.peek();
			// The existing result-set object is reinitialised so references held by the
			// application stay valid after failover.
			brs.initFromStatement(this, resultColumns, cursor);

			//Apply maxFieldSize to resultset.
			brs.setMaxFieldSize(maxFieldSize);
			
			if (brs.getConcurrency() != resultSetConcurrency) {
				warnings.add(6047);
			}
			if (brs.getType() != resultSetType) {
				warnings.add(6046);
			}

		}
	}

	/**
	 * Determines how to wrap the data row source based on the statement's current
	 * configuration.
	 * 
	 * @param source
	 *          the data row source to wrap
	 * @return a wrapped row source applied with all active transforms
	 */
	private ImplResultSet wrapRowSource(ImplResultSet source) throws SQLException {

		ImplResultSet sourceResultSet = source;
		DelegatingResultSet parentCursor = null;
		FilteredResultSet filtered = null;
		OffsetSearchResultSet offsetSearch = null;

		// Don't wrap anything if this is not a data result
		if (!(sourceResultSet instanceof EmptyResultSet)) {

			// Add any row filtering
			if ((rowFilter != null) && !rowFilter.isAllNull()) {

				filtered = new FilteredResultSet();
				filtered.initialize(delegate);
				filtered.setDelegate(sourceResultSet);
				filtered.setMetadata(this.resultColumns);
				filtered.setRowSet(rowFilter);
				sourceResultSet = filtered;
			}

			// Add any column filtering
			if ((columnMapper != null) && !columnMapper.isClosed()) {

				// Column mapping needs a buffered source, so a temporary row store is placed under
				// the offset search.
				parentCursor = new TempFileRowStore(connection);
				parentCursor.initialize(delegate);
				parentCursor.setDelegate(sourceResultSet);
				parentCursor.setMetadata(resultColumns);
				sourceResultSet = parentCursor;

				offsetSearch = new OffsetSearchResultSet(connection);
				offsetSearch.initialize(delegate);
				offsetSearch.setDelegate(sourceResultSet);
				offsetSearch.setMetadata(resultColumns);
				offsetSearch.setColumnSelection(columnMapper);
				sourceResultSet = offsetSearch;

			}

			// A sensitive request on a source that is not sensitive is downgraded with a warning
			// to a client-buffered insensitive cursor.
			if ((scrollState == SCROLL_INSENSITIVE_ROWID)
					&& (source.getScrollType() != ResultSet.TYPE_SCROLL_SENSITIVE)) {

				warnings.add(6046);
				scrollState = SCROLL_INSENSITIVE;
			}

			if ((scrollState == SCROLL_BUFFERED)
					&& (source.getScrollType() == ResultSet.TYPE_FORWARD_ONLY)) {
				scrollState = SCROLL_INSENSITIVE;
			}
			if (scrollState == SCROLL_INSENSITIVE) {

				// Unless there is already a row buffer, add one
				if(parentCursor == null)
				{
					// A negative buffer size keeps rows in memory, unless a long-data column is
					// present, in which case 0 sends rows to a temporary file.
					int noteRowBytes = Integer
					.parseInt(connection.connectionProperties.get("insensitiveResultSetBufferSize"));

					if (noteRowBytes < 0) {
						// Long data columns are not kept in memory
						int columnCount = resultColumns.getCount(0);
						for (int i = 1; i <= columnCount; ++i) {
							int datatype = resultColumns.getColumn(i).getType();
							if ((datatype == Types.BLOB) || (datatype == Types.CLOB)
									|| (datatype == Types.NCLOB) || (datatype == Types.LONGNVARCHAR)
									|| (datatype == Types.LONGVARBINARY) || (datatype == Types.LONGVARCHAR)
									|| (datatype == Types.SQLXML)) {
								noteRowBytes = 0;

								break;
							}
						}
					}
					
					if (noteRowBytes < 0) {
						parentCursor = new RowCacheResultSet();
					} else {
						parentCursor = new TempFileRowStore(noteRowBytes, connection);
					}

					parentCursor.initialize(delegate);
					parentCursor.setDelegate(sourceResultSet);
					parentCursor.setMetadata(resultColumns);
					
					sourceResultSet = parentCursor;

				}
			}
			else if ((scrollState == SCROLL_ROWID) 
					|| (scrollState == SCROLL_ROWID_READY)) {

				KeyLookupResultSet keyLookup = new KeyLookupResultSet(connection, selectList, 
						keyColumnNames, tableName, delegate.getRowIdColumnName(), (scrollState == SCROLL_ROWID) ? 1 : 
							resultColumns.getCount(0));
				keyLookup.initialize(delegate);
				keyLookup.setDelegate(sourceResultSet);
				keyLookup.setMetadata(resultColumns);
				sourceResultSet = keyLookup;

			}

			// The updatable wrapper is outermost apart from the checksum, so updates see the
			// scrolled rows.
			if ((rowIdState == ROWID_APPENDED) || (rowIdState == ROWID_FETCHED)) {

				UpdatableResultSet updatable;
				updatable = new UpdatableResultSet(connection, rowIdSelectList, 
						resultColumns, connection.getMetaData().getIdentifierQuoteString(), rowIdColumnPosition);
				updatable.initialize(delegate);
				updatable.setDelegate(sourceResultSet);

				sourceResultSet = updatable;

			}

			// Apply the buffer size on buffering
			if (parentCursor != null) {

				int noteRowBytes = connection.implConnection.getDefaultFetchSize();
				parentCursor.noteRow(noteRowBytes != 0 ? noteRowBytes : maxFieldSize);

			}

			
			// Row checksums are only kept in failover mode 2 for user statements, so rows can be
			// checked after reposition.
			if (connection.failoverMode == 2
					&& !internalStatement) {

				if (delegate.currentQuery != null) {

					if(delegate.currentQuery.hasPlaceholderValues(connection.implConnection.placeholderEnabled))
					{
						// Checksum each row to validate it on failover
						RowChecksumResultSet rowCheckSum = new RowChecksumResultSet();
						rowCheckSum.initialize(delegate);
						rowCheckSum.setDelegate(sourceResultSet);
						rowCheckSum.setMetadata(resultColumns);
						sourceResultSet = rowCheckSum;
					}
				}

			}

		}
		return sourceResultSet;

	}

	/**
	 * Describes the columns in the current results if required.
	 */
	protected final void describeResultColumns() throws SQLException {

		boolean reset = false;
		
		// Describe results if required:
		if (resultColumns == null)
		{
			reset = true ;
		}
		else if (resultKind == 0)
		{
			// Type 1 queries reuse the cached description unless an update count is still pending.
			if(delegate.currentQuery.getType() != 1)
			{
				reset = true ;
			}
			else
			{
				reset = delegate.isUpdateCountPending();
			}
		}
		if (reset) {

			resultColumns = delegate.describeColumns(null);

			if (resultColumns != null) {

				// The trailing row-id column is hidden: all columns with the appended row id or a
				// ready keyset, else extraColumnCount + 1 onward for fetched numeric columns.
				if ((rowIdState == ROWID_APPENDED) || (scrollState == SCROLL_ROWID_READY)) {
					resultColumns.applyColumnRules(resultColumns.getCount(0),
							true, connection.implConnection);
				} else if (rowIdState == ROWID_FETCHED) {
					if (extraColumnCount == 0) {
						// No expanded columns means the configuration starts at column 1.
						resultColumns.applyColumnRules(1, false, connection.implConnection);
					} else {

						resultColumns.applyColumnRules(extraColumnCount + 1, true,
								connection.implConnection);
					}

				}

			}

		} else if (
				(resultKind != 0) &&
				(externalResult == null)) {

			resultColumns = delegate.describeColumns(resultColumns);

			if (resultKind != 0)
				if ((extraColumnProvider != null)
						&& extraColumnProvider.exposeDatabaseMetaDataExtraColumns(resultKind)) {
					short extraColumnsCount = extraColumnProvider
							.getDatabaseMetaDataExtraColumnsCount(resultKind);
					short[] extraColumnsOrdinals = extraColumnProvider
							.getDatabaseMetaDataExtraColumnsOrdinals(resultKind);

					if (extraColumnsCount != 0) {
						// we need to add some extra columns.

						ColumnDescriptors extraColumnsDesc = delegate.describeColumns(null);

						for (int extraColumnOrdinal = 0; extraColumnOrdinal < extraColumnsCount; extraColumnOrdinal++) {
							ColumnInfo extraColumn = extraColumnsDesc
									.getColumn(extraColumnsOrdinals[extraColumnOrdinal]);

							// Extra column names are upper-cased
							extraColumn.name = extraColumn.name.toUpperCase();
							resultColumns.add(extraColumn);
						}
					}

				}
		}
	}

	/**
	 * Installs a provider for extra result set columns.
	 * 
	 * @param provider
	 *          the source for extra column definitions and values
	 */
	public void setExtraColumnProvider(MetaDataCache provider) {
		extraColumnProvider = provider;
	}

	/**
	 * Executes the specified <code>INSERT</code>, <code>UPDATE</code>,
	 * <code>DELETE</code> or SQL statement that does not return any result data.
	 * 
	 * @param sql
	 *          the SQL query to run
	 * @return the number of rows affected; may be 0
	 */
	@Override
	public int executeUpdate(String sql) throws SQLException {
		synchronized (lock) {
			if (delegate == null || connection.implConnection == null
					|| (connection.implConnection.isolationLevel == 1)) {
				throw exceptions.createException(6009);
			}

			transitionTo(STATE_OPEN);
			checkSqlNotEmpty(sql);
			prepareSql(sql);

			return (executeUpdateInternal());
		}
	}

	/**
	 * Runs the execution of the current statement for result counts. The result
	 * type is checked after execution. If only result sets are returned a
	 * <code>SQLException</code> is thrown.
	 * 
	 * @return the update count associated with the current results
	 */
	protected int executeUpdateInternal() throws SQLException {

		int rowCount = -1;

		clearPendingBatch();
		// The delegate is switched into update mode only for this call and always switched back
		// below.
		delegate.setUpdateMode(true);

		try {
			try {
				executeOnDelegate();
			} catch (SQLException e) {
				if (connection.attemptFailover((e))) {
					connection.replayFailoverLog(this);
					executeOnDelegate();
				} else {
					handleExecuteError(e);
					throw e;
				}
			}

			int skippedResults = 0;
			// Row results ahead of an update count are skipped with a warning each; with no update
			// count after them the call fails.
			while (currentResultType == 2) {
				skippedResults++;
				warnings.add(6083);
				advanceToNextResult();
			}

			if (currentResultType == 3) {
				rowCount = getRowsAffectedCount();
			} else if (skippedResults > 0) {
				throw exceptions.createException(6013);
			}

			// A statement that reports no row count gives 0 instead of -1.
			if ((rowCount == -1) && !delegate.getQuery().isDataStatement()) {
				rowCount = 0;
			}
		} finally {
			delegate.setUpdateMode(false);
		}
		return rowCount;
	}


	/**
	 * Returns the current result as an update count. If the result is a
	 * <code>ResultSet</code> object or there are no more results, <code>-1</code> is
	 * returned. This method should be called only once per result.
	 * 
	 * @return the current result as an update count; <code>-1</code> if the current
	 *         result is a result set or there are no more results
	 */
	@Override
	public int getUpdateCount() throws SQLException {
		synchronized (lock) {
			if (state != STATE_RESULTS) {
				return -1;
			}

			if (delegate == null || connection.implConnection == null
					|| (connection.implConnection.isolationLevel == 1)) {
				throw exceptions.createException(6009);
			}
			switch (currentResultType) {
			case 0:
			case 1:
			case 2:

				rowsAffectedCount = ROWS_NOT_APPLICABLE;
				break;
			case 3:
				// The count is read from the delegate once and cached, since the delegate gives
				// each count only once.
				if (rowsAffectedCount == ROWS_NOT_COUNTED) {
					rowsAffectedCount = getRowsAffectedCount();
				}
				break;
			}
			return (rowsAffectedCount);
		}
	}

	/**
	 * Gets the rows affected count for the current result. The current result type
	 * is used to make sure that no data results are treated as if they are update
	 * counts.
	 * 
	 * @return the update count associated with the current result, or
	 *         ROWS_NOT_APPLICABLE if there is none is available
	 */
	private int getRowsAffectedCount() throws SQLException {

		int rowsAffected = -1;

		switch (currentResultType) {

		case 1:
		case 2:
			rowsAffected = ROWS_NOT_APPLICABLE;
			break;

		case 3:
			rowsAffected = delegate.getNextRowsAffectedCount();
			break;

		}

		return rowsAffected;
	}

	//
	// ===============================================================
	// Batching support.
	// ===============================================================
	//

	/**
	 * Executes a batch of <code>INSERT</code>, <code>UPDATE</code> statements in
	 * addition to statements that return no result set. Statements should be added
	 * using <code>addBatch</code>. Once the statements have been executed, the batch
	 * list is cleared.
	 * 
	 * @return an array containing the row counts or success codes for each batch
	 *         entry
	 */
	@Override
	public int[] executeBatch() throws SQLException {
		int[] batchRowsAffectedCount;
		synchronized (lock) {
			try {

				if (delegate == null || connection.implConnection == null
						|| (connection.implConnection.isolationLevel == 1)) {
					throw exceptions.createException(6009);
				}

				transitionTo(STATE_OPEN);

				// A null or empty batch returns an empty array without executing anything.
				if (batchSql == null || batchSql.getBatchSize() == 0) {

					return new int[0];
				}

				// Native batch execution is used unless a setting forces statement-by-statement or
				// concatenated execution.
				if (delegate.supportsBatchUpdates() && !shouldUseSequentialBatch()) {

					// The delegate executes the batch natively
					delegate.setSQL(batchSql);
					nativeBatchExecute = true;

					try {
						executeOnDelegate();
					} catch (SQLException e) {
						if (connection.attemptFailover((e))) {
							connection.replayFailoverLog(this);

							executeOnDelegate();

						} else {
							handleExecuteError(e);
							throw e;
						}
					}
					batchRowsAffectedCount = delegate.getBatchRowsAffectedCount();

				} else {
					batchRowsAffectedCount = executeBatchDispatch(null);
				}

			} catch (SQLException e) {

				if (e instanceof BatchUpdateException) {

					throw e;
				}

				// Other errors are wrapped so callers always receive a batch exception, with no
				// completed counts.
				throw new ChainedBatchException(e, new int[0]);

			} finally {
				// Clear the batch list so that the statements are not there on
				// the next batch.
				clearPendingBatch();
				// Reset so the next single execute does not run the delegate batch.
				nativeBatchExecute = false;
			}
		}
		// The delegate returning no counts is reported as a batch failure.
		if (batchRowsAffectedCount == null) {
			throw new ChainedBatchException(exceptions.createException(6090), new int[0]);
		}
		return batchRowsAffectedCount;
	}

	/**
	 * Indicates whether batches should not be executed natively by the delegate.
	 * 
	 * @return <code>true</code> if batch processing should be done one by one or
	 *         by concatenation
	 */
	protected boolean shouldUseSequentialBatch() {

		if (!connection.implConnection.supportsBatch()) {

			// When the java.sql implementation is in use, sequential batches are always chosen
			// without a pipelined batch.
			if (!DriverFactory.doesNotUseSunSql()) {

				return true;
			}

			String json = connection.connectionProperties.get("BatchMechanism");

			if (json != null && json.length() != 0) {

				if (json.equalsIgnoreCase("SingleStatement")
						|| json.equalsIgnoreCase("BatchStatementConcatenation")) {

					return true;
				}
			} else {

				// Without a BatchMechanism setting, batchPerformanceWorkaround=false selects
				// sequential batches.
				String flag = connection.connectionProperties
				.get("batchPerformanceWorkaround");
				if (flag != null && flag.equalsIgnoreCase("false")) {

					return true;
				}

			}
		}
		return false;
	}

	/**
	 * Dispatches to either concatenated batch processing, or individual
	 * processing, depending on what the delegate can handle.
	 * 
	 * @param autogeneratedKeys
	 *          passed to the delegate to decide on concatenation
	 * @return the row counts associated with the batch operations
	 */
	protected int[] executeBatchDispatch(GrowableArray autogeneratedKeys)
	throws SQLException {

		if (delegate.canHandle(autogeneratedKeys)) {

			return (executeBatchConcatenated());

		}

		return (executeBatchIndividually());

	}

	/**
	 * Executes a batch of accumulated statements one at a time.
	 * 
	 * @return an array containing the row counts or success codes for each batch
	 *         entry
	 * @exception SQLException
	 *              on any failure
	 */
	protected int[] executeBatchIndividually() throws SQLException {

		int batch_size = batchSql.getBatchSize();
		int[] executeBatchResult = new int[batch_size];

		int index = 0;

		try {

			for (; index < batch_size; index++) {

				// Advances the batch cursor so that setSQL sends the next statement.
				batchSql.nextBatch();

				delegate.setSQL(batchSql);
				transitionTo(STATE_OPEN);

				try {

					executeOnDelegate();

				} catch (SQLException e) {

					if (connection.attemptFailover((e))) {
						connection.replayFailoverLog(this);
						executeOnDelegate();
					} else {
						handleExecuteError(e);
						throw e;
					}

				}

				switch (currentResultType) {

				case 0:
					// Result kind 0 gives SUCCESS_NO_INFO and no more results gives 0.
					executeBatchResult[index] = Statement.SUCCESS_NO_INFO;
					break;

				case 1:
					executeBatchResult[index] = 0;
					break;

				case 2:

					// A batch entry that returns rows stops the batch.
					throw exceptions.createException(6053);

				case 3:

					executeBatchResult[index] = delegate.getNextRowsAffectedCount();
					break;
				}
			}

		} catch (SQLException e) {

			int[] tmpBatchResult = null;
			// Only counts of entries that finished are returned; e.g. failure at entry 3 gives a
			// two-element array.
			tmpBatchResult = new int[index];

			for (int i = 0; i < index; i++)
				tmpBatchResult[i] = executeBatchResult[i];
			throw new ChainedBatchException(e, tmpBatchResult);

		}

		return (executeBatchResult);

	}

	/**
	 * Executes the accumulated statements concatenated into a single query.
	 * 
	 * @return an array containing the row counts or success codes for each batch
	 *         entry
	 * @exception SQLException
	 *              on any failure
	 */
	protected int[] executeBatchConcatenated() throws SQLException {

		int batchSize = batchSql.getBatchSize();
		int[] batchResults;

		// Do nothing on an empty batch
		if (batchSize == 0) {
			return new int[0];
		}

		// Concatenate batched statements
		StringBuilder sql = new StringBuilder();

		for (int i = 0; i < batchSize; i++) {

			batchSql.nextBatch();

			if (i != 0) {
				// The statements are joined with the delegate's separator into one query.
				sql.append(delegate.getParameterSeparator());
			}
			sql.append(batchSql.getSqlText());
		}

		String concatSql = sql.toString();

		transitionTo(STATE_OPEN);

		int queryType = delegate.classifyQuery(concatSql);

		QueryStatement concatenatedQuery = new QueryStatement(concatSql, queryType,
				connection.implConnection.strictParse, connection.getEscapeTranslator(),
				exceptions);

		delegate.setSQL(concatenatedQuery);

		try {

			executeOnDelegate();

		} catch (SQLException e) {

			if (connection.attemptFailover((e))) {
				connection.replayFailoverLog(this);
				executeOnDelegate();
			} else {
				handleExecuteError(e);
				throw e;
			}

		}

		batchResults = collectBatchCounts(batchSize);
		return batchResults;

	}

	/**
	 * Collects batch update count values on a batch operation.
	 * 
	 * @param batchSize
	 *          the size of the batch to collect results on
	 * @return an array containing the row counts or success codes for each batch
	 *         entry
	 * @exception ChainedBatchException
	 *              on any failure
	 */
	protected final int[] collectBatchCounts(int batchSize)
	throws ChainedBatchException {

		int complete = 0;
		int i = 0;
		int[] countsSucceed = new int[batchSize];

		try {

			// Counts are read until no results remain; more counts than statements turn every
			// entry into SUCCESS_NO_INFO.
			while (currentResultType != 1) {
				switch (currentResultType) {

				case 2:

					throw exceptions.createException(6053);

				case 3:

					// More counts than statements: report no info for all
					if (i < batchSize) {
						countsSucceed[i++] = delegate.getNextRowsAffectedCount();
					} else {
						complete = 1;
					}
					break;
				}

				currentResultType = delegate.getNextResultType();
			}
		} catch (SQLException e) {

			throw new ChainedBatchException(e, new int[0]);

		}

		if (complete != 0) {

			for (i = 0; i < batchSize; i++) {
				countsSucceed[i] = SUCCESS_NO_INFO;
			}
		}

		return countsSucceed;
	}

	/**
	 * Advances to the next result for this statement and closes all result sets
	 * that are currently open.
	 * 
	 * @return <code>true</code> if the next result is a result set;
	 *         <code>false</code> otherwise
	 */
	@Override
	public boolean getMoreResults() throws SQLException {

		return getMoreResults(Statement.CLOSE_ALL_RESULTS);
	}

	/**
	 * Adds a SQL statement to this statements list of batch operations.
	 * 
	 * @param sql
	 *          the SQL statement to add to the batch, using regular SQL syntax
	 */
	@Override
	public void addBatch(String sql) throws SQLException {
		synchronized (lock) {
			if (delegate == null || connection.implConnection == null
					|| (connection.implConnection.isolationLevel == 1)) {

				throw exceptions.createException(6009);
			}

			if (batchSql == null) {
				batchSql = new QueryStatement(connection.implConnection.strictParse, null,
						exceptions);
			}

			EscapeTranslator parser = getQueryParser(sql);
			// The batch takes the current escape translator when one exists.
			if (parser != null) {
				batchSql.setConnection(parser);
			}

			// Each batch entry gets the same driver-level rewrite as a single query.
			String preParse = connection.implConnection.translateStatementText(sql);
			if (preParse != null) {
				sql = preParse;
			}
			batchSql.addBatch(sql, delegate.classifyQuery(sql));

		}
	}

	/**
	 * Clears the current batch of statements added using
	 * <code>addBatch(String)</code>.
	 */
	@Override
	public void clearBatch() throws SQLException {
		synchronized (lock) {
			if (delegate == null || connection.implConnection == null
					|| (connection.implConnection.isolationLevel == 1)) {

				throw exceptions.createException(6009);
			}

			clearPendingBatch();
		}

	}

	/**
	 * Clears the current accumulated batch of statements.
	 */
	void clearPendingBatch() throws SQLException {

		if (batchSql != null) {
			batchSql.clearBatch();
		}

	}

	/**
	 * Cancels an operation in progress, if both the server and the driver support
	 * it. This can be called from another thread to cancel a statement that is
	 * currently being executed.
	 */
	@Override
	public void cancel() throws SQLException {

		// Callable from another thread, so this method does not take the statement lock.
		if (connection == null || connection.implConnection == null
				|| (connection.implConnection.isolationLevel == 1)) {

			throw exceptions.createException(6009);
		}
		if (connection.implConnection.supportsTimeoutFlag()) {
			try {
				cancelExecution(0);
			} catch (SQLException e) {

				if (e.getMessage().compareTo("SOCKETTIMEOUT") == 0) {
					e = exceptions.createExceptionWithText(6107, "08S01");
				}

				throw e;
			}
		} else {
			String errorMessage[] = { "Statement.cancel" };
			throw connection.exceptions.createExceptionWithArgsOnly(6003,
					errorMessage);
		}
	}

	/**
	 * Cancels the execution on the delegate. Only one cancel can be pending at a
	 * time.
	 * 
	 * @param cancelMode
	 *          the mode to cancel the execution on the delegate under
	 * @return <code>true</code> if a cancel was issued and successful
	 */
	private boolean cancelExecution(int cancelMode) throws SQLException {

		// cancelLock guards only the pending flag; at most one cancel runs, a second call returns
		// false at once.
		synchronized (cancelLock) {
			if (cancelPending) {
				return false;
			}
			cancelPending = true;
		}

		boolean result = false;

		if (state != BaseStatement.STATE_CLOSED && connection.implConnection != null) {

			if (executeState == EXECUTE_RUNNING) {
				result = delegate.cancelAndContinue(cancelMode);
			} else if (delegate.isBatchPending()) {
				result = delegate.cancelAndContinue(cancelMode);
			} else if (cancelMode == 0) {
				// Optionally discard all remaining results
				String behavior = connection.connectionProperties
				.get("cancelBehavior");
				// cancelBehavior 1 drains all remaining results when nothing is running.
				if ((behavior != null) && behavior.equals("1")) {
					synchronized (lock) {
						while (getMoreResults() || getUpdateCount() != -1)
							;
					}
				}
			}
		}

		// Mark that cancel is not pending anymore.
		synchronized (cancelLock) {
			cancelPending = false;
		}

		return result;
	}

	/**
	 * Creates a delegate of the appropriate kind for this statement.
	 * 
	 * @param holdability
	 *          the result set holdability for the statement
	 */
	private final void createDelegate(int holdability) throws SQLException {

		// Delegate settings mirror this statement's fields; all are at their defaults when this
		// runs from initialize.
		delegate = connection.implConnection.createStatementWithTimeout(resultSetType,
				resultSetConcurrency, holdability);
		delegate.initialize(connection.implConnection, warnings);
		delegate.setResultSetHoldability(holdability);
		delegate.setFetchSize(fetchSize);

		delegate.setMaxFieldSize(maxFieldSize);
		delegate.setMaxRows(maxRows);

		delegate.batchEnabled = generatedKeysRequested;

	}

	/**
	 * Returns the parser used for processing query strings. If one has not been
	 * obtained yet, then get one from the connection.
	 */
	private EscapeTranslator getQueryParser(String sql) throws SQLException {

		// The parser is fetched from the connection once and reset before every use.
		if (parser == null) {

			parser = connection.getEscapeTranslator();

			if (parser != null) {

				parser.setStatement(warnings);
				parser.setExceptions(exceptions);
			}

			delegate.setResultSetFactory(parser);
		}

		if (parser != null) {
			parser.reset();
			parser.setConnection(delegate);
		}

		return parser;
	}

	/**
	 * Returns the row source of the current result, either from the external
	 * result or from the delegate.
	 */
	public final ImplResultSet getRowSource() throws SQLException {
		ImplResultSet result = null;

		if (externalResult != null) {
			// Build an external data result set.
			result = createRowSourceFromExternal();
		} else {

			// The parameter count doubles as the result-set id for the cache lookup.
			int resultSetId = delegate.getParameterCount();
			result = delegate.connection.borrowStatement(resultSetId);

			if (result == null) {

				result = delegate.getResultSetAt(resultSetId);
			} else {

				delegate.attachResultSet(resultSetId, result);
			}
		}

		if (result != null) {

			// Make sure result set is initialized
			result.initialize(delegate);
		}

		return result;
	}

	protected final void removeResultSet(BigQueryResultSet callableResultSet) {

		openResults.removeElement(callableResultSet);
		// A statement that wraps an external result is closed with it.
		if (resultKind != 0) {
			try {

				close();
			} catch (SQLException e) {
			}

		}
	}

	/**
	 * Creates a result set representing an external data source. The
	 * <code>resultKind</code> field indicates the type of the external result.
	 */
	private ImplResultSet createRowSourceFromExternal() throws SQLException {

		ImplResultSet result = null;
		switch (resultKind) {

		// Kinds 3, 4 and 22 wrap their list types; any other kind must already be a ImplResultSet.
		case 3:
			result = new ColumnInfoResultSet(

			(ColumnInfoList) externalResult);
			break;
		case 4:
			result = new StringListCursor((StringList) externalResult);
			break;

		case 22:

			result = new ColumnsResultSet((ColumnList) externalResult);

			break;
		default:
			result = (ImplResultSet) externalResult;
			break;

		}

		result.initialize(delegate);

		return result;
	}

	
	@Override
	public boolean getMoreResults(int action) throws SQLException {
		synchronized (lock) {
			// Outside STATE_RESULTS there are never more results.
			if (state != STATE_RESULTS) {
				return false;
			}

			if (delegate == null || connection.implConnection == null
					|| (connection.implConnection.isolationLevel == 1)) {
				throw exceptions.createException(6009);
			}

			closeResultSets(action, true);
			resultColumns = null;

			boolean fetchRows = advanceToNextResult();
			// Any result except the end marks results pending, so the next transition to
			// STATE_PREPARED closes them without clearing columns.
			if (currentResultType != 1) {
				this.resultsPending = true;
			}
			return fetchRows;
		}
	}

	/**
	 * Retrieves any auto-generated keys created as a result of executing this
	 * <code>Statement</code> object.
	 * 
	 * @return a <code>ResultSet</code> object containing the auto-generated key(s)
	 *         generated by the execution of this <code>Statement</code> object
	 */
	@Override
	public ResultSet getGeneratedKeys() throws SQLException {

		synchronized (lock) {
			if (delegate == null || connection.implConnection == null
					|| (connection.implConnection.isolationLevel == 1)) {
				throw exceptions.createException(6009);
			}

			// Keys can only be read after a keys request: the sticky flag or key column names.
			if (!delegate.batchEnabled && (delegate.columnNames == null)) {
				String[] args = new String[1];
				args[0] = "Statement.getGeneratedKeys";

				throw exceptions.createExceptionWithArgsOnly(6093, args);
			}

			ColumnDescriptors cols = delegate.columnDescriptors;
			ImplResultSet resultSet = null;
			BigQueryResultSet result = null;

			if (cols == null) {
				cols = delegate.describeAutoGeneratedKeyColumns();
			}

			if (cols != null) {
				resultSet = delegate.getAutoGeneratedKeyResultSet();
			}

			else {

				// No key columns: return an empty result
				cols = new ColumnDescriptors();
				resultSet = new EmptyResultSet();
			}

			if (resultSet != null)
				result = DriverFactory.creator
				.createCallableResult(this, cols, resultSet);
			if (result == null) {
				throw exceptions.createException(6093);
			}

			return result;
		}
	}

	/**
	 * Works just like <code>executeUpdate(String)</code>, but with additional steps
	 * to save the auto-generated keys.
	 * 
	 * @param sql
	 *          an SQL <code>INSERT</code> statement
	 * @param generatedKeys
	 *          a key specifier for controlling whether or not the auto-generated
	 *          keys should be retrieved
	 * @return the number of rows affected by the operation
	 */
	@Override
	public int executeUpdate(String sql, int generatedKeys) throws SQLException {
		synchronized (lock) {

			if (delegate == null || connection.implConnection == null
					|| (connection.implConnection.isolationLevel == 1)) {
				throw exceptions.createException(6009);
			}

			// Check if keys are not needed.
			if (generatedKeys == Statement.NO_GENERATED_KEYS) {
				// NO_GENERATED_KEYS runs the plain executeUpdate, still inside the lock, which is
				// reentrant.
				return executeUpdate(sql);
			}
			// Check if invalid generatedKeys option
			if (generatedKeys != Statement.RETURN_GENERATED_KEYS) {

				String[] args = new String[1];
				args[0] = "Statement.executeUpdate";

				throw exceptions.createExceptionWithArgsOnly(6069, args);
			}

			if (!connection.getMetaData().supportsGetGeneratedKeys()) {

				String[] args = new String[1];
				args[0] = "Statement.executeUpdate";
				throw exceptions.createExceptionWithArgsOnly(6003, args);

			}

			transitionTo(STATE_OPEN);
			// Set after the open transition, which would otherwise reset it to the creation-time
			// value.
			delegate.batchEnabled = true;

			checkSqlNotEmpty(sql);
			prepareSql(sql);

			return executeUpdateInternal();
		}
	}

	/**
	 * Works like <code>executeUpdate(String)</code>, but with additional steps to
	 * save the auto-generated keys.
	 * 
	 * @param sql
	 *          an SQL <code>INSERT</code> statement
	 * @param indexes
	 *          an array of ordinals indicating which columns to return
	 * @return the number of rows affected by the operation
	 */
	@Override
	public int executeUpdate(String sql, int[] indexes) throws SQLException {
		synchronized (lock) {

			if (delegate == null || connection.implConnection == null
					|| (connection.implConnection.isolationLevel == 1)) {
				throw exceptions.createException(6009);
			}

			if (connection.implConnection.supportsGetGeneratedKeys()) {

				if (indexes == null || indexes.length == 0) {
					String[] args = new String[1];
					args[0] = "Statement.executeUpdate";
					throw exceptions.createExceptionWithArgsOnly(6069, args);
				}

				transitionTo(STATE_OPEN);

				delegate.columnDescriptors = new ColumnDescriptors();
				delegate.columnNames = new String[indexes.length];

				// The key column names and descriptions are filled into the arrays created just
				// above.
				connection.collectGeneratedKeyColumnsByIndex(sql, indexes, delegate.columnNames,
						delegate.columnDescriptors);

				checkSqlNotEmpty(sql);
				prepareSql(sql);

				return executeUpdateInternal();
			}

			// Otherwise a single key column can be fetched through the workaround.
			if (connection.getMetaData().supportsGetGeneratedKeys()
					&& (connection.workarounds & 1) > 0) {

				if (indexes == null) {
					String[] args = new String[1];
					args[0] = "Statement.executeUpdate(String, int[])";
					throw exceptions.createExceptionWithArgsOnly(6069, args);
				}

				// this code requires that there only be one column.
				if (indexes.length != 1) {

					String[] args = new String[1];
					args[0] = "indexes";
					throw exceptions.createExceptionWithArgsOnly(6118, args);
				}

				return executeUpdate(sql, Statement.RETURN_GENERATED_KEYS);
			}

			String[] args = new String[1];
			args[0] = "Statement.executeUpdate(String, int[])";
			throw exceptions.createExceptionWithArgsOnly(6003, args);
		}

	}

	/**
	 * Works just like <code>executeUpdate(String)</code>, but with additional steps
	 * to save the auto-generated keys.
	 * 
	 * @param sql
	 *          an SQL <code>INSERT</code> statement
	 * @param names
	 *          the names of the columns to return
	 * @return the number of rows affected by the operation
	 */
	@Override
	public int executeUpdate(String sql, String[] names) throws SQLException {
		synchronized (lock) {

			if (delegate == null || connection.implConnection == null
					|| (connection.implConnection.isolationLevel == 1)) {
				throw exceptions.createException(6009);
			}

			if (connection.implConnection.supportsGetGeneratedKeys()) {

				if (names == null || names.length == 0) {
					String[] args = new String[1];
					args[0] = "Statement.executeUpdate";
					throw exceptions.createExceptionWithArgsOnly(6069, args);
				}

				transitionTo(STATE_OPEN);

				delegate.columnNames = names;

				if (connection.implConnection.supportsPooling()) {
					delegate.columnDescriptors = new ColumnDescriptors();

					connection.collectGeneratedKeyColumnsByName(sql, names,
							delegate.columnDescriptors);
				} else {
					delegate.columnDescriptors = null;
				}

				checkSqlNotEmpty(sql);
				prepareSql(sql);

				return executeUpdateInternal();
			}

			// Otherwise a single key column can be fetched through the workaround.
			if (connection.getMetaData().supportsGetGeneratedKeys()
					&& (connection.workarounds & 1) > 0) {

				if (names == null) {
					String[] args = new String[1];
					args[0] = "Statement.executeUpdate(String, String[])";
					throw exceptions.createExceptionWithArgsOnly(6069, args);
				}

				// this code requires that there only be one column.
				if (names.length != 1) {
					String[] args = new String[1];
					args[0] = "names";
					throw exceptions.createExceptionWithArgsOnly(6118, args);
				}

				return executeUpdate(sql, Statement.RETURN_GENERATED_KEYS);
			}

			String[] args = new String[1];
			args[0] = "Statement.executeUpdate(String, String[])";
			throw exceptions.createExceptionWithArgsOnly(6003, args);
		}
	}

	/**
	 * Works just like <code>execute(String)</code>, but with additional steps to
	 * save the auto-generated keys.
	 * 
	 * @param sql
	 *          an SQL <code>INSERT</code> statement
	 * @param generatedKeys
	 *          a key specifier for controlling whether or not the auto-generated
	 *          keys should be retrieved
	 * @return a boolean indicating whether the result is a
	 *         <code>ResultSet</code>; if this result is an update count,
	 *         <code>false</code> is returned
	 */
	@Override
	public boolean execute(String sql, int generatedKeys) throws SQLException {

		synchronized (lock) {

			if (delegate == null || connection.implConnection == null
					|| (connection.implConnection.isolationLevel == 1)) {

				throw exceptions.createException(6009);
			}

			// Check if keys are not needed.
			if (generatedKeys == Statement.NO_GENERATED_KEYS) {

				return execute(sql);
			}

			// Check if invalid generatedKeys option

			if (generatedKeys != Statement.RETURN_GENERATED_KEYS) {

				String[] args = new String[1];
				args[0] = "Statement.execute";

				throw exceptions.createExceptionWithArgsOnly(6069, args);
			}

			if (!connection.getMetaData().supportsGetGeneratedKeys()) {

				String[] args = new String[1];
				args[0] = "Statement.execute";
				throw exceptions.createExceptionWithArgsOnly(6003, args);

			}

			transitionTo(STATE_OPEN);
			delegate.batchEnabled = true;

			checkSqlNotEmpty(sql);
			prepareSql(sql);

			return runExecution();
		}
	}

	/**
	 * Works just like <code>execute(String)</code>, but with additional steps to
	 * save the auto-generated keys.
	 * 
	 * @param sql
	 *          an SQL <code>INSERT</code> statement
	 * @param indexes
	 *          an array of integers indicating which columns to save
	 * @return a boolean indicating whether the result is a
	 *         <code>ResultSet</code>; if this result is an update count,
	 *         <code>false</code> is returned
	 */
	@Override
	public boolean execute(String sql, int[] indexes) throws SQLException {
		synchronized (lock) {

			if (delegate == null || connection.implConnection == null
					|| (connection.implConnection.isolationLevel == 1)) {

				throw exceptions.createException(6009);
			}

			if (connection.implConnection.supportsGetGeneratedKeys()) {

				if (indexes == null || indexes.length == 0) {
					String[] args = new String[1];
					args[0] = "Statement.executeUpdate";
					throw exceptions.createExceptionWithArgsOnly(6069, args);
				}

				transitionTo(STATE_OPEN);

				delegate.columnDescriptors = new ColumnDescriptors();
				delegate.columnNames = new String[indexes.length];

				connection.collectGeneratedKeyColumnsByIndex(sql, indexes, delegate.columnNames,
						delegate.columnDescriptors);

				checkSqlNotEmpty(sql);
				prepareSql(sql);

				return runExecution();
			}

			// Otherwise a single key column can be fetched through the workaround.
			if (connection.getMetaData().supportsGetGeneratedKeys()
					&& (connection.workarounds & 1) > 0) {

				if (indexes == null) {
					String[] args = new String[1];
					args[0] = "Statement.execute(String, int[])";
					throw exceptions.createExceptionWithArgsOnly(6069, args);
				}

				// This code requires that there be only one column.
				if (indexes.length != 1) {

					String[] args = new String[1];
					args[0] = "indexes";

					throw exceptions.createExceptionWithArgsOnly(6118, args);
				}

				return execute(sql, Statement.RETURN_GENERATED_KEYS);
			}

			String[] args = new String[1];
			args[0] = "Statement.execute(String, int[])";
			throw exceptions.createExceptionWithArgsOnly(6003, args);
		}
	}

	/**
	 * Works just like <code>execute(String)</code>, but with additional steps to
	 * save the auto-generated keys.
	 * 
	 * @param sql
	 *          an SQL <code>INSERT</code> statement
	 * @param names
	 *          an array of column names indicating which columns to save
	 * @return a boolean indicating whether the result is a
	 *         <code>ResultSet</code>; if this result is an update count,
	 *         <code>false</code> is returned
	 */
	@Override
	public boolean execute(String sql, String[] names) throws SQLException {
		synchronized (lock) {

			if (delegate == null || connection.implConnection == null
					|| (connection.implConnection.isolationLevel == 1)) {

				throw exceptions.createException(6009);
			}

			if (connection.implConnection.supportsGetGeneratedKeys()) {

				if (names == null || names.length == 0) {
					String[] args = new String[1];
					args[0] = "Statement.executeUpdate";
					throw exceptions.createExceptionWithArgsOnly(6069, args);
				}

				transitionTo(STATE_OPEN);

				delegate.columnNames = names;

				if (connection.implConnection.supportsPooling()) {
					delegate.columnDescriptors = new ColumnDescriptors();

					connection.collectGeneratedKeyColumnsByName(sql, names,
							delegate.columnDescriptors);
				} else {

					delegate.columnDescriptors = null;
				}

				checkSqlNotEmpty(sql);
				prepareSql(sql);

				return runExecution();
			}

			// Otherwise a single key column can be fetched through the workaround.
			if (connection.getMetaData().supportsGetGeneratedKeys()
					&& (connection.workarounds & 1) > 0) {

				if (names == null) {

					String[] args = new String[1];
					args[0] = "Statement.execute(String, String[])";
					throw exceptions.createExceptionWithArgsOnly(6069, args);
				}

				// This code requires that there be only one column.
				if (names.length != 1) {

					String[] args = new String[1];
					args[0] = "names";

					throw exceptions.createExceptionWithArgsOnly(6118, args);
				}

				return execute(sql, Statement.RETURN_GENERATED_KEYS);
			}

			String[] args = new String[1];
			args[0] = "Statement.execute(String, String[])";
			throw exceptions.createExceptionWithArgsOnly(6003, args);
		}
	}

	/**
	 * Retrieves the result set holdability for this statement.
	 * 
	 * @return the holdability reported by the delegate
	 */
	@Override
	public int getResultSetHoldability() throws SQLException {

		return delegate.getResultSetHoldability();
	}

	/**
	 * Releases the current open result set and prepares the query again, leaving
	 * the statement prepared for re-execution on failover.
	 */
	void removeOpenResultsForReplay() throws SQLException {

		// Failover state 3 means an open result must be rebuilt; with none open it drops to 2 and
		// no reposition is done.
		if (failoverState == 3) {

			if (!openResults.empty())
			{
				ImplResultSet cachedRS = null;
				BigQueryResultSet bigqueryResultSet = null;

				bigqueryResultSet = (BigQueryResultSet) openResults.peek();
				cachedRS = bigqueryResultSet.cursor;

				// Retrieve the current position to be used during replay of
				// the result set
				if (bigqueryResultSet.getType() == ResultSet.TYPE_FORWARD_ONLY) {
					// Forward-only results save the row index so repositioning can read forward to
					// it.
					delegate.executionCount = cachedRS.getCurrentRowIndex();
					failoverRowIndex = bigqueryResultSet.lastColumnIndex;
				}

				// Keep the row checksums to validate the rows during replay
				if (cachedRS instanceof RowChecksumResultSet) {
					cursorAnchors = ((RowChecksumResultSet) cachedRS).rowChecksums;
				}

				cachedRS.close();
				bigqueryResultSet.cursor = null;

				// Failover mode 1 or manual commit drops the result set; otherwise it is kept for
				// reopening.
				if (connection.failoverMode == 1
						|| !connection.autoCommit) {
					removeResultSet(bigqueryResultSet);
				}


			} else {
				// The statement no longer needs to be positioned
				failoverState = 2;
			}

		}

		currentResultType = 0;
		rowsAffectedCount = ROWS_NOT_COUNTED;
		rowIdState = ROWID_UNKNOWN;
		scrollState = SCROLL_NONE;

		if (resultKind == 0) {

			resultColumns = null;
		}

		// prepareSql expects an open statement; after it the statement is marked prepared for the
		// replayed execution.
		state = STATE_OPEN;
		if (delegate.currentQuery != null) {
			String querySQL = delegate.currentQuery.getSql();
			prepareSql(querySQL);
		}
		state = STATE_PREPARED;

	}

	/**
	 * Executes the delegated statement again after a failover and reopens its
	 * result set.
	 */
	void replayFailoverExecution() throws SQLException {

		if (failoverState != 3) {
			return;
		}

		clearPendingBatch();
		executeOnDelegate();
		switch (currentResultType) {

		case 1:
			throw exceptions.createException(6012);
		case 2:
			if (openResults.empty()) {
				openResultSet();
			} else {
				reopenResultSet();
			}
			break;
		default:
			break;

		}

	}


	/**
	 * Moves to the current position in the result set.
	 */
	void repositionResultSet() throws SQLException {
		BigQueryResultSet bigQueryRS = null ;
		ImplResultSet cachedRS = null;
		Iterator anchorList = null;

		if (failoverState != 3) {

			return;
		}

		if (!openResults.empty()) {
			bigQueryRS = (BigQueryResultSet) openResults.peek();
		}

		// With no open result bigQueryRS stays null here.
		cachedRS = bigQueryRS.cursor;
		int curResultType = bigQueryRS.getType();

		// If row checksums were kept, validate the rows against them
		if (cursorAnchors != null) {
			anchorList = cursorAnchors.iterator();
		}

		if (curResultType == ResultSet.TYPE_FORWARD_ONLY) {

		// Granularity 3 or no saved checksums repositions by row index only; otherwise each row's
		// checksum is checked and a mismatch closes the result.
		if (connection.failoverGranularity == 3 || anchorList == null) {

				// Scroll until the row position is the current row
				while (delegate.executionCount > cachedRS.getCurrentRowIndex()) {

					bigQueryRS.next();
				}

		} else {
 
				// Scroll over the checksummed rows and validate each one
				while (anchorList.hasNext()) {
					bigQueryRS.next();

					if (cachedRS instanceof RowChecksumResultSet) {
						long checksum = ((Long) anchorList.next());
						if (checksum != ((RowChecksumResultSet) cachedRS).checksumValue) {

							bigQueryRS.close();
							throw exceptions.createException(6146);

						}
					}

				}

			}

		} else {

			// A scrollable cursor is assumed
			int position = 0;
			// Scrollable results replay each recorded absolute position in order.
			for (Iterator it = delegate.rowPositions.iterator(); it.hasNext();) {
				position = ((Integer) it.next()).intValue();
				bigQueryRS.absolute(position);

				if (connection.failoverGranularity != 3 && anchorList != null) {

					// Compare the retrieved row checksum with the previously saved row
					// checksum for current row
					if (cachedRS instanceof RowChecksumResultSet) {
						if (((Long) anchorList.next()).longValue() != ((RowChecksumResultSet) cachedRS).checksumValue) {
							bigQueryRS.close();
							throw exceptions.createException(6146);
						}

					}

				}

			}

		}


	}

	/**
	 * Replays the logged settings made on this statement. This method is called
	 * during failover to resend the settings to another server.
	 */
	void replayPendingSettings() throws SQLException {

		// Prevent the replayed settings from being logged again
		replaying = true;

		// Settings are replayed in first-set order and through the public setters, so each is
		// validated again.
		Set entries = replayLog.entrySet();

		try {
			for (Iterator it = entries.iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				String currentKey = (String) entry.getKey();

				if (currentKey.equals("setCursorName")) {
					setCursorName((String) entry.getValue());
				} else if (currentKey.equals("setFetchDirection")) {
					setFetchDirection(((Integer) entry.getValue()).intValue());
				} else if (currentKey.equals("setFetchSize")) {
					setFetchSize(((Integer) entry.getValue()).intValue());
				} else if (currentKey.equals("setMaxFieldSize")) {
					setMaxFieldSize(((Integer) entry.getValue()).intValue());
				} else if (currentKey.equals("setMaxRows")) {
					setMaxRows(((Integer) entry.getValue()).intValue());
				} else if (currentKey.equals("setQueryTimeout")) {
					setQueryTimeout(((Integer) entry.getValue()).intValue());
				} else if (currentKey.equals("setPoolable")) {
					setPoolable(((Boolean) entry.getValue()).booleanValue());
				}

			}
		} catch (SQLException sqle) {

			throw sqle;
		} finally {

			// Reset the replay flag
			replaying = false;
		}
	}

	/**
	 * Throws the pending exception once, if there is one.
	 */
	void throwPendingException() throws SQLException {
		// A pending exception is thrown only once until it is cleared.
		if (pendingException != null && !pendingExceptionThrown) {
			pendingExceptionThrown = true;
			throw pendingException;

		}
	}

	/**
	 * Clear the pending exception.
	 */
	void clearPendingException() throws SQLException {
		pendingException = null;
	}

	@Override
	public boolean isClosed() throws SQLException {

		if (state == STATE_CLOSED || delegate == null
				|| connection.implConnection == null
				|| (connection.implConnection.isolationLevel == 1)) {
			return true;
		}

		return false;
	}

	@Override
	public void setPoolable(boolean poolable) throws SQLException {

		if (delegate == null || connection.implConnection == null
				|| (connection.implConnection.isolationLevel == 1)) {

			throw exceptions.createException(6009);
		}

		// The setting is ignored
		return;
	}

	@Override
	public boolean isPoolable() throws SQLException {

		if (delegate == null || connection.implConnection == null
				|| (connection.implConnection.isolationLevel == 1)) {

			throw exceptions.createException(6009);
		}

		return false;

	}

	public void enableReplayMode() {
		this.replayMode = true;
	}

	public void disableReplayMode() {
		this.replayMode = false;
	}

	private void setupEmptyResult() throws SQLException {
		// Fake the open of the statement
		connection.isValid(1);
		currentResultType = 2;
		// The empty result has one unnamed, read-only integer column.
		ColumnInfo col = new ColumnInfo(Types.INTEGER);
		col.label = "";
		col.name = "";
		col.nullable = 1;
		col.caseSensitive = false;
		col.signed = false;
		col.searchable = false;
		col.isReadOnly = true;
		col.searchability = 1;
		resultColumns = new ColumnDescriptors();
		resultColumns.add(col);
		usingEmptyResult = true;
		state = STATE_RESULTS;

	}

	public String getCacheKey() {

		if (null == cacheKey) {
			// Keys come from toString, so two statements share a key only if their toString values
			// match.
			cacheKey = "CS" + this.toString();
		}
		// The prefixes keep a statement's creation and execution entries apart in the shared
		// replay log.
		return cacheKey;
	}

	public String getExecCacheKey() {
		if (null == execCacheKey) {
			execCacheKey = "EX" + this.toString();
		}
		return execCacheKey;
	}

	@Override
	public boolean isWrapperFor(java.lang.Class<?> iface) {
		return WrapperSupport.canCast(iface, this);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T unwrap(java.lang.Class<T> iface) throws SQLException {
		Object val = WrapperSupport.castOrNull(iface, this);

		if (val == null) {
			throw new SQLException("Cannot unwrap object to class " +
					iface.getCanonicalName(),
					"HY000");
		}
		return (T) val;
	}

	// JDBC 4.1: closing a statement with its last result set is not offered.
	@Override
	public void closeOnCompletion() throws SQLException {
		throw connection.exceptions.createExceptionWithArgsOnly(6003, new String[] { "Statement.closeOnCompletion" });
	}

	@Override
	public boolean isCloseOnCompletion() throws SQLException {
		return false;
	}
}
