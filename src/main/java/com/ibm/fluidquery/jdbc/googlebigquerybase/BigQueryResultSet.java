package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.googlebigqueryutil.GrowableArray;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;

/**
 * This class implements the ResultSet interface. A ResultSet represents the results of a query.
 * Most of the processing of the ResultSet object is delegated to a lower-level class, the
 * database cursor.
 */
public class BigQueryResultSet implements ResultSet {
	private static String footprint = "$Revision$";

	WarningCollector warnings;

	protected BaseExceptions exceptions;
	BaseStatement statement;
	BaseConnection connection;

	boolean statementHidden = false;

	private int scrollType;
	private int concurrency;

	protected boolean lastWasNull;

	/** The columns of this result set */
	ColumnDescriptors columns;

	/** The number of columns ... used often */
	protected int columnCount;

	private int fetchSize;

	private int fetchDirection = ResultSet.FETCH_UNKNOWN;

	/**
	 * The low-level database cursor that handles all interesting operations for this class.
	 */
	ImplResultSet cursor;

	/** Whether or not we are on the insert row */
	private boolean onInsertRow;

	/**
	 * The last column accessed using a getXXX method. -1 means no column has been read yet.
	 */
	int lastColumnIndex = -1;

	/** Streams handed out by the getters; closed when the cursor moves */
	protected com.ibm.fluidquery.googlebigqueryutil.GrowableArray openStreams;

	/** The current maximum field size. */
	protected int maxFieldSize = Integer.MAX_VALUE;

	/** Lock object; this is the connection */
	protected Object lock;

	/**
	 * True for forward-only, read-only result sets. For these, the row check of the getters is
	 * only made once next() has moved past the last row.
	 */
	private boolean scrollEmulated = false;

	/** Indicates whether or not columns are restricted to sequential access */
	protected boolean sequentialAccess;

	/**
	 * This is the flag to make sure we do the sequential access check at the first access.
	 */
	protected boolean firstAccessCheck = true;

	/**
	 * This flag is checked on each access to determine whether or not the current row must be
	 * checked for availability.
	 */
	protected boolean checkRowState = true;

	/** This flag is true if and only if we pulled the first row at the front but not reported it */
	private boolean beforeFirstPending;

	// ////////////////////////////////////////////////////////
	// //////////////// Setup Operations //////////////////////
	// ////////////////////////////////////////////////////////

	/** Constructor required by pseudo class factory */
	public BigQueryResultSet() {
	}

	/** General Constructor */
	public BigQueryResultSet(BaseStatement stmt, ColumnDescriptors _columns,
			ImplResultSet resultSet) throws SQLException {
		initFromStatement(stmt, _columns, resultSet);
	}

	public BigQueryResultSet(BaseConnection connection, ColumnDescriptors _columns,
			ImplResultSet resultSet) throws SQLException {
		initFromConnection(connection, _columns, resultSet);
	}

	/** Initializer */
	void initFromStatement(BaseStatement stmt, ColumnDescriptors _columns, ImplResultSet resultSet)
			throws SQLException {
		exceptions = stmt.exceptions;

		statement = stmt;
		columns = _columns;
		columnCount = columns.getCount(1);

		// The cursor's row buffer is shared as the warning collector. When the cursor has none
		// yet, a new collector is created and given to the cursor, so both sides report into the
		// same list.
		if (resultSet.rowBuffer == null) {
			warnings = new WarningCollector(exceptions.getMessages());
			resultSet.setRowSetBuffer(warnings);
		} else {
			warnings = resultSet.rowBuffer;
		}
		cursor = resultSet;

		// A non-positive maxRows means there is no limit, so the cursor keeps its default.
		if (stmt.maxRows > 0) {
			resultSet.setMaxRows(stmt.maxRows);
		}

		// Get the fetch size from the statement.
		// Ask the cursor for the scroll type and the concurrency.
		fetchSize = stmt.getFetchSize();
		scrollType = resultSet.getScrollType();
		concurrency = resultSet.getConcurrency();

		// This combination enables the lighter per-getter row check. See next() and checkRowState.
		if (scrollType == ResultSet.TYPE_FORWARD_ONLY && concurrency == ResultSet.CONCUR_READ_ONLY) {
			scrollEmulated = true;
		}

		// Set the fetch direction from the statement.
		fetchDirection = stmt.getFetchDirection();

		// Cache the connection from the statement.
		connection = stmt.connection;

		resultSet.beginUpdate();

		// Every public method synchronizes on the connection. Result sets and statements of one
		// connection therefore never run at the same time.
		lock = connection;
		beforeFirstPending = false;
	}

	/** Initialize from connection */
	void initFromConnection(BaseConnection connection, ColumnDescriptors _columns,
			ImplResultSet resultSet) throws SQLException {
		exceptions = connection.exceptions;

		statement = null;
		columns = _columns;
		columnCount = columns.getCount(1);

		if (resultSet.rowBuffer == null) {
			warnings = new WarningCollector(exceptions.getMessages());
			resultSet.setRowSetBuffer(warnings);
		} else {
			warnings = resultSet.rowBuffer;
		}
		cursor = resultSet;

		// A result set made directly from a connection has no statement. The fetch settings fall
		// back to their defaults, and no failover replay is possible.
		fetchSize = 0;

		// Ask the cursor for the scroll type and the concurrency.
		scrollType = resultSet.getScrollType();
		concurrency = resultSet.getConcurrency();

		if (scrollType == ResultSet.TYPE_FORWARD_ONLY && concurrency == ResultSet.CONCUR_READ_ONLY) {
			scrollEmulated = true;
		}

		fetchDirection = ResultSet.FETCH_UNKNOWN;

		this.connection = connection;

		resultSet.beginUpdate();

		lock = this.connection;
		beforeFirstPending = false;
	}

	// ////////////////////////////////////////////////////////
	// ///////////////// Access Checking //////////////////////
	// ////////////////////////////////////////////////////////

	/** Query whether the result set is still open or not */
	public boolean isClosed() throws SQLException {
		synchronized (lock) {
			// Status 1 on the connection means it is closed. This result set then counts as closed
			// as well.
			return ((cursor == null) || (this.connection.implConnection == null)
					|| (this.connection.implConnection.isolationLevel == 1));
		}
	}

	/** Check that a given operation is supported */
	void throwUnsupportedScroll(String methodName) throws SQLException {
		if (scrollType == ResultSet.TYPE_FORWARD_ONLY) {
			String[] args = { methodName };
			throw connection.exceptions.createExceptionWithArgsOnly(6003, args);
		}
	}

	/** Check that we are meant to update the column */
	void checkUpdatableColumn(int columnIndex) throws SQLException {
		if (concurrency != ResultSet.CONCUR_UPDATABLE) {
			throw connection.exceptions.createException(6054);
		}
		// -1 checks only the concurrency of the result set, without looking at a column. The
		// row-level update methods pass it.
		if (columnIndex != -1) {
			if (!columns.getColumn(columnIndex).isWritable()) {
				// This is a non-updatable column
				throw connection.exceptions.createException(6055);
			}
		}
	}

	// ////////////////////////////////////////////////////////
	// ///////////// Closing and Cleanup //////////////////////
	// ////////////////////////////////////////////////////////

	/** Close the result set */
	public void close() throws SQLException {
		synchronized (lock) {
			if (openStreams != null) {
				closeStreams(false);
			}
			if ((cursor != null) && (connection.implConnection != null)
					&& connection.implConnection.isolationLevel != 1) {
				try {
					cursor.close();
				} catch (SQLException e) {
					// If closing fails but failover succeeds, the statement log is replayed and
					// the close counts as done: the cursor is still dropped below.
					if ((statement != null) && connection.attemptFailover(e)) {
						connection.replayFailoverLog(statement);
					} else {
						throw e;
					}
				}
				// The cursor is dropped only when the connection is still usable. Otherwise the
				// cursor field stays set, and isClosed() reports true through the connection state
				// instead.
				cursor = null;
			}
			if (statement != null) {
				statement.removeResultSet(this);
				if ((statement.delegate != null) && (statement.delegate.rowPositions != null)) {
					statement.delegate.rowPositions.clear();
				}
			}
		}
	}

	/**
	 * Close the streams handed out by the getters. When restoring, the streams are only closed if
	 * the cursor uses sequential column access.
	 */
	protected void closeStreams(boolean restoring) {
		if (openStreams == null) {
			return;
		}

		// The column-access mode is read from the cursor only once per result set. Every getter
		// shares this lazy check through firstAccessCheck.
		if (firstAccessCheck) {
			firstAccessCheck = false;
			sequentialAccess = (cursor.getColumnAccess() == 1);
		}

		// If restoring to a previous position and sequential access is not
		// in use, no need to close any streams:

		if (restoring && !sequentialAccess) {
			return;
		}
		int size = openStreams.size();
		for (int i = 0; i < size; i++) {
			// Each element is either an input stream or a reader.
			Object element = openStreams.elementAt(i);
			try {
				if (element instanceof java.io.InputStream) {
					((java.io.InputStream) element).close();
				} else {
					((java.io.Reader) element).close();
				}
			} catch (IOException e) {
				// Not much we can do ...
			}
		}
		// Dropping the list ensures that no stream is closed twice. Getters that hand out later
		// streams create a new list.
		openStreams = null; // To clear all streams
	}

	// ////////////////////////////////////////////////////////
	// //////////// Position/Row Management ///////////////////
	// ////////////////////////////////////////////////////////

	/** Check that the result set is open and reset the per-row state */
	private void checkNotClosed() throws SQLException {
		if ((cursor == null) || (this.connection.implConnection == null)
				|| (this.connection.implConnection.isolationLevel == 1)) {
			throw exceptions.createException(6009);
		}
		warnings.clear();

		if (openStreams != null) {
			this.closeStreams(false);
		}
		// Setting this to 0 rather than -1 still lets column 1 be read first under sequential
		// access, because the reread check is ixOfColumn <= lastColumnIndex.
		lastColumnIndex = 0;
	}

	/**
	 * On an updatable result set, reset the cursor's pending row changes and leave the insert row
	 * before the cursor moves.
	 */
	public void restoreRowPosition() throws SQLException {
		// This runs before every cursor move. It discards uncommitted column updates and leaves
		// the insert row, so the move starts from a clean current row.
		if (concurrency == ResultSet.CONCUR_UPDATABLE) {
			cursor.cancelRowUpdates();
			if (onInsertRow)
				moveToCurrentRow();
		}
	}

	/**
	 * Returns whether the last value read was null or not. Since a value may be interpreted to
	 * be 0 in the case of numeric types, you need to check this method after retrieving the value.
	 */
	public boolean wasNull() throws SQLException {
		synchronized (lock) {
			if ((cursor == null) || (this.connection.implConnection == null)
					|| (this.connection.implConnection.isolationLevel == 1)) {
				throw exceptions.createException(6009);
			}
			return lastWasNull;
		}
	}

	/** Assert that we are on an available row; else throw exception */
	void checkRowAvailable() throws SQLException {
		if (!onInsertRow) {
			// A pending first row does not count as current yet, so getters on it fail until
			// next() reports it.
			if (cursor.hasCurrentRow() && !beforeFirstPending) {
				if (cursor.isOnInsertRow()) {
					throw exceptions.createExceptionWithText(6089, "24000");
				}
			} else {
				throw exceptions.createExceptionWithText(6004, "24000");
			}
		}
	}

	/** Check to see if the cursor is writable at the current position */
	void checkWritable() throws SQLException {
		if (!onInsertRow) {
			if (cursor.hasCurrentRow()) {
				if (cursor.isOnInsertRow()) {
					throw exceptions.createExceptionWithText(6089, "24000");
				}
			} else {
				throw exceptions.createExceptionWithText(6004, "24000");
			}
		}
	}

	/** Throw if we are on the insert row. */
	void checkNotInsertRow() throws SQLException {
		if (onInsertRow) {
			throw exceptions.createException(6058);
		}
	}

	// ////////////////////////////////////////////////////////
	// ///////////////// Miscellaneous Helpers /////////////////
	// ////////////////////////////////////////////////////////

	/**
	 * Resolve a column label to its index; throw if the column is not found.
	 */
	int columnIndex(String columnLabel) throws SQLException {
		int ixOfColumn = columns.findColumn(columnLabel);
		// findColumn returns 0 when no column matches the label. Real indexes start at 1.
		if (ixOfColumn == 0) {
			String[] args = { columnLabel };
			throw exceptions.createExceptionWithArgs(6005, args, "42S22");
		}

		return ixOfColumn;
	}

	// ////////////////////////////////////////////////////////
	// ////////////////// Exception Helpers //////////////////
	// ////////////////////////////////////////////////////////

	/** Report a detailed error message for column out of range */
	protected void throwColumnOutOfRange(int col) throws SQLException {
		Integer integer = new Integer(col);

		String[] args = new String[] { integer.toString() };
		throw exceptions.createExceptionWithArgs(6006, args, "42S22");
	}

	/** Report a detailed error message for an attempt to reread a sequential access column */
	protected void throwColumnReread(int col) throws SQLException {
		Integer integer = new Integer(col);

		String[] args = new String[] { integer.toString() };
		throw exceptions.createExceptionWithArgs(6007, args, "HY010");
	}

	// ////////////////////////////////////////////////////////
	// ////////////// Traditional Getter Methods //////////////
	// ////////////////////////////////////////////////////////

	/**
	 * Get the value of the indexed column as a String. Returns null if the column has a null value.
	 */
	public String getString(int ixOfColumn) throws SQLException {
		synchronized (lock) {
			if ((cursor == null) || (this.connection.implConnection == null)
					|| (this.connection.implConnection.isolationLevel == 1)) {
				throw exceptions.createException(6009);
			}

			// Column indexes are 1-based, and valid values run from 1 through columnCount.
			if ((ixOfColumn <= 0) || (ixOfColumn > columnCount)) {
				throwColumnOutOfRange(ixOfColumn);
			}

			// Check to see if the rows are sequential access or not.
			if (firstAccessCheck) {
				firstAccessCheck = false;
				sequentialAccess = (cursor.getColumnAccess() == 1);
			}
			// Under sequential access, columns must be read in strictly increasing order within a
			// row. For example, after reading column 3, reading column 3 or column 2 throws 6007,
			// while reading column 4 is allowed.
			if ((ixOfColumn <= lastColumnIndex) && sequentialAccess) {
				throwColumnReread(ixOfColumn);
			}
			// This is recorded before the row check, so a getter that fails on the row check still
			// counts as having read this column.
			lastColumnIndex = ixOfColumn;

			// Check that we're on an actual row.
			if (checkRowState) {
				checkRowAvailable();
			}
			// Close streams left open by earlier getters.
			if (openStreams != null) {
				closeStreams(true);
			}
			BaseData datacb = cursor.getData(ixOfColumn, 10);
			// Check for the actual null at the column level.
			lastWasNull = datacb.isNull();

			return datacb.getString(maxFieldSize, exceptions);
		}
	}

	/**
	 * Get the value of the named column as a string.
	 */
	public String getString(String columnName) throws SQLException {
		return getString(columnIndex(columnName));
	}

	/**
	 * Get the value of the indexed column as a boolean.
	 */
	public boolean getBoolean(int ixOfColumn) throws SQLException {
		synchronized (lock) {
			if ((cursor == null) || (this.connection.implConnection == null)
					|| (this.connection.implConnection.isolationLevel == 1)) {
				throw exceptions.createException(6009);
			}

			if ((ixOfColumn <= 0) || (ixOfColumn > columnCount)) {
				throwColumnOutOfRange(ixOfColumn);
			}

			// Check to see if the rows are sequential access or not.
			if (firstAccessCheck) {
				firstAccessCheck = false;
				sequentialAccess = (cursor.getColumnAccess() == 1);
			}
			if ((ixOfColumn <= lastColumnIndex) && sequentialAccess) {
				throwColumnReread(ixOfColumn);
			}
			lastColumnIndex = ixOfColumn;

			// Check that we're on an actual row.
			if (checkRowState) {
				checkRowAvailable();
			}
			// Close streams left open by earlier getters.
			if (openStreams != null) {
				closeStreams(true);
			}
			BaseData datacb = cursor.getData(ixOfColumn, 9);
			// Check for the actual null at the column level.
			lastWasNull = datacb.isNull();

			return datacb.getBoolean(exceptions);
		}
	}

	/**
	 * Get the value of the named column as a boolean.
	 */
	public boolean getBoolean(String columnLabel) throws SQLException {
		return getBoolean(columnIndex(columnLabel));
	}

	/**
	 * Get the value of the indexed column as a byte.
	 */
	public byte getByte(int ixOfColumn) throws SQLException {
		synchronized (lock) {
			if ((cursor == null) || (this.connection.implConnection == null)
					|| (this.connection.implConnection.isolationLevel == 1)) {
				throw exceptions.createException(6009);
			}

			if ((ixOfColumn <= 0) || (ixOfColumn > columnCount)) {
				throwColumnOutOfRange(ixOfColumn);
			}

			// Check to see if the rows are sequential access or not.
			if (firstAccessCheck) {
				firstAccessCheck = false;
				sequentialAccess = (cursor.getColumnAccess() == 1);
			}
			if ((ixOfColumn <= lastColumnIndex) && sequentialAccess) {
				throwColumnReread(ixOfColumn);
			}
			lastColumnIndex = ixOfColumn;

			// Check that we're on an actual row.
			if (checkRowState) {
				checkRowAvailable();
			}
			// Close streams left open by earlier getters.
			if (openStreams != null) {
				closeStreams(true);
			}
			BaseData datacb = cursor.getData(ixOfColumn, 1);
			// Check for the actual null at the column level.
			lastWasNull = datacb.isNull();

			return datacb.getByte(exceptions);
		}
	}

	/**
	 * Get the value of the named column as a byte.
	 */
	public byte getByte(String columnLabel) throws SQLException {
		return getByte(columnIndex(columnLabel));
	}

	/**
	 * Get the value of the indexed column as a short.
	 */
	public short getShort(int ixOfColumn) throws SQLException {
		synchronized (lock) {
			if ((cursor == null) || (this.connection.implConnection == null)
					|| (this.connection.implConnection.isolationLevel == 1)) {
				throw exceptions.createException(6009);
			}

			if ((ixOfColumn <= 0) || (ixOfColumn > columnCount)) {
				throwColumnOutOfRange(ixOfColumn);
			}

			// Check to see if the rows are sequential access or not.
			if (firstAccessCheck) {
				firstAccessCheck = false;
				sequentialAccess = (cursor.getColumnAccess() == 1);
			}
			if ((ixOfColumn <= lastColumnIndex) && sequentialAccess) {
				throwColumnReread(ixOfColumn);
			}
			lastColumnIndex = ixOfColumn;

			// Check that we're on an actual row.
			if (checkRowState) {
				checkRowAvailable();
			}
			// Close streams left open by earlier getters.
			if (openStreams != null) {
				closeStreams(true);
			}
			BaseData datacb = cursor.getData(ixOfColumn, 3);
			// Check for the actual null at the column level.
			lastWasNull = datacb.isNull();

			return datacb.getShort(exceptions);
		}
	}

	/**
	 * Get the value of the named column as a short.
	 */
	public short getShort(String columnLabel) throws SQLException {
		return getShort(columnIndex(columnLabel));
	}

	/**
	 * Get the value of the indexed column as an int.
	 */
	public int getInt(int ixOfColumn) throws SQLException {
		synchronized (lock) {
			if ((cursor == null) || (this.connection.implConnection == null)
					|| (this.connection.implConnection.isolationLevel == 1)) {
				throw exceptions.createException(6009);
			}

			if ((ixOfColumn <= 0) || (ixOfColumn > columnCount)) {
				throwColumnOutOfRange(ixOfColumn);
			}

			// Check to see if the rows are sequential access or not.
			if (firstAccessCheck) {
				firstAccessCheck = false;
				sequentialAccess = (cursor.getColumnAccess() == 1);
			}
			if ((ixOfColumn <= lastColumnIndex) && sequentialAccess) {
				throwColumnReread(ixOfColumn);
			}
			lastColumnIndex = ixOfColumn;

			// Check that we're on an actual row.
			if (checkRowState) {
				checkRowAvailable();
			}
			// Close streams left open by earlier getters.
			if (openStreams != null) {
				closeStreams(true);
			}
			BaseData datacb = cursor.getData(ixOfColumn, 4);
			// Check for the actual null at the column level.
			lastWasNull = datacb.isNull();

			return datacb.getInt(exceptions);
		}
	}

	/**
	 * Get the value of the named column as an int.
	 */
	public int getInt(String columnLabel) throws SQLException {
		return getInt(columnIndex(columnLabel));
	}

	/**
	 * Get the value of the indexed column as a long.
	 */
	public long getLong(int ixOfColumn) throws SQLException {
		synchronized (lock) {
			if ((cursor == null) || (this.connection.implConnection == null)
					|| (this.connection.implConnection.isolationLevel == 1)) {
				throw exceptions.createException(6009);
			}

			if ((ixOfColumn <= 0) || (ixOfColumn > columnCount)) {
				throwColumnOutOfRange(ixOfColumn);
			}

			// Check to see if the rows are sequential access or not.
			if (firstAccessCheck) {
				firstAccessCheck = false;
				sequentialAccess = (cursor.getColumnAccess() == 1);
			}
			if ((ixOfColumn <= lastColumnIndex) && sequentialAccess) {
				throwColumnReread(ixOfColumn);
			}
			lastColumnIndex = ixOfColumn;

			// Check that we're on an actual row.
			if (checkRowState) {
				checkRowAvailable();
			}
			// Close streams left open by earlier getters.
			if (openStreams != null) {
				closeStreams(true);
			}
			BaseData datacb = cursor.getData(ixOfColumn, 5);
			// Check for the actual null at the column level.
			lastWasNull = datacb.isNull();

			return datacb.getLong(exceptions);
		}
	}

	/**
	 * Get the value of the named column as a long.
	 */
	public long getLong(String columnLabel) throws SQLException {
		return getLong(columnIndex(columnLabel));
	}

	/**
	 * Get the value of the indexed column as a float.
	 */
	public float getFloat(int ixOfColumn) throws SQLException {
		synchronized (lock) {
			if ((cursor == null) || (this.connection.implConnection == null)
					|| (this.connection.implConnection.isolationLevel == 1)) {
				throw exceptions.createException(6009);
			}

			if ((ixOfColumn <= 0) || (ixOfColumn > columnCount)) {
				throwColumnOutOfRange(ixOfColumn);
			}

			// Check to see if the rows are sequential access or not.
			if (firstAccessCheck) {
				firstAccessCheck = false;
				sequentialAccess = (cursor.getColumnAccess() == 1);
			}
			if ((ixOfColumn <= lastColumnIndex) && sequentialAccess) {
				throwColumnReread(ixOfColumn);
			}
			lastColumnIndex = ixOfColumn;

			// Check that we're on an actual row.
			if (checkRowState) {
				checkRowAvailable();
			}
			// Close streams left open by earlier getters.
			if (openStreams != null) {
				closeStreams(true);
			}
			BaseData datacb = cursor.getData(ixOfColumn, 6);
			// Check for the actual null at the column level.
			lastWasNull = datacb.isNull();

			return datacb.getFloat(exceptions);
		}
	}

	/**
	 * Get the value of the named column as a float.
	 */
	public float getFloat(String columnLabel) throws SQLException {
		return getFloat(columnIndex(columnLabel));
	}

	/**
	 * Get the value of the indexed column as a double.
	 */
	public double getDouble(int ixOfColumn) throws SQLException {
		synchronized (lock) {
			if ((cursor == null) || (this.connection.implConnection == null)
					|| (this.connection.implConnection.isolationLevel == 1)) {
				throw exceptions.createException(6009);
			}

			if ((ixOfColumn <= 0) || (ixOfColumn > columnCount)) {
				throwColumnOutOfRange(ixOfColumn);
			}

			// Check to see if the rows are sequential access or not.
			if (firstAccessCheck) {
				firstAccessCheck = false;
				sequentialAccess = (cursor.getColumnAccess() == 1);
			}
			if ((ixOfColumn <= lastColumnIndex) && sequentialAccess) {
				throwColumnReread(ixOfColumn);
			}
			lastColumnIndex = ixOfColumn;

			// Check that we're on an actual row.
			if (checkRowState) {
				checkRowAvailable();
			}
			// Close streams left open by earlier getters.
			if (openStreams != null) {
				closeStreams(true);
			}
			BaseData datacb = cursor.getData(ixOfColumn, 7);
			// Check for the actual null at the column level.
			lastWasNull = datacb.isNull();

			return datacb.getDouble(exceptions);
		}
	}

	/**
	 * Get the value of the named column as a double.
	 */
	public double getDouble(String columnLabel) throws SQLException {
		return getDouble(columnIndex(columnLabel));
	}

	/**
	 * Get the value of the indexed column as a BigDecimal.
	 */
	public BigDecimal getBigDecimal(int ixOfColumn) throws SQLException {
		synchronized (lock) {
			if ((cursor == null) || (this.connection.implConnection == null)
					|| (this.connection.implConnection.isolationLevel == 1)) {
				throw exceptions.createException(6009);
			}

			if ((ixOfColumn <= 0) || (ixOfColumn > columnCount)) {
				throwColumnOutOfRange(ixOfColumn);
			}

			// Check to see if the rows are sequential access or not.
			if (firstAccessCheck) {
				firstAccessCheck = false;
				sequentialAccess = (cursor.getColumnAccess() == 1);
			}
			if ((ixOfColumn <= lastColumnIndex) && sequentialAccess) {
				throwColumnReread(ixOfColumn);
			}
			lastColumnIndex = ixOfColumn;

			// Check that we're on an actual row.
			if (checkRowState) {
				checkRowAvailable();
			}
			// Close streams left open by earlier getters.
			if (openStreams != null) {
				closeStreams(true);
			}
			BaseData datacb = cursor.getData(ixOfColumn, 8);
			// Check for the actual null at the column level.
			lastWasNull = datacb.isNull();

			return datacb.getBigDecimal(exceptions);
		}
	}

	/**
	 * Get the value of the named column as a BigDecimal.
	 */
	public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
		return getBigDecimal(columnIndex(columnLabel));
	}

	/**
	 * Get the value of the indexed column as a BigDecimal with the given scale.
	 */
	public BigDecimal getBigDecimal(int ixOfColumn, int scale) throws SQLException {
		synchronized (lock) {
			if ((cursor == null) || (this.connection.implConnection == null)) {
				throw exceptions.createException(6009);
			}

			if ((ixOfColumn <= 0) || (ixOfColumn > columnCount)) {
				throwColumnOutOfRange(ixOfColumn);
			}

			// Check to see if the rows are sequential access or not.
			if (firstAccessCheck) {
				firstAccessCheck = false;
				sequentialAccess = (cursor.getColumnAccess() == 1);
			}
			if ((ixOfColumn <= lastColumnIndex) && sequentialAccess) {
				throwColumnReread(ixOfColumn);
			}
			lastColumnIndex = ixOfColumn;

			// Check that we're on an actual row.
			if (checkRowState) {
				checkRowAvailable();
			}
			// Close streams left open by earlier getters.
			if (openStreams != null) {
				closeStreams(true);
			}
			BaseData datacb = cursor.getData(ixOfColumn, 8);
			// Check for the actual null at the column level.
			lastWasNull = datacb.isNull();

			return datacb.toBigDecimal(scale, exceptions);
		}
	}

	/**
	 * Get the value of the named column as a BigDecimal with the given scale.
	 */
	public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
		return getBigDecimal(columnIndex(columnLabel), scale);
	}

	/**
	 * Get the value of the indexed column as a byte array.
	 */
	public byte[] getBytes(int ixOfColumn) throws SQLException {
		synchronized (lock) {
			if ((cursor == null) || (this.connection.implConnection == null)) {
				throw exceptions.createException(6009);
			}

			if ((ixOfColumn <= 0) || (ixOfColumn > columnCount)) {
				throwColumnOutOfRange(ixOfColumn);
			}

			// Check to see if the rows are sequential access or not.
			if (firstAccessCheck) {
				firstAccessCheck = false;
				sequentialAccess = (cursor.getColumnAccess() == 1);
			}
			if ((ixOfColumn <= lastColumnIndex) && sequentialAccess) {
				throwColumnReread(ixOfColumn);
			}
			lastColumnIndex = ixOfColumn;

			// Check that we're on an actual row.
			if (checkRowState) {
				checkRowAvailable();
			}
			// Close streams left open by earlier getters.
			if (openStreams != null) {
				closeStreams(true);
			}
			BaseData datacb = cursor.getData(ixOfColumn, 2);
			// Check for the actual null at the column level.
			lastWasNull = datacb.isNull();

			return datacb.getBytes(maxFieldSize,
					columns.getColumn(ixOfColumn).createValue(connection.connectionProperties), exceptions);
		}
	}

	/**
	 * Get the value of the named column as a byte array.
	 */
	public byte[] getBytes(String columnLabel) throws SQLException {
		return getBytes(columnIndex(columnLabel));
	}

	/**
	 * Get the value of the indexed column as a Date.
	 */
	public Date getDate(int ixOfColumn) throws SQLException {
		synchronized (lock) {
			if ((cursor == null) || (this.connection.implConnection == null)) {
				throw exceptions.createException(6009);
			}

			if ((ixOfColumn <= 0) || (ixOfColumn > columnCount)) {
				throwColumnOutOfRange(ixOfColumn);
			}

			// Check to see if the rows are sequential access or not.
			if (firstAccessCheck) {
				firstAccessCheck = false;
				sequentialAccess = (cursor.getColumnAccess() == 1);
			}
			if ((ixOfColumn <= lastColumnIndex) && sequentialAccess) {
				throwColumnReread(ixOfColumn);
			}
			lastColumnIndex = ixOfColumn;

			// Check that we're on an actual row.
			if (checkRowState) {
				checkRowAvailable();
			}
			// Close streams left open by earlier getters.
			if (openStreams != null) {
				closeStreams(true);
			}
			BaseData datacb = cursor.getData(ixOfColumn, 11);
			// Check for the actual null at the column level.
			lastWasNull = datacb.isNull();

			return datacb.getDate(-9999, exceptions);
		}
	}

	/**
	 * Get the value of the indexed column as a Time.
	 */
	public Time getTime(int ixOfColumn) throws SQLException {
		synchronized (lock) {
			if ((cursor == null) || (this.connection.implConnection == null)) {
				throw exceptions.createException(6009);
			}

			if ((ixOfColumn <= 0) || (ixOfColumn > columnCount)) {
				throwColumnOutOfRange(ixOfColumn);
			}

			// Check to see if the rows are sequential access or not.
			if (firstAccessCheck) {
				firstAccessCheck = false;
				sequentialAccess = (cursor.getColumnAccess() == 1);
			}
			if ((ixOfColumn <= lastColumnIndex) && sequentialAccess) {
				throwColumnReread(ixOfColumn);
			}
			lastColumnIndex = ixOfColumn;

			// Check that we're on an actual row.
			if (checkRowState) {
				checkRowAvailable();
			}
			// Close streams left open by earlier getters.
			if (openStreams != null) {
				closeStreams(true);
			}
			BaseData datacb = cursor.getData(ixOfColumn, 12);
			// Check for the actual null at the column level.
			lastWasNull = datacb.isNull();

			return datacb.getTime(-9999, exceptions);
		}
	}

	/**
	 * Get the value of the indexed column as a Timestamp.
	 */
	public Timestamp getTimestamp(int ixOfColumn) throws SQLException {
		synchronized (lock) {
			if ((cursor == null) || (this.connection.implConnection == null)) {
				throw exceptions.createException(6009);
			}

			if ((ixOfColumn <= 0) || (ixOfColumn > columnCount)) {
				throwColumnOutOfRange(ixOfColumn);
			}

			// Check to see if the rows are sequential access or not.
			if (firstAccessCheck) {
				firstAccessCheck = false;
				sequentialAccess = (cursor.getColumnAccess() == 1);
			}
			if ((ixOfColumn <= lastColumnIndex) && sequentialAccess) {
				throwColumnReread(ixOfColumn);
			}
			lastColumnIndex = ixOfColumn;

			// Check that we're on an actual row.
			if (checkRowState) {
				checkRowAvailable();
			}
			// Close streams left open by earlier getters.
			if (openStreams != null) {
				closeStreams(true);
			}
			BaseData datacb = cursor.getData(ixOfColumn, 13);
			// Check for the actual null at the column level.
			lastWasNull = datacb.isNull();

			return datacb.getSqlTimestamp(exceptions);
		}
	}

	/**
	 * Get the value of the indexed column as an ASCII stream. The stream is remembered so that it
	 * can be closed when the cursor moves.
	 */
	public InputStream getAsciiStream(int ixOfColumn) throws SQLException {
		synchronized (lock) {
			if ((cursor == null) || (this.connection.implConnection == null)) {
				throw exceptions.createException(6009);
			}

			if ((ixOfColumn <= 0) || (ixOfColumn > columnCount)) {
				throwColumnOutOfRange(ixOfColumn);
			}

			// Check to see if the rows are sequential access or not.
			if (firstAccessCheck) {
				firstAccessCheck = false;
				sequentialAccess = (cursor.getColumnAccess() == 1);
			}
			if ((ixOfColumn <= lastColumnIndex) && sequentialAccess) {
				throwColumnReread(ixOfColumn);
			}
			lastColumnIndex = ixOfColumn;

			// Check that we're on an actual row.
			if (checkRowState) {
				checkRowAvailable();
			}
			// Close streams left open by earlier getters.
			if (openStreams != null) {
				closeStreams(true);
			}
			BaseData datacb = cursor.getData(ixOfColumn, 15);
			InputStream inApi_1 = datacb.getAsciiStream(maxFieldSize, connection, exceptions,
					true);

			// A null stream means an SQL NULL. lastWasNull is set from the stream rather than from
			// datacb.isNull().
			if (inApi_1 != null) {
				if (openStreams == null) {
					openStreams = new GrowableArray();
				}
				// The stream is tracked so that a cursor move, or the next getter under sequential
				// access, closes it.
				openStreams.addElement(inApi_1);
				lastWasNull = false;
			} else {
				lastWasNull = true;
			}
			return inApi_1;
		}
	}

	/**
	 * Get the value of the indexed column as a Unicode stream.
	 */
	public InputStream getUnicodeStream(int ixOfColumn) throws SQLException {
		synchronized (lock) {
			// Only available when the connection supports unicode streams.
			if (!(this.connection.implConnection.supportsUnicodeStream())) {
				String[] args = new String[] { "ResultSet.getUnicodeStream" };
				throw connection.exceptions.createExceptionWithArgsOnly(6003, args);
			}

			if ((cursor == null) || (this.connection.implConnection == null)) {
				throw exceptions.createException(6009);
			}

			if ((ixOfColumn <= 0) || (ixOfColumn > columnCount)) {
				throwColumnOutOfRange(ixOfColumn);
			}

			// Check to see if the rows are sequential access or not.
			if (firstAccessCheck) {
				firstAccessCheck = false;
				sequentialAccess = (cursor.getColumnAccess() == 1);
			}
			if ((ixOfColumn <= lastColumnIndex) && sequentialAccess) {
				throwColumnReread(ixOfColumn);
			}
			lastColumnIndex = ixOfColumn;

			// Check that we're on an actual row.
			if (checkRowState) {
				checkRowAvailable();
			}
			// Close streams left open by earlier getters.
			if (openStreams != null) {
				closeStreams(true);
			}
			BaseData datacb = cursor.getData(ixOfColumn, 17);
			InputStream inApi_1 = datacb.getUnicodeStream(maxFieldSize, connection, exceptions);

			if (inApi_1 != null) {
				if (openStreams == null) {
					openStreams = new GrowableArray();
				}
				openStreams.addElement(inApi_1);
				lastWasNull = false;
			} else {
				lastWasNull = true;
			}
			return inApi_1;

		}
	}

	/**
	 * Get the value of the indexed column as a binary stream. The stream is remembered so that it
	 * can be closed when the cursor moves.
	 */
	public InputStream getBinaryStream(int ixOfColumn) throws SQLException {
		synchronized (lock) {
			if ((cursor == null) || (this.connection.implConnection == null)) {
				throw exceptions.createException(6009);
			}

			if ((ixOfColumn <= 0) || (ixOfColumn > columnCount)) {
				throwColumnOutOfRange(ixOfColumn);
			}

			// Check to see if the rows are sequential access or not.
			if (firstAccessCheck) {
				firstAccessCheck = false;
				sequentialAccess = (cursor.getColumnAccess() == 1);
			}
			if ((ixOfColumn <= lastColumnIndex) && sequentialAccess) {
				throwColumnReread(ixOfColumn);
			}
			lastColumnIndex = ixOfColumn;

			// Check that we're on an actual row.
			if (checkRowState) {
				checkRowAvailable();
			}
			// Close streams left open by earlier getters.
			if (openStreams != null) {
				closeStreams(true);
			}
			BaseData datacb = cursor.getData(ixOfColumn, 14);
			InputStream inApi_1;
			inApi_1 = datacb.getBinaryStream(maxFieldSize, connection, exceptions, true);

			if (inApi_1 != null) {
				if (openStreams == null) {
					openStreams = new GrowableArray();
				}
				openStreams.addElement(inApi_1);
				lastWasNull = false;
			} else {
				lastWasNull = true;
			}
			return inApi_1;
		}
	}

	/**
	 * Get the value of the named column as an ASCII stream.
	 */
	public InputStream getAsciiStream(String columnLabel) throws SQLException {
		return getAsciiStream(columnIndex(columnLabel));
	}

	/**
	 * Get the value of the named column as a unicode stream.
	 */
	public InputStream getUnicodeStream(String columnLabel) throws SQLException {
		return getUnicodeStream(columnIndex(columnLabel));
	}

	/**
	 * Get the value of the named column as a binary stream.
	 */
	public InputStream getBinaryStream(String columnLabel) throws SQLException {
		return getBinaryStream(columnIndex(columnLabel));
	}

	/** Get any warnings generated for this result set */
	public SQLWarning getWarnings() throws SQLException {
		synchronized (lock) {
			if ((cursor == null) || (this.connection.implConnection == null)
					|| (this.connection.implConnection.isolationLevel == 1)) {
				throw exceptions.createException(6009);
			}
			return warnings.getWarnings();
		}
	}

	/** Clear all warnings from the current cursor */
	public void clearWarnings() throws SQLException {
		synchronized (lock) {
			if ((cursor == null) || (this.connection.implConnection == null)) {
				throw exceptions.createException(6009);
			}
			warnings.clear();
		}
	}

	/**
	 * Get the name of the cursor.
	 */
	public String getCursorName() throws SQLException {
		synchronized (lock) {
			if ((cursor == null) || (this.connection.implConnection == null)) {
				throw exceptions.createException(6009);
			}
			return cursor.getCursorName();
		}
	}

	/** Create and pass back a ResultSetMetaData object for the current database cursor. */
	public ResultSetMetaData getMetaData() throws SQLException {
		synchronized (lock) {
			if ((cursor == null) || (this.connection.implConnection == null)) {
				throw exceptions.createException(6009);
			}
			return this.connection.implConnection.wrapObject(this, exceptions);
		}
	}

	/**
	 * Get the value of the indexed column as an Object. The declared type of the column selects
	 * the mapping to the output value.
	 */
	public Object getObject(int ixOfColumn) throws SQLException {
		synchronized (lock) {
			if ((cursor == null) || (this.connection.implConnection == null)) {
				throw exceptions.createException(6009);
			}

			if ((ixOfColumn <= 0) || (ixOfColumn > columnCount)) {
				throwColumnOutOfRange(ixOfColumn);
			}

			// Check to see if the rows are sequential access or not.
			if (firstAccessCheck) {
				firstAccessCheck = false;
				sequentialAccess = (cursor.getColumnAccess() == 1);
			}
			if ((ixOfColumn <= lastColumnIndex) && sequentialAccess) {
				throwColumnReread(ixOfColumn);
			}
			lastColumnIndex = ixOfColumn;

			// Check that we're on an actual row.
			if (checkRowState) {
				checkRowAvailable();
			}
			// Close streams left open by earlier getters.
			if (openStreams != null) {
				closeStreams(true);
			}

			int jdbcColumnType = columns.getColumn(ixOfColumn).getType();

			// Handle the cases where we want to return a LOB instead of a stream.
			if (jdbcColumnType == Types.SQLXML) {
				int bestFitTypeCall = 20;
				BaseData datacb = cursor.getData(ixOfColumn, bestFitTypeCall);
				lastWasNull = datacb.isNull();
				if (lastWasNull) {
					return null;
				}
				return ObjectConverters.toSQLXML(datacb, connection, exceptions);
			} else if (jdbcColumnType == Types.NCLOB) {
				int bestFitTypeCall = 20;
				BaseData datacb = cursor.getData(ixOfColumn, bestFitTypeCall);
				lastWasNull = datacb.isNull();
				if (lastWasNull) {
					return null;
				}
				return ObjectConverters.toNClob(datacb, connection, exceptions);
			}

			// Request the value type that best fits the SQL type of the column.
			int bestFitTypeCall = BaseData.toInternalType(columns.getColumn(ixOfColumn).getType());
			BaseData datacb = cursor.getData(ixOfColumn, bestFitTypeCall);
			lastWasNull = datacb.isNull();
			if (lastWasNull) {
				return null;
			}

			// -9999 is passed through as the scale argument of the value conversion.
			return datacb.getObject(bestFitTypeCall, maxFieldSize, -9999,
					connection, exceptions);
		}
	}

	/**
	 * Get the value of the labeled column as an Object.
	 */
	public Object getObject(String columnLabel) throws SQLException {
		return getObject(columnIndex(columnLabel));
	}

	/** Map a column label to a column index */
	public int findColumn(String columnName) throws SQLException {
		synchronized (lock) {
			if ((cursor == null) || (this.connection.implConnection == null)) {
				throw exceptions.createException(6009);
			}

			int ixOfColumn = columns.findColumn(columnName);

			if (ixOfColumn == 0) {
				throw exceptions.createExceptionWithText(6005, "42S22");
			}
			return ixOfColumn;
		}
	}

	/**
	 * Get the value of the indexed column as a character stream. The reader is remembered so that
	 * it can be closed when the cursor moves.
	 */
	public Reader getCharacterStream(int ixOfColumn) throws SQLException {
		synchronized (lock) {
			if ((cursor == null) || (this.connection.implConnection == null)) {
				throw exceptions.createException(6009);
			}

			if ((ixOfColumn <= 0) || (ixOfColumn > columnCount)) {
				throwColumnOutOfRange(ixOfColumn);
			}

			// Check to see if the rows are sequential access or not.
			if (firstAccessCheck) {
				firstAccessCheck = false;
				sequentialAccess = (cursor.getColumnAccess() == 1);
			}
			if ((ixOfColumn <= lastColumnIndex) && sequentialAccess) {
				throwColumnReread(ixOfColumn);
			}
			lastColumnIndex = ixOfColumn;

			// Check that we're on an actual row.
			if (checkRowState) {
				checkRowAvailable();
			}
			// Close streams left open by earlier getters.
			if (openStreams != null) {
				closeStreams(true);
			}
			BaseData datacb = cursor.getData(ixOfColumn, 18);
			java.io.Reader reApi_1 = datacb.getCharacterStream(maxFieldSize, connection, exceptions,
					true);

			if (reApi_1 != null) {
				lastWasNull = false;
				if (openStreams == null) {
					openStreams = new GrowableArray();
				}
				openStreams.addElement(reApi_1);
			} else {
				lastWasNull = true;
			}
			return reApi_1;
		}
	}

	/**
	 * Get the value of the named column as a character stream.
	 */
	public Reader getCharacterStream(String columnLabel) throws SQLException {
		return getCharacterStream(columnIndex(columnLabel));
	}

	// ////////////////////////////////////////////////////////
	// ////////// Scrolling and Movement Methods //////////////
	// ////////////////////////////////////////////////////////

	/**
	 * Move the cursor to the next row. Return is true if we ended up on a row.
	 */
	public boolean next() throws SQLException {
		synchronized (lock) {
			checkNotClosed();
			restoreRowPosition();

			// isBeforeFirst may already have pulled the first row;
			// report it now and clear the pending flag.
			if (beforeFirstPending) {
				// This returns the row that isBeforeFirst() already pulled, without moving the
				// cursor again. Calling cursor.next() here would skip the first row.
				beforeFirstPending = false;
				return true;
			}

			boolean returnValueApi_1;
			try {
				returnValueApi_1 = cursor.next();
			} catch (SQLException e) {
				// After a failover, the statement is replayed and next() is retried once. A second
				// failure propagates.
				if ((statement != null) && connection.attemptFailover(e)) {
					connection.replayFailoverLog(statement);
					returnValueApi_1 = cursor.next();
				} else {
					throw e;
				}

			}

			// Once the cursor is forward-only and read-only, the getters skip the row check while
			// next() keeps landing on rows. The check comes back only after next() returns false,
			// that is, after the last row.
			if (scrollEmulated) {
				// Example: next() returns true, so checkRowState becomes false and the getters
				// skip checkRowAvailable(). When next() returns false, it becomes true again, and
				// the next getter throws 6004.
				checkRowState = !returnValueApi_1;
			}
			return returnValueApi_1;
		}
	}

	/**
	 * Move the cursor backwards one row. Return is true if we ended up on a row.
	 */
	public boolean previous() throws SQLException {
		synchronized (lock) {
			throwUnsupportedScroll("ResultSet.previous");
			checkNotClosed();
			restoreRowPosition();

			return cursor.previous();
		}
	}

	/**
	 * Move the cursor to an absolute position.
	 */
	public boolean absolute(int row) throws SQLException {
		synchronized (lock) {
			throwUnsupportedScroll("ResultSet.absolute");

			checkNotClosed();
			restoreRowPosition();

			return cursor.absolute(row);
		}
	}

	/**
	 * Move the cursor to a position relative to its current row.
	 */
	public boolean relative(int row) throws SQLException {
		synchronized (lock) {
			throwUnsupportedScroll("ResultSet.relative");

			checkNotClosed();
			restoreRowPosition();

			return cursor.relative(row);
		}
	}

	/** Move the cursor to the first row */
	public boolean first() throws SQLException {
		synchronized (lock) {
			throwUnsupportedScroll("ResultSet.first");

			checkNotClosed();
			restoreRowPosition();

			return cursor.first();
		}
	}

	/** Move the cursor to the last row */
	public boolean last() throws SQLException {
		synchronized (lock) {
			throwUnsupportedScroll("ResultSet.last");

			checkNotClosed();
			restoreRowPosition();

			return cursor.last();
		}
	}

	/** Move to the "before-first" position. */
	public void beforeFirst() throws SQLException {
		synchronized (lock) {
			throwUnsupportedScroll("ResultSet.beforeFirst");

			checkNotClosed();
			cursor.beforeFirst();
		}
	}

	/** Move to the "after-last" position. */
	public void afterLast() throws SQLException {
		synchronized (lock) {
			throwUnsupportedScroll("ResultSet.afterLast");

			checkNotClosed();
			cursor.afterLast();
		}
	}

	/** Query whether the current row is the first row */
	public boolean isFirst() throws SQLException {
		synchronized (lock) {
			if ((cursor == null) || (this.connection.implConnection == null)) {
				throw exceptions.createException(6009);
			}
			// A pending first row has not been reported yet.
			if (beforeFirstPending) {
				return false;
			}
			return cursor.isFirst();
		}
	}

	/** Query whether the current row is the last row */
	public boolean isLast() throws SQLException {
		synchronized (lock) {
			if ((cursor == null) || (this.connection.implConnection == null)) {
				throw exceptions.createException(6009);
			}

			throwUnsupportedScroll("ResultSet.isLast");

			return cursor.isLast();
		}
	}

	// Query whether we are on the "before-first" row. For forward-only cursors
	// the first row is pulled to see whether there is any row at all.
	public boolean isBeforeFirst() throws SQLException {
		synchronized (lock) {
			if ((cursor == null) || (this.connection.implConnection == null)) {
				throw exceptions.createException(6009);
			}
			// A pending row counts as before-first: the cursor has already moved onto row 1, but
			// next() has not reported it yet.
			if (beforeFirstPending) {
				return true;
			}

			boolean innerReturnApi_1 = cursor.isBeforeFirst();

			if (innerReturnApi_1) {
				if (scrollType == ResultSet.TYPE_FORWARD_ONLY) {
					// On a forward-only cursor the only way to learn whether any row exists is to
					// read one. The row pulled here is kept and handed out by the next call to
					// next(), so it is not lost. With no rows at all, this returns false even
					// though the cursor never left the before-first position.
					beforeFirstPending = cursor.next();
					return beforeFirstPending;
				} else
					return true;
			}
			return false;
		}
	}

	/**
	 * Query whether we are on the "after-last" row.
	 */
	public boolean isAfterLast() throws SQLException {
		synchronized (lock) {
			if ((cursor == null) || (this.connection.implConnection == null)) {
				throw exceptions.createException(6009);
			}

			return cursor.isAfterLast();
		}
	}

	/**
	 * Get the current position of the cursor in the entire set of rows.
	 */
	public int getRow() throws SQLException {
		synchronized (lock) {
			if ((cursor == null) || (this.connection.implConnection == null)) {
				throw exceptions.createException(6009);
			}
			// A pending first row has not been reported yet.
			if (beforeFirstPending) {
				return 0;
			}

			return cursor.getRow();
		}
	}

	// ////////////////////////////////////////////////////////
	// ////////////////// Miscellaneous ///////////////////////
	// ////////////////////////////////////////////////////////

	/** Set the maximum field size; 0 means no limit */
	void setMaxFieldSize(int max) throws SQLException {
		synchronized (lock) {
			// 0 means no limit, so the limit is stored as Integer.MAX_VALUE to keep the size
			// comparisons in the data layer uniform.
			if (max == 0) {
				maxFieldSize = Integer.MAX_VALUE;
			} else {
				maxFieldSize = max;
			}
		}
	}

	/**
	 * Set the direction of fetching rows. This is a hint to the driver; the current implementation
	 * simply sets the corresponding field.
	 */
	public void setFetchDirection(int direction) throws SQLException {
		synchronized (lock) {
			if ((cursor == null) || (this.connection.implConnection == null)) {
				throw exceptions.createException(6009);
			}
			throwUnsupportedScroll("ResultSet.setFetchDirection");

			fetchDirection = direction;
		}
	}

	/** Get the current fetch direction of the result set */
	public int getFetchDirection() throws SQLException {
		synchronized (lock) {
			if ((cursor == null) || (this.connection.implConnection == null)) {
				throw exceptions.createException(6009);
			}
			return fetchDirection;
		}
	}

	/**
	 * Set the fetch size. It may not exceed the statement's maximum row count.
	 */
	public void setFetchSize(int rows) throws SQLException {
		synchronized (lock) {
			if ((cursor == null) || (this.connection.implConnection == null)) {
				throw exceptions.createException(6009);
			}
			// A negative fetch size is rejected. With maxRows set, it may not exceed that value:
			// for example, with maxRows 100, a fetch size of 150 throws 6002 and a fetch size of 0
			// is accepted.
			if ((rows < 0)
					|| ((statement != null) && (statement.maxRows > 0) && (rows > statement.maxRows))) {
				String[] args = new String[] { "setFetchSize" };
				throw exceptions.createExceptionWithArgsOnly(6002, args);
			}

			fetchSize = rows;
			cursor.setFetchSize(rows);
		}
	}

	/**
	 * Get the current fetch size.
	 */
	public int getFetchSize() throws SQLException {
		synchronized (lock) {
			if ((cursor == null) || (this.connection.implConnection == null)) {
				throw exceptions.createException(6009);
			}

			return fetchSize;
		}
	}

	/** Get the scroll type of the result set */
	public int getType() throws SQLException {
		synchronized (lock) {
			return scrollType;
		}
	}

	/** Get the concurrency of the result set */
	public int getConcurrency() throws SQLException {
		synchronized (lock) {
			if ((cursor == null) || (this.connection.implConnection == null)) {
				throw exceptions.createException(6009);
			}

			return concurrency;
		}
	}

	// ////////////////////////////////////////////////////////
	// ////////// JDBC 2.0 Updatable RowBuffer Methods ///////////
	// ////////////////////////////////////////////////////////

	/** Updates are never detected; always false. */
	public boolean rowUpdated() throws SQLException {
		synchronized (lock) {
			return false;
		}
	}

	/** Inserts are never detected; always false. */
	public boolean rowInserted() throws SQLException {
		synchronized (lock) {
			return false;
		}
	}

	/** Check and see if the row is deleted */
	public boolean rowDeleted() throws SQLException {
		synchronized (lock) {
			// The deleted state is reported from the cursor's insert-row flag. The same flag makes
			// checkRowAvailable() throw 6089.
			return cursor.isOnInsertRow();
		}
	}

	/** Update the column to its NULL value */
	public void updateNull(int columnIndex) throws SQLException {
		synchronized (lock) {
			if ((cursor == null) || (this.connection.implConnection == null)) {
				throw exceptions.createException(6009);
			}

			if ((columnIndex <= 0) || (columnIndex > columnCount)) {
				throwColumnOutOfRange(columnIndex);
			}

			// If the column isn't updatable, or used on a non-
			// updatable cursor, then scream.
			checkUpdatableColumn(columnIndex);

			// If we're not on the current row, we can't update.
			checkWritable();

			// Close streams left open by earlier getters.
			if (openStreams != null) {
				closeStreams(true);
			}

			BaseData datacb = this.connection.implConnection.createDataWithValue(
					BaseData.toInternalType(columns.getColumn(columnIndex).getType()),
					NullColumnType.INSTANCE, null);

			cursor.updateColumn(columnIndex, datacb);
		}
	}

	/** Update the column to a primitive */
	public void updateBoolean(int columnIndex, boolean data) throws SQLException {
		synchronized (lock) {
			if ((cursor == null) || (this.connection.implConnection == null)) {
				throw exceptions.createException(6009);
			}

			if ((columnIndex <= 0) || (columnIndex > columnCount)) {
				throwColumnOutOfRange(columnIndex);
			}

			// If the column isn't updatable, or used on a non-
			// updatable cursor, then scream.
			checkUpdatableColumn(columnIndex);

			// If we're not on the current row, we can't update.
			checkWritable();

			// Close streams left open by earlier getters.
			if (openStreams != null) {
				closeStreams(true);
			}

			BaseData cbt = connection.implConnection.createDataInstance(9,
					NullColumnType.INSTANCE);
			cbt.setBoolean(data);

			cursor.updateColumn(columnIndex, cbt);
		}
	}

	/** Update the column to a primitive */
	public void updateByte(int columnIndex, byte data) throws SQLException {
		synchronized (lock) {
			if ((cursor == null) || (this.connection.implConnection == null)) {
				throw exceptions.createException(6009);
			}

			if ((columnIndex <= 0) || (columnIndex > columnCount)) {
				throwColumnOutOfRange(columnIndex);
			}

			// If the column isn't updatable, or used on a non-
			// updatable cursor, then scream.
			checkUpdatableColumn(columnIndex);

			// If we're not on the current row, we can't update.
			checkWritable();

			// Close streams left open by earlier getters.
			if (openStreams != null) {
				closeStreams(true);
			}

			BaseData databuf = connection.implConnection.createDataInstance(1,
					NullColumnType.INSTANCE);
			databuf.setByte(data);

			cursor.updateColumn(columnIndex, databuf);
		}
	}

	/** Update the column to a primitive */
	public void updateShort(int columnIndex, short data) throws SQLException {
		synchronized (lock) {
			if ((cursor == null) || (this.connection.implConnection == null)) {
				throw exceptions.createException(6009);
			}

			if ((columnIndex <= 0) || (columnIndex > columnCount)) {
				throwColumnOutOfRange(columnIndex);
			}

			// If the column isn't updatable, or used on a non-
			// updatable cursor, then scream.
			checkUpdatableColumn(columnIndex);

			// If we're not on the current row, we can't update.
			checkWritable();

			// Close streams left open by earlier getters.
			if (openStreams != null) {
				closeStreams(true);
			}

			BaseData cbu = this.connection.implConnection.createDataInstance(3,
					NullColumnType.INSTANCE);
			cbu.setShort(data);

			cursor.updateColumn(columnIndex, cbu);
		}
	}

	/** Update the column to a primitive */
	public void updateInt(int columnIndex, int data) throws SQLException {
		synchronized (lock) {
			if ((cursor == null) || (this.connection.implConnection == null)) {
				throw exceptions.createException(6009);
			}

			if ((columnIndex <= 0) || (columnIndex > columnCount)) {
				throwColumnOutOfRange(columnIndex);
			}

			// If the column isn't updatable, or used on a non-
			// updatable cursor, then scream.
			checkUpdatableColumn(columnIndex);

			// If we're not on the current row, we can't update.
			checkWritable();

			// Close streams left open by earlier getters.
			if (openStreams != null) {
				closeStreams(true);
			}

			BaseData cbt = connection.implConnection.createDataInstance(4,
					NullColumnType.INSTANCE);
			cbt.setInt(data);

			cursor.updateColumn(columnIndex, cbt);
		}
	}

	/** Update the column to a primitive */
	public void updateLong(int columnIndex, long data) throws SQLException {
		synchronized (lock) {
			if ((cursor == null) || (this.connection.implConnection == null)) {
				throw exceptions.createException(6009);
			}

			if ((columnIndex <= 0) || (columnIndex > columnCount)) {
				throwColumnOutOfRange(columnIndex);
			}

			// If the column isn't updatable, or used on a non-
			// updatable cursor, then scream.
			checkUpdatableColumn(columnIndex);

			// If we're not on the current row, we can't update.
			checkWritable();

			// Close streams left open by earlier getters.
			if (openStreams != null) {
				closeStreams(true);
			}

			BaseData cbr = this.connection.implConnection.createDataInstance(5,
					NullColumnType.INSTANCE);
			cbr.setLong(data);

			cursor.updateColumn(columnIndex, cbr);
		}
	}

	/** Update the column to a primitive */
	public void updateFloat(int columnIndex, float data) throws SQLException {
		synchronized (lock) {
			if ((cursor == null) || (this.connection.implConnection == null)) {
				throw exceptions.createException(6009);
			}

			if ((columnIndex <= 0) || (columnIndex > columnCount)) {
				throwColumnOutOfRange(columnIndex);
			}

			// If the column isn't updatable, or used on a non-
			// updatable cursor, then scream.
			checkUpdatableColumn(columnIndex);

			// If we're not on the current row, we can't update.
			checkWritable();

			// Close streams left open by earlier getters.
			if (openStreams != null) {
				closeStreams(true);
			}

			BaseData cby = this.connection.implConnection.createDataInstance(6,
					NullColumnType.INSTANCE);
			cby.setFloat(data);

			cursor.updateColumn(columnIndex, cby);
		}
	}

	/** Update the column to a primitive */
	public void updateDouble(int columnIndex, double data) throws SQLException {
		synchronized (lock) {
			if ((cursor == null) || (this.connection.implConnection == null)) {
				throw exceptions.createException(6009);
			}

			if ((columnIndex <= 0) || (columnIndex > columnCount)) {
				throwColumnOutOfRange(columnIndex);
			}

			// If the column isn't updatable, or used on a non-
			// updatable cursor, then scream.
			checkUpdatableColumn(columnIndex);

			// If we're not on the current row, we can't update.
			checkWritable();

			// Close streams left open by earlier getters.
			if (openStreams != null) {
				closeStreams(true);
			}

			BaseData cb = this.connection.implConnection.createDataInstance(7,
					NullColumnType.INSTANCE);
			cb.setDouble(data);

			cursor.updateColumn(columnIndex, cb);
		}
	}

	/** Update the column to a BigDecimal */
	public void updateBigDecimal(int columnIndex, BigDecimal data)
			throws SQLException {
		synchronized (lock) {
			if ((cursor == null) || (this.connection.implConnection == null)) {
				throw exceptions.createException(6009);
			}

			if ((columnIndex <= 0) || (columnIndex > columnCount)) {
				throwColumnOutOfRange(columnIndex);
			}

			// If the column isn't updatable, or used on a non-
			// updatable cursor, then scream.
			checkUpdatableColumn(columnIndex);

			// If we're not on the current row, we can't update.
			checkWritable();

			// Close streams left open by earlier getters.
			if (openStreams != null) {
				closeStreams(true);
			}

			BaseData cbw = connection.implConnection.createDataWithValue(8,
					NullColumnType.INSTANCE, data);

			cursor.updateColumn(columnIndex, cbw);
		}
	}

	/** Update the column to a String */
	public void updateString(int columnIndex, String data) throws SQLException {
		synchronized (lock) {
			if ((cursor == null) || (this.connection.implConnection == null)) {
				throw exceptions.createException(6009);
			}

			if ((columnIndex <= 0) || (columnIndex > columnCount)) {
				throwColumnOutOfRange(columnIndex);
			}

			// If the column isn't updatable, or used on a non-
			// updatable cursor, then scream.
			checkUpdatableColumn(columnIndex);

			// If we're not on the current row, we can't update.
			checkWritable();

			// Close streams left open by earlier getters.
			if (openStreams != null) {
				closeStreams(true);
			}

			BaseData cbp = connection.implConnection.createDataWithValue(10,
					NullColumnType.INSTANCE, data);

			cursor.updateColumn(columnIndex, cbp);
		}
	}

	/** Update the column to a byte array. */
	public void updateBytes(int columnIndex, byte[] data) throws SQLException {
		synchronized (lock) {
			if ((cursor == null) || (this.connection.implConnection == null)) {
				throw exceptions.createException(6009);
			}

			if ((columnIndex <= 0) || (columnIndex > columnCount)) {
				throwColumnOutOfRange(columnIndex);
			}

			// If the column isn't updatable, or used on a non-
			// updatable cursor, then scream.
			checkUpdatableColumn(columnIndex);

			// If we're not on the current row, we can't update.
			checkWritable();

			// Close streams left open by earlier getters.
			if (openStreams != null) {
				closeStreams(true);
			}

			BaseData cbo = this.connection.implConnection.createDataWithValue(2,
					NullColumnType.INSTANCE, data);

			cursor.updateColumn(columnIndex, cbo);
		}
	}

	/** Update the column to a java.sql.Date */
	public void updateDate(int columnIndex, Date data) throws SQLException {
		synchronized (lock) {
			if ((cursor == null) || (this.connection.implConnection == null)) {
				throw exceptions.createException(6009);
			}

			if ((columnIndex <= 0) || (columnIndex > columnCount)) {
				throwColumnOutOfRange(columnIndex);
			}

			// If the column isn't updatable, or used on a non-
			// updatable cursor, then scream.
			checkUpdatableColumn(columnIndex);

			// If we're not on the current row, we can't update.
			checkWritable();

			// Close streams left open by earlier getters.
			if (openStreams != null) {
				closeStreams(true);
			}

			BaseData cbn = this.connection.implConnection.createDataWithValue(11,
					NullColumnType.INSTANCE, data);

			cursor.updateColumn(columnIndex, cbn);
		}
	}

	/** Update the column to a java.sql.Time */
	public void updateTime(int columnIndex, Time data) throws SQLException {
		synchronized (lock) {
			if ((cursor == null) || (this.connection.implConnection == null)) {
				throw exceptions.createException(6009);
			}

			if ((columnIndex <= 0) || (columnIndex > columnCount)) {
				throwColumnOutOfRange(columnIndex);
			}

			// If the column isn't updatable, or used on a non-
			// updatable cursor, then scream.
			checkUpdatableColumn(columnIndex);

			// If we're not on the current row, we can't update.
			checkWritable();

			// Close streams left open by earlier getters.
			if (openStreams != null) {
				closeStreams(true);
			}

			BaseData cbm = this.connection.implConnection.createDataWithValue(12,
					NullColumnType.INSTANCE, data);

			cursor.updateColumn(columnIndex, cbm);
		}
	}

	/** Update the column to a Timestamp */
	public void updateTimestamp(int columnIndex, Timestamp data)
			throws SQLException {
		synchronized (lock) {
			if ((cursor == null) || (this.connection.implConnection == null)) {
				throw exceptions.createException(6009);
			}

			if ((columnIndex <= 0) || (columnIndex > columnCount)) {
				throwColumnOutOfRange(columnIndex);
			}

			// If the column isn't updatable, or used on a non-
			// updatable cursor, then scream.
			checkUpdatableColumn(columnIndex);

			// If we're not on the current row, we can't update.
			checkWritable();

			// Close streams left open by earlier getters.
			if (openStreams != null) {
				closeStreams(true);
			}

			// A null timestamp is stored as a typed NULL. A non-null one is wrapped with no
			// calendar.
			BaseData datal;
			if (data == null) {
				datal = this.connection.implConnection.createDataWithValue(13,
						NullColumnType.INSTANCE, null);
			} else {
				datal = this.connection.implConnection.createDataWithValue(13,
						NullColumnType.INSTANCE, new TimestampValue(data,
								null));
			}
			cursor.updateColumn(columnIndex, datal);
		}
	}

	/** Update the column to an Ascii stream */
	public void updateAsciiStream(int columnIndex, java.io.InputStream data,
			int len) throws SQLException {
		synchronized (lock) {
			updateAsciiStream(columnIndex, data, (long) len);
		}
	}

	/** Update the column to a binary stream */
	public void updateBinaryStream(int columnIndex, java.io.InputStream data,
			int len) throws SQLException {
		synchronized (lock) {
			updateBinaryStream(columnIndex, data, (long) len);
		}
	}

	/** Update the column to a character stream */
	public void updateCharacterStream(int columnIndex, java.io.Reader data,
			int len) throws SQLException {
		synchronized (lock) {
			updateCharacterStream(columnIndex, data, (long) len);
		}
	}

	/**
	 * Update the column to an object, using the given scale.
	 */
	public void updateObject(int columnIndex, Object data, int scale)
			throws SQLException {
		synchronized (lock) {
			if ((cursor == null) || (this.connection.implConnection == null)) {
				throw exceptions.createException(6009);
			}

			if ((columnIndex <= 0) || (columnIndex > columnCount)) {
				throwColumnOutOfRange(columnIndex);
			}

			// If the column isn't updatable, or used on a non-
			// updatable cursor, then scream.
			checkUpdatableColumn(columnIndex);

			// If we're not on the current row, we can't update.
			checkWritable();

			// Close streams left open by earlier getters.
			if (openStreams != null) {
				closeStreams(true);
			}

			// Special case for mapping onto various stream types,
			// where we don't know the length limit.
			if ((data != null) && (data instanceof NClob)) {
				Reader is = ((NClob) data).getCharacterStream();
				BaseData cbz = connection.implConnection.createDataWithValue(18,
						NullColumnType.INSTANCE, is);
				cursor.updateColumn(columnIndex, cbz);
			} else if ((data != null) && (data instanceof SQLXML)) {
				Reader is = null;
				if (data instanceof SqlXmlValue) {
					is = ((SqlXmlValue) data).openReader();
				} else {
					is = ((SQLXML) data).getCharacterStream();
				}
				LengthLimitedReader datal = null;
				// A null reader is passed on as a null LengthLimitedReader, so the column becomes
				// NULL.
				if (is != null) {
					datal = new LengthLimitedReader(is, -1L,
							connection, exceptions);
					datal.disableChecks();
				}
				BaseData cbz = connection.implConnection.createDataWithValue(18,
						NullColumnType.INSTANCE, datal);
				cursor.updateColumn(columnIndex, cbz);
			} else {
				Object objt = wrapStreamValue(data, scale);
				BaseData cby = connection.implConnection.createData(objt,
						columns.getColumn(columnIndex));
				// Type 8 is the BigDecimal type used by getBigDecimal. Only for that type is the
				// given scale applied after conversion.
				if (cby.type == 8) {
					cby.setData(8, cby.toBigDecimal(scale, exceptions));
				}
				// Now store it.
				cursor.updateColumn(columnIndex, cby);
			}
		}

	}

	/**
	 * Update the column to an object.
	 */
	public void updateObject(int columnIndex, Object data) throws SQLException {
		synchronized (lock) {
			if ((cursor == null) || (this.connection.implConnection == null)) {
				throw exceptions.createException(6009);
			}

			if ((columnIndex <= 0) || (columnIndex > columnCount)) {
				throwColumnOutOfRange(columnIndex);
			}

			// If the column isn't updatable, or used on a non-
			// updatable cursor, then scream.
			checkUpdatableColumn(columnIndex);

			// If we're not on the current row, we can't update.
			checkWritable();

			// Close streams left open by earlier getters.
			if (openStreams != null) {
				closeStreams(true);
			}

			// Special case for mapping onto various stream types,
			// where we don't know the length limit.
			if ((data != null) && (data instanceof NClob)) {
				Reader is = ((NClob) data).getCharacterStream();
				BaseData cby = connection.implConnection.createDataWithValue(18, NullColumnType.INSTANCE, is);
				cursor.updateColumn(columnIndex, cby);
			} else if ((data != null) && (data instanceof SQLXML)) {
				Reader is = null;
				if (data instanceof SqlXmlValue) {
					is = ((SqlXmlValue) data).openReader();
				} else {
					is = ((SQLXML) data).getCharacterStream();
				}
				LengthLimitedReader datal = null;
				if (is != null) {
					datal = new LengthLimitedReader(is, -1L,
							connection, exceptions);
					datal.disableChecks();
				}
				BaseData cbz = connection.implConnection.createDataWithValue(18,
						NullColumnType.INSTANCE, datal);
				cursor.updateColumn(columnIndex, cbz);
			} else {
				// Check structured types.
				ColumnInfo columnInfo = columns.getColumn(columnIndex);
				int databoolean = columnInfo.getSqlType();
				BaseData ao = null;
				// STRUCT and ARRAY columns accept only the driver's own RowStruct and BaseArray,
				// and store their backing data directly. Any other class throws 6185. Null falls
				// through to the generic conversion below.
				if (databoolean == Types.STRUCT) {
					if (data != null) {
						if (data instanceof RowStruct) {
							ao = ((RowStruct) data).getRow();
						} else {
							String[] args = new String[] { "java.sql.Types.STRUCT" };
							throw exceptions.createExceptionWithArgsOnly(6185, args);
						}
					}
				} else if (databoolean == Types.ARRAY) {
					if (data != null) {
						if (data instanceof BaseArray) {
							ao = ((BaseArray) data).getSource();
						} else {
							String[] args = new String[] { "java.sql.Types.ARRAY" };
							throw exceptions.createExceptionWithArgsOnly(6185, args);
						}
					}
				}
				// When ao is still null here, the value is wrapped and converted by column type.
				// Streams and readers get an unknown length.
				if (ao == null) {
					Object objt = wrapStreamValue(data, -1);
					ao = connection.implConnection.createData(objt, columnInfo);
				}
				cursor.updateColumn(columnIndex, ao);
			}
		}
	}

	// ////////////////////////////////////////////////////////
	// ////////////// Indexed Update Methods //////////////////
	// ////////////////////////////////////////////////////////

	/** Update the column to its NULL value */
	public void updateNull(String columnLabel) throws SQLException {
		updateNull(columnIndex(columnLabel));
	}

	/** Update the column to a primitive */
	public void updateBoolean(String columnLabel, boolean x) throws SQLException {
		updateBoolean(columnIndex(columnLabel), x);
	}

	/** Update the column to a primitive */
	public void updateByte(String columnLabel, byte x) throws SQLException {
		updateByte(columnIndex(columnLabel), x);
	}

	/** Update the column to a primitive */
	public void updateShort(String columnLabel, short x) throws SQLException {
		updateShort(columnIndex(columnLabel), x);
	}

	/** Update the column to a primitive */
	public void updateInt(String columnLabel, int x) throws SQLException {
		updateInt(columnIndex(columnLabel), x);
	}

	/** Update the column to a primitive */
	public void updateLong(String columnLabel, long x) throws SQLException {
		updateLong(columnIndex(columnLabel), x);
	}

	/** Update the column to a primitive */
	public void updateFloat(String columnLabel, float x) throws SQLException {
		updateFloat(columnIndex(columnLabel), x);
	}

	/** Update the column to a primitive */
	public void updateDouble(String columnLabel, double x) throws SQLException {
		updateDouble(columnIndex(columnLabel), x);
	}

	/** Update the column to a BigDecimal */
	public void updateBigDecimal(String columnLabel, BigDecimal x)
			throws SQLException {
		updateBigDecimal(columnIndex(columnLabel), x);
	}

	/** Update the column to a String */
	public void updateString(String columnLabel, String x) throws SQLException {
		updateString(columnIndex(columnLabel), x);
	}

	/** Update the column to a byte array */
	public void updateBytes(String columnLabel, byte[] x) throws SQLException {
		updateBytes(columnIndex(columnLabel), x);
	}

	/** Update the column to a java.sql.Date */
	public void updateDate(String columnLabel, Date x) throws SQLException {
		updateDate(columnIndex(columnLabel), x);
	}

	/** Update the column to a java.sql.Time */
	public void updateTime(String columnLabel, Time x) throws SQLException {
		updateTime(columnIndex(columnLabel), x);
	}

	/** Update the column to a Timestamp */
	public void updateTimestamp(String columnLabel, Timestamp x)
			throws SQLException {
		updateTimestamp(columnIndex(columnLabel), x);
	}

	/** Update the column to an Ascii stream */
	public void updateAsciiStream(String columnLabel, InputStream x, int length)
			throws SQLException {
		synchronized (lock) {
			updateAsciiStream(columnIndex(columnLabel), x, (long) length);
		}
	}

	/** Update the column to a binary stream */
	public void updateBinaryStream(String columnLabel, InputStream x, int length)
			throws SQLException {
		synchronized (lock) {
			updateBinaryStream(columnIndex(columnLabel), x, (long) length);
		}
	}

	public void updateCharacterStream(String columnLabel, java.io.Reader reader,
			int length) throws SQLException {
		synchronized (lock) {
			updateCharacterStream(columnIndex(columnLabel), reader, length);
		}
	}

	/**
	 * Update the column to an object, using the given scale.
	 */
	public void updateObject(String columnLabel, Object x, int scale)
			throws SQLException {
		updateObject(columnIndex(columnLabel), x, scale);
	}

	/**
	 * Update the column to an object.
	 */
	public void updateObject(String columnLabel, Object x) throws SQLException {
		updateObject(columnIndex(columnLabel), x);
	}

	// ////////////////////////////////////////////////////////
	// //////////////// Update Action Methods //////////////////
	// ////////////////////////////////////////////////////////

	/** Insert the contents of the insert row */
	public void insertRow() throws SQLException {
		synchronized (lock) {
			if ((cursor == null) || (this.connection.implConnection == null)) {
				throw exceptions.createException(6009);
			}

			// If the cursor isn't updatable, then scream.
			checkUpdatableColumn(-1);

			// If we aren't on the insert row, we can't insert anything.
			if (!onInsertRow) {
				throw exceptions.createException(6061);
			}

			cursor.insertRow();
		}
	}

	/** Write the changes of the current row. */
	public void updateRow() throws SQLException {
		synchronized (lock) {
			if ((cursor == null) || (this.connection.implConnection == null)) {
				throw exceptions.createException(6009);
			}

			// If the cursor isn't updatable, then scream.
			checkUpdatableColumn(-1);

			// The insert row cannot be updated.
			checkNotInsertRow();

			// If we're not on the current row, we can't update.
			checkRowAvailable();

			if (openStreams != null) {
				closeStreams(true);
			}

			cursor.updateRow();
		}
	}

	/** Delete the current row */
	public void deleteRow() throws SQLException {
		synchronized (lock) {
			// If the cursor isn't updatable, then scream.
			checkUpdatableColumn(-1);

			if ((cursor == null) || (this.connection.implConnection == null)) {
				throw exceptions.createException(6009);
			}

			// If we are on the insert row, we can't delete a row.
			checkNotInsertRow();

			cursor.deleteRow();
		}
	}

	/** Refresh the current row; throws if the cursor is not on a row. */
	public void refreshRow() throws SQLException {
		synchronized (lock) {
			checkNotInsertRow();

			throwUnsupportedScroll("ResultSet.refreshRow");

			// The current row is refreshed only when the cursor is on a real row. Before-first and
			// after-last throw 6004.
			if ((cursor.isBeforeFirst()) || (cursor.isAfterLast())) {
				throw exceptions.createException(6004);
			}

			cursor.refreshRow();
		}
	}

	/** Cancel updates to a row */
	public void cancelRowUpdates() throws SQLException {
		synchronized (lock) {
			if ((cursor == null) || (this.connection.implConnection == null)) {
				throw exceptions.createException(6009);
			}

			// If the cursor isn't updatable, then scream.
			checkUpdatableColumn(-1);

			// If the cursor has no data, then scream.
			checkWritable();

			cursor.cancelRowUpdates();
		}
	}

	/** Move to the insert row */
	public void moveToInsertRow() throws SQLException {
		synchronized (lock) {
			if ((cursor == null) || (this.connection.implConnection == null)) {
				throw exceptions.createException(6009);
			}

			// The flag is set before the cursor enters the insert row. If enterInsertRow throws,
			// the flag is already true.
			onInsertRow = true;
			cursor.moveToInsertRow();
		}
	}

	/** Return to the current row */
	public void moveToCurrentRow() throws SQLException {
		synchronized (lock) {
			onInsertRow = false;
			cursor.moveToCurrentRow();
		}
	}

	/** Get the statement this result set belongs to */
	public Statement getStatement() throws SQLException {
		synchronized (lock) {
			if ((cursor == null) || (this.connection.implConnection == null)) {
				throw exceptions.createException(6009);
			}

			// A hidden statement is not returned.
			if (!statementHidden) {
				if (statement instanceof BasePreparedStatement) {
					return ((BasePreparedStatement) statement).getStatementDelegate();
				} else {
					return statement;
				}
			} else {
				return null;
			}
		}
	}

	/**
	 * Get the value of the indexed column as a user-mapped Object.
	 */
	public Object getObject(int ixOfColumn, Map bytesmap) throws SQLException {
		synchronized (lock) {
			if ((cursor == null) || (this.connection.implConnection == null)) {
				throw exceptions.createException(6009);
			}

			if ((ixOfColumn <= 0) || (ixOfColumn > columnCount)) {
				throwColumnOutOfRange(ixOfColumn);
			}

			// Check to see if the rows are sequential access or not.
			if (firstAccessCheck) {
				firstAccessCheck = false;
				sequentialAccess = (cursor.getColumnAccess() == 1);
			}
			if ((ixOfColumn <= lastColumnIndex) && sequentialAccess) {
				throwColumnReread(ixOfColumn);
			}
			lastColumnIndex = ixOfColumn;

			// Check that we're on an actual row.
			if (checkRowState) {
				checkRowAvailable();
			}
			// Close streams left open by earlier getters.
			if (openStreams != null) {
				closeStreams(true);
			}

			int jdbcColumnType = columns.getColumn(ixOfColumn).getType();
			// For character columns the map may ask for the raw bytes
			// instead of the converted value.
			Object possibleByteMap = null;
			switch (jdbcColumnType) {
			case Types.CHAR:
			case Types.VARCHAR:
				possibleByteMap = bytesmap.get("BYTESFORCHAR");
				break;

			case Types.NCHAR:
			case Types.NVARCHAR:
			case Types.ROWID:
				possibleByteMap = bytesmap.get("BYTESFORNCHAR");
				break;

			default:
				break;
			}

			int bestFitTypeCall = -1;
			// The map must name byte[].class itself for this to apply. -999 then asks for the raw
			// bytes of a character or ROWID column.
			if ((possibleByteMap != null) && (possibleByteMap == byte[].class)) {
				bestFitTypeCall = -999;
			}

			// Otherwise request the value type that best fits the SQL type of the column.
			if (bestFitTypeCall == -1) {
				bestFitTypeCall = BaseData.toInternalType(jdbcColumnType);
			}

			BaseData datacb = cursor.getData(ixOfColumn, bestFitTypeCall);

			lastWasNull = datacb.isNull();
			if (lastWasNull) {
				return null;
			}

			return datacb.getObject(bestFitTypeCall, maxFieldSize,
					-9999, connection, exceptions);
		}
	}

	/** Not supported */
	public Ref getRef(int ixOfColumn) throws SQLException {
		synchronized (lock) {
			String[] args = { "ResultSet.getRef" };
			throw connection.exceptions.createExceptionWithArgsOnly(6003, args);
		}
	}

	/**
	 * Get the value of the indexed column as a blob
	 */
	public Blob getBlob(int ixOfColumn) throws SQLException {
		synchronized (lock) {
			if ((cursor == null) || (this.connection.implConnection == null)) {
				throw exceptions.createException(6009);
			}

			if ((ixOfColumn <= 0) || (ixOfColumn > columnCount)) {
				throwColumnOutOfRange(ixOfColumn);
			}

			// Check to see if the rows are sequential access or not.
			if (firstAccessCheck) {
				firstAccessCheck = false;
				sequentialAccess = (cursor.getColumnAccess() == 1);
			}
			if ((ixOfColumn <= lastColumnIndex) && sequentialAccess) {
				throwColumnReread(ixOfColumn);
			}
			lastColumnIndex = ixOfColumn;

			// Check that we're on an actual row.
			if (checkRowState) {
				checkRowAvailable();
			}
			// Close streams left open by earlier getters.
			if (openStreams != null) {
				closeStreams(true);
			}

			// BLOB columns, and LONGVARBINARY when enabled on the connection.
			int jdbcColumnType = columns.getColumn(ixOfColumn).getType();
			// Because && binds tighter than ||, BLOB columns always pass. LONGVARBINARY columns
			// pass only when enableXlobOnLongVarX() is on.
			if ((jdbcColumnType == Types.BLOB) || (jdbcColumnType == Types.LONGVARBINARY)
					&& connection.implConnection.enableXlobOnLongVarX()) {
				BaseData carDetails = cursor.getData(ixOfColumn, 19);
				lastWasNull = carDetails.isNull();
				return (carDetails.getBlob(connection, exceptions));
			} else {
				throw exceptions.createException(6008);
			}
		}
	}

	/**
	 * Get the value of the indexed column as a clob
	 */
	public Clob getClob(int ixOfColumn) throws SQLException {
		synchronized (lock) {
			if ((cursor == null) || (this.connection.implConnection == null)) {
				throw exceptions.createException(6009);
			}

			if ((ixOfColumn <= 0) || (ixOfColumn > columnCount)) {
				throwColumnOutOfRange(ixOfColumn);
			}

			// Check to see if the rows are sequential access or not.
			if (firstAccessCheck) {
				firstAccessCheck = false;
				sequentialAccess = (cursor.getColumnAccess() == 1);
			}
			if ((ixOfColumn <= lastColumnIndex) && sequentialAccess) {
				throwColumnReread(ixOfColumn);
			}
			lastColumnIndex = ixOfColumn;

			// Check that we're on an actual row.
			if (checkRowState) {
				checkRowAvailable();
			}
			// Close streams left open by earlier getters.
			if (openStreams != null) {
				closeStreams(true);
			}

			int jdbcColumnType = columns.getColumn(ixOfColumn).getType();

			// CLOB and NCLOB columns, and long character columns when enabled on the connection.
			if ((jdbcColumnType == Types.CLOB) || (jdbcColumnType == Types.NCLOB)
					|| ((jdbcColumnType == Types.LONGVARCHAR) || (jdbcColumnType == Types.LONGNVARCHAR))
							&& connection.implConnection.enableXlobOnLongVarX()) {
				BaseData cb = cursor.getData(ixOfColumn, 20);
				lastWasNull = cb.isNull();
				return cb.getClob(connection, exceptions);
			}
			throw exceptions.createException(6008);
		}
	}

	/** Get the value of the indexed column as an array */
	public Array getArray(int ixOfColumn) throws SQLException {
		synchronized (lock) {
			if ((cursor == null) || (this.connection.implConnection == null)) {
				throw exceptions.createException(6009);
			}

			if ((ixOfColumn <= 0) || (ixOfColumn > columnCount)) {
				throwColumnOutOfRange(ixOfColumn);
			}

			// Check for arrays on the connection.
			if (!(this.connection.implConnection.supportsArrays())) {
				String[] args = new String[] { "ResultSet.getArray" };
				throw connection.exceptions.createExceptionWithArgsOnly(6003, args);
			}

			// Check to see if the rows are sequential access or not.
			if (firstAccessCheck) {
				firstAccessCheck = false;
				sequentialAccess = (cursor.getColumnAccess() == 1);
			}
			if ((ixOfColumn <= lastColumnIndex) && sequentialAccess) {
				throwColumnReread(ixOfColumn);
			}
			lastColumnIndex = ixOfColumn;

			// Check that we're on an actual row.
			if (checkRowState) {
				checkRowAvailable();
			}
			// Close streams left open by earlier getters.
			if (openStreams != null) {
				closeStreams(true);
			}

			BaseData carDetails = cursor.getData(ixOfColumn, 22);
			lastWasNull = carDetails.isNull();
			return (Array) carDetails.getObject(22, -1, -9999, connection, exceptions);
		}

	}

	/**
	 * Get the value of the named column as a user-mapped Object.
	 */
	public Object getObject(String columnLabel, Map bytesmap)
			throws SQLException {
		synchronized (lock) {
			return getObject(columnIndex(columnLabel), bytesmap);
		}
	}

	/** Not supported */
	public Ref getRef(String columnLabel) throws SQLException {
		synchronized (lock) {
			String[] args = { "ResultSet.getRef" };
			throw connection.exceptions.createExceptionWithArgsOnly(6003, args);
		}
	}

	/** Get the value of the named column as a blob */
	public Blob getBlob(String columnLabel) throws SQLException {
		return getBlob(columnIndex(columnLabel));
	}

	/** Get the value of the named column as a clob */
	public Clob getClob(String columnLabel) throws SQLException {
		return getClob(columnIndex(columnLabel));
	}

	/** Get the value of the named column as an array */
	public Array getArray(String columnLabel) throws SQLException {
		return getArray(columnIndex(columnLabel));
	}

	// //////////////////////////////////////////////////////////
	// ////////////////////// JDBC 3 Methods //////////////////////
	// //////////////////////////////////////////////////////////

	/** Get the value of the indexed column as a date, using the calendar */
	public Date getDate(int ixOfColumn, Calendar datePicker) throws SQLException {
		synchronized (lock) {
			if ((cursor == null) || (this.connection.implConnection == null)) {
				throw exceptions.createException(6009);
			}

			if ((ixOfColumn <= 0) || (ixOfColumn > columnCount)) {
				throwColumnOutOfRange(ixOfColumn);
			}

			// Check to see if the rows are sequential access or not.
			if (firstAccessCheck) {
				firstAccessCheck = false;
				sequentialAccess = (cursor.getColumnAccess() == 1);
			}
			if ((ixOfColumn <= lastColumnIndex) && sequentialAccess) {
				throwColumnReread(ixOfColumn);
			}
			lastColumnIndex = ixOfColumn;

			// Check that we're on an actual row.
			if (checkRowState) {
				checkRowAvailable();
			}
			// Close streams left open by earlier getters.
			if (openStreams != null) {
				closeStreams(true);
			}

			BaseData cbe = cursor.getData(ixOfColumn, 11);
			lastWasNull = cbe.isNull();

			return cbe.getDate(-9999, datePicker, exceptions);
		}
	}

	/** Get the value of the named column as a date, using the calendar */
	public Date getDate(String columnLabel, Calendar datePicker)
			throws SQLException {
		return getDate(columnIndex(columnLabel), datePicker);
	}

	/** Get the value of the indexed column as a time, using the calendar */
	public Time getTime(int ixOfColumn, Calendar datePicker) throws SQLException {
		synchronized (lock) {
			if ((cursor == null) || (this.connection.implConnection == null)) {
				throw exceptions.createException(6009);
			}

			if ((ixOfColumn <= 0) || (ixOfColumn > columnCount)) {
				throwColumnOutOfRange(ixOfColumn);
			}

			// Check to see if the rows are sequential access or not.
			if (firstAccessCheck) {
				firstAccessCheck = false;
				sequentialAccess = (cursor.getColumnAccess() == 1);
			}
			if ((ixOfColumn <= lastColumnIndex) && sequentialAccess) {
				throwColumnReread(ixOfColumn);
			}
			lastColumnIndex = ixOfColumn;

			// Check that we're on an actual row.
			if (checkRowState) {
				checkRowAvailable();
			}
			// Close streams left open by earlier getters.
			if (openStreams != null) {
				closeStreams(true);
			}

			BaseData cbd = cursor.getData(ixOfColumn, 12);
			lastWasNull = cbd.isNull();

			return cbd.getTime(-9999, datePicker,
					exceptions);
		}
	}

	/** Get the value of the named column as a time, using the calendar */
	public Time getTime(String columnLabel, Calendar datePicker)
			throws SQLException {
		return getTime(columnIndex(columnLabel), datePicker);
	}

	/** Get the value of the indexed column as a timestamp, using the calendar */
	public Timestamp getTimestamp(int ixOfColumn, Calendar datePicker)
			throws SQLException {
		synchronized (lock) {
			if ((cursor == null) || (this.connection.implConnection == null)) {
				throw exceptions.createException(6009);
			}

			if ((ixOfColumn <= 0) || (ixOfColumn > columnCount)) {
				throwColumnOutOfRange(ixOfColumn);
			}

			// Check to see if the rows are sequential access or not.
			if (firstAccessCheck) {
				firstAccessCheck = false;
				sequentialAccess = (cursor.getColumnAccess() == 1);
			}
			if ((ixOfColumn <= lastColumnIndex) && sequentialAccess) {
				throwColumnReread(ixOfColumn);
			}
			lastColumnIndex = ixOfColumn;

			// Check that we're on an actual row.
			if (checkRowState) {
				checkRowAvailable();
			}
			// Close streams left open by earlier getters.
			if (openStreams != null) {
				closeStreams(true);
			}

			BaseData cbb = cursor.getData(ixOfColumn, 13);
			lastWasNull = cbb.isNull();

			return cbb.getSqlTimestamp(datePicker,
					exceptions);
		}
	}

	/** Get the value of the named column as a timestamp, using the calendar */
	public Timestamp getTimestamp(String columnLabel, Calendar datePicker)
			throws SQLException {
		return getTimestamp(columnIndex(columnLabel), datePicker);
	}

	public Date getDate(String columnLabel) throws SQLException {
		return getDate(columnIndex(columnLabel));
	}

	public Time getTime(String columnLabel) throws SQLException {
		return getTime(columnIndex(columnLabel));
	}

	public Timestamp getTimestamp(String columnLabel) throws SQLException {
		return getTimestamp(columnIndex(columnLabel));
	}

	/** Not supported */
	public URL getURL(int ixOfColumn) throws SQLException {
		String[] args = { "ResultSet.getURL" };
		throw exceptions.createExceptionWithArgsOnly(6003, args);
	}

	/** Not supported */
	public URL getURL(String columnLabel) throws SQLException {
		String[] args = { "ResultSet.getURL" };
		throw exceptions.createExceptionWithArgsOnly(6003, args);
	}

	/** Not currently supported */
	public void updateRef(int columnIndex, Ref x) throws SQLException {
		String[] args = { "ResultSet.updateRef" };
		throw exceptions.createExceptionWithArgsOnly(6003, args);
	}

	/** Not currently supported */
	public void updateRef(String columnName, Ref x) throws SQLException {
		String[] args = { "ResultSet.updateRef" };
		throw exceptions.createExceptionWithArgsOnly(6003, args);
	}

	/**
	 * Update the column to a blob.
	 */
	public void updateBlob(int columnIndex, Blob blob) throws SQLException {
		synchronized (lock) {
			// Ensure we are connected.
			if ((cursor == null) || (this.connection.implConnection == null)) {
				throw exceptions.createException(6009);
			}

			if ((columnIndex <= 0) || (columnIndex > columnCount)) {
				throwColumnOutOfRange(columnIndex);
			}

			// If the column isn't updatable, or used on a non-
			// updatable cursor, then scream.
			checkUpdatableColumn(columnIndex);

			// If we're not on the current row, we can't update.
			checkWritable();

			// Close streams left open by earlier getters.
			if (openStreams != null) {
				closeStreams(true);
			}

			BaseData cbb = connection.implConnection.createDataWithValue(19,
					NullColumnType.INSTANCE, blob);
			cursor.updateColumn(columnIndex, cbb);
		}
	}

	/** Same as updateBlob(int, Blob) with the column index resolved */
	public void updateBlob(String columnName, Blob blob) throws SQLException {
		updateBlob(columnIndex(columnName), blob);
	}

	/** Update the column to a clob. */
	public void updateClob(int columnIndex, Clob clob) throws SQLException {
		synchronized (lock) {
			// Ensure we are connected.
			if ((cursor == null) || (this.connection.implConnection == null)) {
				throw exceptions.createException(6009);
			}

			if ((columnIndex <= 0) || (columnIndex > columnCount)) {
				throwColumnOutOfRange(columnIndex);
			}

			// If the column isn't updatable, or used on a non-
			// updatable cursor, then scream.
			checkUpdatableColumn(columnIndex);

			// If we're not on the current row, we can't update.
			checkWritable();

			// Close streams left open by earlier getters.
			if (openStreams != null) {
				closeStreams(true);
			}

			BaseData cba = connection.implConnection.createDataWithValue(20,
					NullColumnType.INSTANCE, clob);
			cursor.updateColumn(columnIndex, cba);
		}
	}

	/** Same as updateClob(int, Clob) with the column index resolved */
	public void updateClob(String columnName, Clob clob) throws SQLException {
		updateClob(columnIndex(columnName), clob);
	}

	/** Not currently supported */
	public void updateArray(int columnIndex, Array array) throws SQLException {
		String[] args = { "ResultSet.updateArray" };
		throw exceptions.createExceptionWithArgsOnly(6003, args);
	}

	/** Not currently supported */
	public void updateArray(String columnName, Array array) throws SQLException {
		String[] args = { "ResultSet.updateArray" };
		throw exceptions.createExceptionWithArgsOnly(6003, args);
	}

	/**
	 * Return the holdability reported by the cursor.
	 */
	public int getHoldability() throws SQLException {
		return cursor.getHoldability();
	}

	// ////////////////////////////////////////////////////////
	// ////////////////////// JDBC 4 Methods ////////////////////
	// ////////////////////////////////////////////////////////

	/**
	 * Retrieves the value of the designated column as a java.io.Reader object.
	 */
	public java.io.Reader getNCharacterStream(int columnIndex)
			throws SQLException {
		synchronized (lock) {
			return getCharacterStream(columnIndex);
		}
	}

	/**
	 * Retrieves the value of the named column as a java.io.Reader object.
	 */
	public java.io.Reader getNCharacterStream(String columnName)
			throws SQLException {
		synchronized (lock) {
			return getCharacterStream(columnName);
		}
	}

	/**
	 * Retrieves the value of the designated column as a String.
	 */
	public String getNString(int columnIndex) throws SQLException {
		synchronized (lock) {
			return getString(columnIndex);
		}
	}

	/**
	 * Retrieves the value of the named column as a String.
	 */
	public String getNString(String columnName) throws SQLException {
		synchronized (lock) {
			return getString(columnName);
		}
	}

	/**
	 * Updates the designated column with an ascii stream of unknown length.
	 */
	public void updateAsciiStream(int columnIndex, java.io.InputStream x)
			throws SQLException {
		synchronized (lock) {
			updateAsciiStream(columnIndex, x, -1L);
		}
	}

	/**
	 * Updates the named column with an ascii stream of unknown length.
	 */
	public void updateAsciiStream(String columnName, java.io.InputStream x)
			throws SQLException {
		synchronized (lock) {
			updateAsciiStream(columnIndex(columnName), x, -1L);
		}
	}

	/**
	 * Updates the designated column with an ascii stream value.
	 */
	public void updateAsciiStream(int columnIndex, java.io.InputStream x,
			long length) throws SQLException {
		synchronized (lock) {
			if ((cursor == null) || (this.connection.implConnection == null)) {
				throw exceptions.createException(6009);
			}

			if ((columnIndex <= 0) || (columnIndex > columnCount)) {
				throwColumnOutOfRange(columnIndex);
			}

			// If the column isn't updatable, or used on a non-
			// updatable cursor, then scream.
			checkUpdatableColumn(columnIndex);

			// If we're not on the current row, we can't update.
			checkWritable();

			// Close streams left open by earlier getters.
			if (openStreams != null) {
				closeStreams(true);
			}

			// Insert the data.
			BaseData cbl = connection.implConnection.createDataWithValue(15,
					NullColumnType.INSTANCE,
					new LengthLimitedStream(x, length, connection, exceptions));

			// Now store it.
			cursor.updateColumn(columnIndex, cbl);
		}
	}

	/**
	 * Updates the named column with an ascii stream value.
	 */
	public void updateAsciiStream(String columnName, java.io.InputStream x,
			long length) throws SQLException {
		synchronized (lock) {
			updateAsciiStream(columnIndex(columnName), x, length);
		}
	}

	/**
	 * Updates the designated column with a binary stream of unknown length.
	 */
	public void updateBinaryStream(int columnIndex, java.io.InputStream x)
			throws SQLException {
		synchronized (lock) {
			updateBinaryStream(columnIndex, x, -1L);
		}
	}

	/**
	 * Updates the named column with a binary stream of unknown length.
	 */
	public void updateBinaryStream(String columnName, java.io.InputStream x)
			throws SQLException {
		synchronized (lock) {
			updateBinaryStream(columnIndex(columnName), x, -1L);
		}
	}

	/**
	 * Updates the designated column with a binary stream value.
	 */
	public void updateBinaryStream(int columnIndex, java.io.InputStream x,
			long length) throws SQLException {
		synchronized (lock) {
			if ((cursor == null) || (this.connection.implConnection == null)) {
				throw exceptions.createException(6009);
			}

			if ((columnIndex <= 0) || (columnIndex > columnCount)) {
				throwColumnOutOfRange(columnIndex);
			}

			// If the column isn't updatable, or used on a non-
			// updatable cursor, then scream.
			checkUpdatableColumn(columnIndex);

			// If we're not on the current row, we can't update.
			checkWritable();

			// Close streams left open by earlier getters.
			if (openStreams != null) {
				closeStreams(true);
			}

			// Create the buffer and insert the data.
			BaseData implValue = connection.implConnection.createDataWithValue(14,
					NullColumnType.INSTANCE,
					new LengthLimitedStream(x, length, connection, exceptions));

			// Now store it.
			cursor.updateColumn(columnIndex, implValue);
		}
	}

	/**
	 * Updates the named column with a binary stream value.
	 */
	public void updateBinaryStream(String columnName, java.io.InputStream x,
			long length) throws SQLException {
		synchronized (lock) {
			updateBinaryStream(columnIndex(columnName), x, length);
		}
	}

	/**
	 * Updates the designated column from a binary stream of unknown length.
	 */
	public void updateBlob(int columnIndex, java.io.InputStream inputStream)
			throws SQLException {
		synchronized (lock) {
			updateBinaryStream(columnIndex, inputStream);
		}
	}

	/**
	 * Updates the named column from a binary stream of unknown length.
	 */
	public void updateBlob(String columnName, java.io.InputStream inputStream)
			throws SQLException {
		synchronized (lock) {
			updateBinaryStream(columnName, inputStream);
		}
	}

	/**
	 * Updates the designated column from a binary stream.
	 */
	public void updateBlob(int columnIndex, java.io.InputStream inputStream,
			long length) throws SQLException {
		synchronized (lock) {
			updateBinaryStream(columnIndex, inputStream, length);
		}
	}

	/**
	 * Updates the named column from a binary stream.
	 */
	public void updateBlob(String columnName, java.io.InputStream inputStream,
			long length) throws SQLException {
		synchronized (lock) {
			updateBinaryStream(columnName, inputStream, length);
		}
	}

	/**
	 * Updates the designated column with a character stream of unknown length.
	 */
	public void updateCharacterStream(int columnIndex, java.io.Reader x)
			throws SQLException {
		synchronized (lock) {
			updateCharacterStream(columnIndex, x, -1L);
		}
	}

	/**
	 * Updates the named column with a character stream of unknown length.
	 */
	public void updateCharacterStream(String columnName, java.io.Reader x)
			throws SQLException {
		synchronized (lock) {
			updateCharacterStream(columnIndex(columnName), x, -1L);
		}
	}

	/**
	 * Updates the designated column with a character stream value.
	 */
	public void updateCharacterStream(int columnIndex, java.io.Reader x,
			long length) throws SQLException {
		// No synchronized block is used here. Every wrapper in this class that delegates to this
		// method already holds the lock.
		if ((cursor == null) || (this.connection.implConnection == null)) {
			throw exceptions.createException(6009);
		}

		if ((columnIndex <= 0) || (columnIndex > columnCount)) {
			throwColumnOutOfRange(columnIndex);
		}

		// If the column isn't updatable, or used on a non-
		// updatable cursor, then scream.
		checkUpdatableColumn(columnIndex);

		// If we're not on the current row, we can't update.
		checkWritable();

		// Close streams left open by earlier getters.
		if (openStreams != null) {
			closeStreams(true);
		}

		BaseData implValue = connection.implConnection.createDataWithValue(18,
				NullColumnType.INSTANCE,
				new LengthLimitedReader(x, length, connection, exceptions));

		// Now store it.
		cursor.updateColumn(columnIndex, implValue);
		return;
	}

	/**
	 * Updates the named column with a character stream value.
	 */
	public void updateCharacterStream(String columnName, java.io.Reader x,
			long length) throws SQLException {
		synchronized (lock) {
			updateCharacterStream(columnIndex(columnName), x, length);
		}
	}

	/**
	 * Updates the designated column from a reader of unknown length.
	 */
	public void updateClob(int columnIndex, java.io.Reader reader)
			throws SQLException {
		synchronized (lock) {
			updateCharacterStream(columnIndex, reader, -1L);
		}
	}

	/**
	 * Updates the named column from a reader of unknown length.
	 */
	public void updateClob(String columnName, java.io.Reader reader)
			throws SQLException {
		synchronized (lock) {
			updateCharacterStream(columnName, reader, -1L);
		}
	}

	/**
	 * Updates the designated column from a reader.
	 */
	public void updateClob(int columnIndex, java.io.Reader reader, long length)
			throws SQLException {
		synchronized (lock) {
			updateCharacterStream(columnIndex, reader, length);
		}
	}

	/**
	 * Updates the named column from a reader.
	 */
	public void updateClob(String columnName, java.io.Reader reader, long length)
			throws SQLException {
		synchronized (lock) {
			updateCharacterStream(columnName, reader, length);
		}
	}

	/**
	 * Updates the designated column with a national character stream of unknown length.
	 */
	public void updateNCharacterStream(int columnIndex, java.io.Reader x)
			throws SQLException {
		synchronized (lock) {
			updateNCharacterStream(columnIndex, x, -1L);
		}
	}

	/**
	 * Updates the named column with a national character stream of unknown length.
	 */
	public void updateNCharacterStream(String columnName, java.io.Reader x)
			throws SQLException {
		synchronized (lock) {
			updateNCharacterStream(columnName, x, -1L);
		}
	}

	/**
	 * Updates the designated column with a national character stream; handled like a character
	 * stream.
	 */
	public void updateNCharacterStream(int columnIndex, java.io.Reader x,
			long length) throws SQLException {
		synchronized (lock) {
			updateCharacterStream(columnIndex, x, length);
		}
	}

	/**
	 * Updates the named column with a national character stream.
	 */
	public void updateNCharacterStream(String columnName, java.io.Reader x,
			long length) throws SQLException {
		synchronized (lock) {
			updateNCharacterStream(columnIndex(columnName), x, length);
		}
	}

	/**
	 * Updates the designated column from a reader of unknown length.
	 */
	public void updateNClob(int columnIndex, java.io.Reader reader)
			throws SQLException {
		synchronized (lock) {
			updateNCharacterStream(columnIndex, reader, -1L);
		}
	}

	/**
	 * Updates the named column from a reader of unknown length.
	 */
	public void updateNClob(String columnName, java.io.Reader reader)
			throws SQLException {
		synchronized (lock) {
			updateNCharacterStream(columnName, reader, -1L);
		}
	}

	/**
	 * Updates the designated column from a reader.
	 */
	public void updateNClob(int columnIndex, java.io.Reader reader, long length)
			throws SQLException {
		synchronized (lock) {
			updateNCharacterStream(columnIndex, reader, length);
		}
	}

	/**
	 * Updates the named column from a reader.
	 */
	public void updateNClob(String columnName, java.io.Reader reader, long length)
			throws SQLException {
		synchronized (lock) {
			updateNCharacterStream(columnName, reader, length);
		}
	}

	/**
	 * Updates the designated column with a String value.
	 */
	public void updateNString(int columnIndex, String nString)
			throws SQLException {
		synchronized (lock) {
			updateString(columnIndex, nString);
		}
	}

	/**
	 * Updates the named column with a String value.
	 */
	public void updateNString(String columnName, String nString)
			throws SQLException {
		synchronized (lock) {
			updateString(columnName, nString);
		}
	}

	// Conversion routine, used during updates: wraps streams and readers.
	final Object wrapStreamValue(Object inObject, long lengthLessThanZeroMeansUnknown) {
		// Streams and readers are wrapped with length checks disabled. A negative length means the
		// length is unknown. Other values pass through unchanged.
		Object obj = inObject;
		if (obj instanceof InputStream) {
			LengthLimitedStream datal = new LengthLimitedStream((InputStream) obj,
					lengthLessThanZeroMeansUnknown, connection, exceptions);
			datal.disableChecks();
			obj = datal;
		} else if (obj instanceof java.io.Reader) {
			LengthLimitedReader datal = new LengthLimitedReader((java.io.Reader) obj,
					lengthLessThanZeroMeansUnknown, connection, exceptions);
			datal.disableChecks();
			obj = datal;
		}

		return obj;
	}

	/**
	 * Retrieves the value of the designated column as an NClob object.
	 */
	public NClob getNClob(int columnIndex) throws SQLException {
		synchronized (lock) {
			if ((cursor == null) || (this.connection.implConnection == null) || (this.connection.implConnection.isolationLevel == 1)) {
				throw exceptions.createException(6009);
			}

			if ((columnIndex <= 0) || (columnIndex > columnCount)) {
				throwColumnOutOfRange(columnIndex);
			}

			// Check to see if the rows are sequential access or not.
			if (firstAccessCheck) {
				firstAccessCheck = false;
				sequentialAccess = (cursor.getColumnAccess() == 1);
			}
			if ((columnIndex <= lastColumnIndex) && sequentialAccess) {
				throwColumnReread(columnIndex);
			}
			lastColumnIndex = columnIndex;

			// Check that we're on an actual row.
			if (checkRowState) {
				checkRowAvailable();
			}
			// Close streams left open by earlier getters.
			if (openStreams != null) {
				closeStreams(true);
			}

			int jdbcColumnType = columns.getColumn(columnIndex).getType();

			// CLOB and NCLOB columns, and long character columns when enabled on the connection.
			if ((jdbcColumnType == Types.CLOB) || (jdbcColumnType == Types.NCLOB)
					|| ((jdbcColumnType == Types.LONGVARCHAR) || (jdbcColumnType == Types.LONGNVARCHAR))
							&& connection.implConnection.enableXlobOnLongVarX()) {
				int bestFitTypeCall = 20;
				BaseData datacb = cursor.getData(columnIndex, bestFitTypeCall);
				lastWasNull = datacb.isNull();
				return ObjectConverters.toNClob(datacb, connection, exceptions);
			}
			else {
				throw exceptions.createException(6008);
			}
		}
	}

	/**
	 * Retrieves the value of the named column as an NClob object.
	 */
	public NClob getNClob(String columnLabel) throws SQLException {
		return getNClob(columnIndex(columnLabel));
	}

	/** Not supported */
	public RowId getRowId(int ixOfColumn) throws SQLException {
		String[] args = new String[] { "ResultSet.getRowId(int columnIndex)" };
		throw exceptions.createExceptionWithArgsOnly(6137, args);
	}

	/** Not supported */
	public RowId getRowId(String columnLabel) throws SQLException {
		String[] args = new String[] { "ResultSet.getRowId(String columnLabel)" };
		throw exceptions.createExceptionWithArgsOnly(6137, args);
	}

	/**
	 * Retrieves the value of the designated column as a java.sql.SQLXML object.
	 */
	public SQLXML getSQLXML(int columnIndex) throws SQLException {
		synchronized (lock) {
			if ((cursor == null) || (this.connection.implConnection == null) || (this.connection.implConnection.isolationLevel == 1)) {
				throw exceptions.createException(6009);
			}

			if ((columnIndex <= 0) || (columnIndex > columnCount)) {
				throwColumnOutOfRange(columnIndex);
			}

			// Check to see if the rows are sequential access or not.
			if (firstAccessCheck) {
				firstAccessCheck = false;
				sequentialAccess = (cursor.getColumnAccess() == 1);
			}
			if ((columnIndex <= lastColumnIndex) && sequentialAccess) {
				throwColumnReread(columnIndex);
			}
			lastColumnIndex = columnIndex;

			// Check that we're on an actual row.
			if (checkRowState) {
				checkRowAvailable();
			}
			// Close streams left open by earlier getters.
			if (openStreams != null) {
				closeStreams(true);
			}

			// The return value is not used. Any column type is read as type code 20 and converted
			// to SQLXML.
			columns.getColumn(columnIndex).getType();

			int bestFitTypeCall = 20;
			BaseData datacb = cursor.getData(columnIndex,
					bestFitTypeCall);
			lastWasNull = datacb.isNull();
			return ObjectConverters.toSQLXML(datacb, connection, exceptions);
		}
	}

	/**
	 * Retrieves the value of the named column as a java.sql.SQLXML object.
	 */
	public SQLXML getSQLXML(String columnLabel) throws SQLException {
		return getSQLXML(columnIndex(columnLabel));
	}

	/** Updates the designated column with an NClob value */
	public void updateNClob(int columnIndex, java.sql.NClob nClob)
			throws SQLException {
		// An NClob is stored through the Clob path, as type code 20.
		updateClob(columnIndex, nClob);
		return;
	}

	/** Updates the named column with an NClob value */
	public void updateNClob(String columnName, java.sql.NClob nClob)
			throws SQLException {
		updateNClob(columnIndex(columnName), nClob);
		return;
	}

	/** Not supported */
	public void updateRowId(String columnName, java.sql.RowId x)
			throws SQLException {
		String[] args = new String[] { "ResultSet.updateRowId(String columnLabel, RowId x)" };
		throw exceptions.createExceptionWithArgsOnly(6137, args);
	}

	/** Not supported */
	public void updateRowId(int columnIndex, java.sql.RowId x)
			throws SQLException {
		String[] args = new String[] { "ResultSet.updateRowId(int columnIndex, RowId x" };
		throw exceptions.createExceptionWithArgsOnly(6137, args);
	}

	/** Updates the designated column with an SQLXML value */
	public void updateSQLXML(int columnIndex, SQLXML xmlObject)
			throws SQLException {
		synchronized (lock) {
			if ((cursor == null) || (this.connection.implConnection == null) || (this.connection.implConnection.isolationLevel == 1)) {
				throw exceptions.createException(6009);
			}

			if ((columnIndex <= 0) || (columnIndex > columnCount)) {
				throwColumnOutOfRange(columnIndex);
			}

			// If the column isn't updatable, or used on a non-
			// updatable cursor, then scream.
			checkUpdatableColumn(columnIndex);

			// If we're not on the current row, we can't update.
			checkWritable();

			// Close streams left open by earlier getters.
			if (openStreams != null) {
				closeStreams(true);
			}

			// The XML may be the driver's own SqlXmlValue or another implementation.
			Reader is = null;
			// The driver's own SqlXmlValue is read through openReader(). Other SQLXML
			// implementations are read through their character stream.
			if (xmlObject instanceof SqlXmlValue) {
				is = ((SqlXmlValue) xmlObject).openReader();
			} else {
				is = xmlObject.getCharacterStream();
			}

			// Insert the data.
			BaseData implValue = connection.implConnection.createDataWithValue(18,
					NullColumnType.INSTANCE, is);

			// Now store it.
			cursor.updateColumn(columnIndex, implValue);
		}
	}

	/** Updates the named column with an SQLXML value */
	public void updateSQLXML(String columnName, SQLXML xmlObject)
			throws SQLException {
		updateSQLXML(columnIndex(columnName), xmlObject);
	}

	public boolean isWrapperFor(Class<?> iface) {
		return SafeCast.canCast(iface, this);
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		Object wrappedInstance = SafeCast.castOrNull(iface, this);
		if (wrappedInstance == null) {
			throw new SQLException("Cannot unwrap object to class "
					+ iface.getCanonicalName(), "HY000");
		}
		// The cast is unchecked, but castOrNull returned a non-null instance for iface, so the
		// returned object is of that type.
		return (T) wrappedInstance;
	}

	// JDBC 4.1: the value as the given class, when it is one.
	@Override
	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		Object value = getObject(columnIndex);
		if (value == null || type.isInstance(value))
			return type.cast(value);
		throw exceptions.createException(6024);
	}

	@Override
	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
		Object value = getObject(columnLabel);
		if (value == null || type.isInstance(value))
			return type.cast(value);
		throw exceptions.createException(6024);
	}
}
