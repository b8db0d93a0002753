package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Result set that copies every row read from its delegate into a cache, so
 * that rows can be revisited by position.
 */
final public class RowCacheResultSet
	extends DelegatingResultSet {

@Override
public void beginUpdate() throws SQLException {

	super.beginUpdate();
	// Rows are read through position 1, plus one more row ahead, when the update begins.
	fetchAtPosition(1);
}

@Override
public void close()
	throws SQLException {

	super.close();
	// Drops the cached rows so they can be reclaimed once the delegate is closed.
	rowCache =
		null;
}

@Override
public int getScrollType() {

	return ResultSet.TYPE_SCROLL_INSENSITIVE;
}

@Override
public int getColumnAccess() {

	return 2;
}

public void setCurrentRow(int currentRowIn) {

	this.currentRow = currentRowIn;
}

@Override
public boolean fetchAtPosition(int rowIndex)
	throws SQLException {

	boolean retval =
		true;

	// Only rows past those already cached are read, so revisiting a row never reads the delegate
	// again.
	if (rowIndex > fetchedRows) {
		retval = fetchRows(rowIndex - fetchedRows);
	}

	/**
	 * Fetch one row ahead of the requested one
	 */

	if (retval) {
		// The extra row lets the cursor know whether the requested row is the last; its result is
		// ignored, because the requested row was found already.
		if (rowIndex + 1 > fetchedRows) {
			fetchRows(1);
		}
	}

	return retval;
}

private boolean fetchRows(
		int rowsToFetch)
	throws SQLException {

	boolean retval =
		true;

	for (int n =
			0; retval && n < rowsToFetch; n++) {

		/**
		 * Fetch the underlying row
		 */

		if (endReached) {
			// After the delegate has reported its end it is not read again.
			retval =
				false;
		} else {
			retval =
				delegate.next();
		}

		if (retval) {

			/**
			 * Cache row
			 */

			fetchedRows++;
			cacheCurrentRow();
		} else {
			endReached =
				true;
			// The row count becomes known only here, when the delegate runs out of rows.
			maxRowIndex =
				fetchedRows;
		}
	}

	return retval;
}

/**
 * Cache the values of the current row of the delegate.
 *
 * @exception  SQLException
 */

private void cacheCurrentRow()
	throws SQLException {

	int colCount =
				metadata.getCount(0);
	BaseData[] rowVals =
		new BaseData[colCount];
	ColumnInfo colDesc;

	for (int n =
			0; n < colCount; n++) {
		colDesc =
			metadata.getColumn(n + 1);
		// A copy is kept because the delegate reuses its value objects for the next row.
		rowVals[n] =
			delegate.getData(n + 1, colDesc.dataKind).createValueCopy();
	}

	rowCache.add(rowVals);
}

/**
 * Obtain a data field from the result set by column index.
 *
 * @param columnIndex  column index
 * @return             cached value of the current row
 * @param columnType   column type (not used)
 * @exception SQLException
 */
@Override
public BaseData getData(
									int columnIndex, int columnType)
		throws SQLException {

		// Positions start at 1 and the cache list at 0, so row 3 is element 2.
		return rowCache.get(currentRow - 1)[columnIndex - 1];
	}

/**
 * Reads all remaining rows of the delegate into the cache.
 */
@Override
protected boolean supportsFetchDirection(
	int direction)
	throws SQLException {

	// Integer.MAX_VALUE reads until the delegate is exhausted, because the loop stops at the first
	// failed read.
	this.fetchRows(
		Integer.MAX_VALUE);
	return true;
}

private static String footprint = "$Revision$";

private ArrayList<BaseData[]> rowCache =
	new ArrayList<>();
private int fetchedRows;
private boolean endReached;
}
