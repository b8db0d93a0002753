package com.ibm.fluidquery.googlebigqueryphoenix.jdbc;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.ProtocolException;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.navigator.DelegatingNavigator;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.navigator.RowCursor;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.result.Result;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.result.ResultMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.result.ResultTypes;
import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseConnection;
import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseData;
import com.ibm.fluidquery.jdbc.googlebigquerybase.ImplResultSet;

import java.sql.SQLException;

/**
 * Result set implementation that reads its rows from a bound result.
 */
public class ColumnarResult extends ImplResultSet {
	/** Revision keyword of this source file. */
	static String footprint = "$Revision$";
	/** The result this set is bound to. */
	private Result result;
	/** Cursor with the query result. */
	private ResultMetadata cursor;
	/**
	 * The navigator used to iterate through the result.
	 */
	private RowCursor navigator;
	/** Type of the bound result. */
	private int resultType;
	/** Number of rows fetched so far. */
	private int rowCount;
	/**
	 * Reset by close(), together with the row count.
	 */
	private boolean exhausted;
	/** Column descriptions for this result set. */
	private CloudResultConfig[] columns;

	/** The connection that produced this result. */
	ConnectionStringWriter connection;


		/**
		 * The implConnection of the base connection is cast to ConnectionStringWriter, so any
		 * other type throws ClassCastException here.
		 */
		ColumnarResult(BaseConnection a_connection) {
			connection = (ConnectionStringWriter) a_connection.implConnection;
		}

	/**
	 * Binds this result set to the given result, cursor and columns.
	 * 
	 * @param xaResult
	 *            The result to which this result set must be bound.
	 */
	void bindResult(Result xaResult, ResultMetadata a_cursor, CloudResultConfig[] a_cols) {
		result = xaResult;
		cursor = a_cursor;
		columns = a_cols;
		navigator = xaResult.getNavigator();
		// Only results of kind 3 in mode 1 wrap their navigator so it can be driven through the
		// session.
		if( result.getResultType() == 3 && result.mode==1 ) {
			navigator = new DelegatingNavigator(connection.session, navigator);
		}
		resultType = result.getResultType();
	}

	@Override
	public void close() throws SQLException {
		super.close();
		try {
			// A shared result is released through the session by handle; any other result closes
			// its own navigator.
			if (navigator != null && ResultTypes.isShared(resultType)) {
				connection.session.release(navigator.getHandle());
			} else if (navigator != null) {
				navigator.close();
			}
		} catch (ProtocolException e) {
			// Protocol errors become SQLExceptions; if one is thrown, the fields below are not
			// cleared.
			throw connection.wrapServerException(e);
		}
		result = null;
		navigator = null;
		columns = null;
		exhausted = false;
		rowCount = 0;
	}

	@Override
	public int getColumnAccess() {
		return 2;
	}

	@Override
	public boolean fetchAtPosition(int a_pos) throws SQLException {
		try {
			if (result == null) {
				return false;
			}
				// The cursor is set again before every fetch; a_pos is not used, so rows are read
				// strictly in order.
				navigator.setCursor(cursor);
			boolean haveData = navigator.next();
			if (haveData) {
				Object[] o = navigator.getRow();
				// Each row value goes into the column setter of the same index, so the row must
				// have at least columns.length values.
				int count = columns.length;
				for (int i = 0; i < count; i++) {
					columns[i].binder.setValue(o[i]);
				}
				rowCount++;
			}
			return haveData;
		} catch (ProtocolException p) {
			throw connection.wrapServerException(p);
		}
	}

	@Override
	public BaseData getData(int a_col, int a_type) throws SQLException {
		// Columns are 1-based here, so index 1 reads columns[0]; a_type is not used.
		return columns[a_col - 1].valueObject;
	}
}
