/*
 * Adds row update, delete and insert to a delegate result set that only supplies data, by building
 * SQL text and executing it as prepared statements. Values read through getData are copied into
 * cachedValues with a flag per column, and those copies, not the delegate, later supply the WHERE
 * clause that locates the row. Values set through updateColumn wait in updateValues until
 * updateRow or insertRow sends them, and every cursor move drops both the flags and the pending
 * values. Each kind of statement is kept and reused while the set of bound columns recorded in its
 * keyInfo array stays the same; otherwise executeKeyedStatement builds and prepares it again.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.googlebigqueryutil.ScaledDecimal;
import com.ibm.fluidquery.googlebigqueryutil.StringUtils;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Updatable result set that writes changes back with generated UPDATE,
 * DELETE and INSERT statements on the key columns of the row.
 */
final public class UpdatableResultSet
	extends DelegatingResultSet {

/**
 * The delegate result set only provides data - the updatable
 * result set adds the update / delete / insert capability.
 *
 * @param conn - a connection to the database
 * @param tableName - name of the table being selected
 * @param columnMetadataIn - column descriptors of the row
 * @param quoteChar - quote used around column names
 * @param keyColumn - index of the column that is written without quotes
 */

UpdatableResultSet(
	BaseConnection conn,
	String tableName,
	ColumnDescriptors columnMetadataIn,
	String quoteChar,
	int keyColumn)
	throws SQLException {

	// keyColumn is compared with zero-based column positions when the WHERE clause is built, so
	// that one column's name is written without quotes.
	this.connection =
		conn;
	this.tableName =
		tableName;
	this.rowMetadata =
		columnMetadataIn;
	this.quoteString =
		quoteChar;
	this.insertMode =
		false;
	this.rowIdIndex =
		keyColumn;
}

@Override
public void close()
	throws SQLException {

	// The delegate is closed first; the three prepared statements are closed only if they were
	// ever built.
	super.close();

	if (updateStatement != null) {
		updateStatement.close();
	}

	if (deleteStatement != null) {
		deleteStatement.close();
	}

	if (insertStatement != null) {
		insertStatement.close();
	}
}

@Override
public void closeResultSet()
	throws SQLException {

	// Only the delegate is passed on, so the prepared statements stay open until close.
	delegate.closeResultSet();
}

@Override
public int getConcurrency() {

	return ResultSet.CONCUR_UPDATABLE;
}

@Override
public BaseData getData(
									int columnIndex, int columnType)
		throws SQLException {

		BaseData value;

		// A pending update value wins over the row's own data, so a caller reads back what it just
		// set.
		if (updateValues != null && updateValues[columnIndex - 1] != null) {
			return updateValues[columnIndex - 1];
		}

		// On the insert row only updated columns hold values, so reading any other column raises
		// error 6102 with the column number.
		if (insertMode) {
			String[] args =
				new String[1];
			args[0] =
				Integer.toString(
					columnIndex);
			throw exceptions.createExceptionWithArgsOnly(
					6102,
					args);
		}

		// For a delegate whose column access is 1, the key columns to the left are read first, so
		// they are still cached when the WHERE clause needs them.
		if (delegate.getColumnAccess() == 1) {
			fillColumnsBefore(
				columnIndex);
		}

		value =
			delegate.getData(columnIndex, columnType);
		allocateCache();
		ColumnInfo colDesc;

		// The cache slot is replaced only when it is empty or cannot hold the new value's type;
		// otherwise the existing object is refilled with populate.
		if (cachedValues[columnIndex - 1] == null ||
				cachedValues[columnIndex - 1].isCompatible(
					value.getType()) ==
						false) {
			colDesc =
				rowMetadata.getColumn(
						columnIndex);
			cachedValues[columnIndex - 1] =
				connection.implConnection.createDataInstance(
					value.getType(),
					colDesc);
		}

		cachedValues[columnIndex - 1].populate(
			value);
		cachedFlags[columnIndex - 1] =
			true;
		// The caller gets the delegate's value itself, while the copy in cachedValues is what a
		// later update or delete binds as the key.
		return value;
	}

private void fillColumnsBefore(
	int columnIndex)
	throws SQLException {

	allocateCache();
	BaseData value;
	ColumnInfo colDesc;
	// After the decrement the loop covers columns 1 to columnIndex-1; a call with 5 reads key
	// columns 1 to 4 and leaves column 5 to the caller.
	columnIndex--;
	for (int i =
		0; i < columnIndex; i++) {

		// Only key columns not yet cached are read, so each column is fetched from the delegate at
		// most once per row.
		if (cachedFlags[i] == false && rowMetadata.getColumn(
					(i + 1)).key == true) {
			colDesc =
				rowMetadata.getColumn(
						i + 1);
			int colType =
				colDesc.dataKind;
			value =
				delegate.getData(
					i + 1,
					colType);

			if (cachedValues[i] == null || cachedValues[i].isCompatible(
						colType) ==
							false) {
				cachedValues[i] =
					connection.implConnection.createDataInstance(
						value.getType(),
						colDesc);
			}

			cachedValues[i].populate(
				value);
			cachedFlags[i] =
				true;
		}
	}
}

@Override
public void updateColumn(
	int columnIndex,
	BaseData value)
	throws SQLException {

	if (delegate.getColumnAccess() == 1 && !insertMode) {
		// Passing columnIndex+1 makes the fill include the updated column itself, so its original
		// value is cached before the new one hides it.
		fillColumnsBefore(
			columnIndex + 1);
	}

	allocateUpdateValues();
	updateValues[columnIndex - 1] =
		value;
}

@Override
public void updateRow()
	throws SQLException {

	allocateKeyInfo();
	allocateUpdateValues();

	// With no pending values no statement is built, because an UPDATE with an empty set list would
	// not be valid.
	if (countUpdateValues() == 0) {
		return;
	}

	// For updates of columns a and c with key k this builds UPDATE t set "a" = ? , "c" = ? WHERE
	// "k" = ? when the quote string is a double quote.
	updateStatement =
		executeKeyedStatement(
			updateStatement,
			updateKeyInfo,
			"UPDATE " + tableName + " set ",
			" = ? ",
			true,
			"",
			"WHERE ",
			6057,
			6056);
}

@Override
public void moveToCurrentRow()
	throws SQLException {

	this.insertMode =
		false;

	if (updateValues == null) {
		return;
	}

	// The array is kept and only its slots are cleared, so later updates reuse it without
	// reallocating.
	for (int n =
		0; n < updateValues.length; n++) {
		updateValues[n] =
			null;
	}
}

@Override
public void deleteRow()
	throws SQLException {

	allocateKeyInfo();

	// With no value separator no set list is written, giving DELETE FROM t followed by a space and
	// the WHERE clause on the key columns.
	this.deleteStatement =
		executeKeyedStatement(
			deleteStatement,
			deleteKeyInfo,
			"DELETE FROM " + tableName,
			null,
			false,
			" ",
			" WHERE ",
			6057,
			6059);
}

@Override
public void cancelRowUpdates()
	throws SQLException {

	moveToCurrentRow();
	// Leaves insertMode false, while moveToInsertRow below sets it to true; both first clear
	// pending updates.
	this.insertMode =
		false;
}

@Override
public void moveToInsertRow()
	throws SQLException {

	moveToCurrentRow();
	this.insertMode =
		true;
}

@Override
public void insertRow()
	throws SQLException {

	allocateKeyInfo();
	String stmt =
		"INSERT INTO " + tableName;

	allocateUpdateValues();
	int rowWidth =
		rowMetadata.getCount(
				1);
	boolean columnsPrinted =
		false;

	// An insert with no set columns falls back to the connection's insert style; with style 3 and
	// three columns the text is INSERT INTO t values (default,default,default ).
	if (countUpdateValues() == 0) {

		switch (this.connection.implConnection.getInsertStyle()) {

		case 1: {
			stmt +=
				" default values";
			break;
		}

		case 2: {
			stmt +=
				" values ()";
			break;
		}

		case 3: {
			stmt +=
				" values (";
			int n =
				rowMetadata.getCount(
						1);

			for (int i =
				0; i < n; i++) {

				if (i != 0) {
					stmt +=
						",";
				}

				stmt +=
					"default";
			}

			stmt +=
				" )";
			break;
		}

		case 4: {
			stmt +=
				" values (";
			int n =
				rowMetadata.getCount(
						1);

			for (int i =
				0; i < n; i++) {

				if (i != 0) {
					stmt +=
						",";
				}

				stmt +=
					"NULL";
			}

			stmt +=
				" )";
			break;
		}

		// Any other insert style has no form for an empty row and raises error 6076.
		default: {
			throw statement.connection.exceptions.createException(
					6076);
		}
		}

		// An empty value separator and terminator leave the finished text unchanged, and a null
		// key clause means no WHERE part and no key parameters.
		insertStatement =
			executeKeyedStatement(
				insertStatement,
				insertKeyInfo,
				stmt,
				"",
				false,
				"",
				null,
				6062,
				0);
		return;
	}

	stmt +=
		" (";
	ColumnInfo colDesc;

	// Only columns with a pending value are named, in column order, which is the same order in
	// which executeKeyedStatement binds their parameters.
	for (int i =
		0; i < rowWidth; i++) {
		colDesc =
			rowMetadata.getColumn(
				i + 1);

		if (updateValues[i] != null) {

			if (columnsPrinted) {
				stmt +=
					", ";
			} else {
				columnsPrinted =
					true;
			}

			stmt +=
				quoteString + colDesc.name + quoteString;
		}
	}

	stmt +=
		") VALUES (";
	// Each pending value adds "? " plus a comma before all but the last, so two values give VALUES
	// (? , ? ).
	insertStatement =
		executeKeyedStatement(
			insertStatement,
			insertKeyInfo,
			stmt,
			"? ",
			false,
			")",
			null,
			6062,
			0);
}

/**
 * Builds or reuses one prepared statement, binds the update values and then the non-null cached
 * key values, and executes it. The statement is returned so the caller can keep it; the keyInfo
 * array records which columns it binds. Exactly one affected row is success; more than one adds
 * warning multiRowCode to the row buffer, and none raises updateCode.
 */
public PreparedStatement executeKeyedStatement(
	PreparedStatement stmt,
	int[] keyInfo,
	String clause,
	String valueSeparator,
	boolean forcefill,
	String terminator,
	String keyClause,
	int updateCode,
	int multiRowCode)
	throws SQLException {

	ColumnInfo colDesc =
		null;
	boolean rebuild =
		false;
	int x;
	int k;
	int n;
	int m;
	int w;
	int w2;
	int updateCount;

	w =
		0;
	updateCount =
		countUpdateValues();
	n =
		0;
	w2 =
		0;
	k =
		0;

	/**
	 * Number of columns in the row
	 */

	m =
		rowMetadata.getCount(
				0);

	/**
	 * Build the keys
	 */

	if (keyClause != null) {

		/**
		 * For keyed operations, fill all the columns in the underlying
		 * resultset in the right order by referencing each column
		 */

		fillColumnsBefore(
			m + 1);
		// n bounds the "and " joins, so none follows the last key column.
		n =
			rowMetadata.getCount(
					3);
	}

	// The SQL text is built only when there is no statement yet or the bound columns differ from
	// the ones recorded in keyInfo.
	rebuild =
		needsNewStatement(
			stmt,
			keyInfo);

	if (rebuild) {
		for (x =
			0; x < m; x++) {
			colDesc =
				rowMetadata.getColumn(
					x + 1);

			/**
			 * Update clauses
			 */

			if (valueSeparator != null && x < updateValues.length && updateValues[x] != null) {
				boolean needSeparator =
					true;

				/**
				 * Output the column name to the query string
				 */

				if (forcefill) {
					// Only UPDATE needs column names before each separator; INSERT has already
					// listed its names in the clause.
					clause +=
						quoteString + StringUtils.trimMode(
							colDesc.name,
							2) + quoteString;
				}

				clause +=
					valueSeparator;

				/**
				 * Output a separator if needed
				 */

				w++;

				// w counts update values written so far, so a comma goes between values but not
				// after the last.
				if (w < updateCount && needSeparator) {
					clause +=
						", ";
				}
			}

			if (keyClause != null) {

				/**
				 * Where clauses
				 */

				if (colDesc.key) {

					/**
					 * The row id column is written without quotes
					 */

					if (rowIdIndex == x) {
						keyClause +=
							StringUtils.trimMode(
								colDesc.name,
								2);
					}

					/**
					 * Quote all other column names
					 */

					else {
						keyClause +=
							quoteString + StringUtils.trimMode(
								colDesc.name,
								2) + quoteString;
					}

					// A key whose cached value is null is matched with IS NULL and gets no
					// parameter, since = ? would never match a null.
					if (cachedFlags[x] == true && cachedValues[x].isNull()) {
						keyClause +=
							" IS NULL ";
					} else {
						keyClause +=
							" = ? ";
					}

					if (k < n - 1) {
						keyClause +=
							"and ";
					}

					k++;
				}
			}
		}

		clause +=
			terminator;

		if (keyClause != null) {
			clause +=
				keyClause;
		}

		if (stmt != null) {
			stmt.close();
		}

		// The statement pool is switched off while preparing and then restored, so this generated
		// statement is prepared directly.
		StatementPool pool =
			this.connection.statementPool;
		this.connection.statementPool =
			null;
		stmt =
			this.connection.prepareStatement(
				clause);
		this.connection.statementPool =
			pool;
		rebuild =
			true;
	}

	/**
	 * set the bound variable values
	 */

	w =
		0;
	w2 =
		0;
	k =
		0;

	// The binding loop visits columns in the same order as the building loop, so parameter numbers
	// match the placeholders.
	for (int i =
		0; i < m; i++) {
		colDesc =
			rowMetadata.getColumn(
				i + 1);

		/**
		 * Update clauses
		 */

		if (valueSeparator != null && i < updateValues.length && updateValues[i] != null) {
			setParameter(
				stmt,
				w + 1,
				updateValues[i],
				colDesc,
				false);
			w++;
		}

		if (keyClause != null) {

			/**
			 * Where clauses
			 */

			if (cachedFlags[i] == true && colDesc.key == true && cachedValues[i].isNull() == false) {
				// Key parameters follow the update values, which only a statement with a value
				// separator binds.
				setParameter(
					stmt,
					(valueSeparator != null ? updateCount : 0) + w2 + 1,
					cachedValues[i],
					colDesc,
					true);
				w2++;
			}
		}
	}

	/**
	 * Remember the bound columns for the next call
	 */

	fillKeyInfo(
		keyInfo);

	int val =
		0;

	/**
	 * Execute the statement
	 */

	try  {
		val =
			stmt.executeUpdate();
	} catch (SQLException sqlex) {

		// The caller keeps its previous statement, closed above, so the next call must build anew.
		if (rebuild) {
			stmt.close();
			// Setting the count to -1 makes it differ from any column count, so needsNewStatement
			// forces a rebuild on the next call.
			keyInfo[0] =
				-1;
		}

		throw statement.connection.exceptions.chainExceptionWithCode(
			sqlex,
			updateCode);
	}

	// A keyed statement that matched several rows is not an error here; only the warning records
	// the count.
	if (val > 1) {
		String[] args =
			new String[1];
		args[0] =
			Integer.toString(
				val);
		rowBuffer.addWithArgs(
			multiRowCode,
			args);
	} else if (val != 1) {

		if (rebuild) {
			stmt.close();
			keyInfo[0] =
				-1;
		}

		throw statement.connection.exceptions.createException(
			updateCode);
	}

	/**
	 * Return the statement so that it can be reused
	 */

	return stmt;
}

private void allocateCache() {

	// The cache is created once, on first use, sized by getCount(0); later rows reuse it after
	// clearCache resets the flags.
	if (cachedValues == null) {
		int rowWidth =
			rowMetadata.getCount(
					0);
		this.cachedValues =
			new BaseData[rowWidth];
		this.cachedFlags =
			new boolean[rowWidth];
	}
}

private void allocateUpdateValues() {

	if (updateValues == null) {
		updateValues =
			new BaseData[rowMetadata.getCount(
					1)];
	}
}

private void allocateKeyInfo() {

	int m;
	// Two entries per column plus slot 0 for the count, enough for one update entry and one cached
	// entry per column.
	m =
		rowMetadata.getCount(
				0) * 2 + 1;

	if (deleteKeyInfo == null) {
		deleteKeyInfo =
			new int[m];
		deleteKeyInfo[0] =
			0;
	}

	if (insertKeyInfo == null) {
		insertKeyInfo =
			new int[m];
		insertKeyInfo[0] =
			0;
	}

	if (updateKeyInfo == null) {
		updateKeyInfo =
			new int[m];
		updateKeyInfo[0] =
			0;
	}
}

private int countUpdateValues() {

	int retval =
		0;

	if (updateValues != null) {
		for (int i =
			0; i < updateValues.length; i++) {

			if (updateValues[i] != null) {
				retval++;
			}
		}
	}

	return retval;
}

/**
 * Counts every cached non-null value, matching the entries that fillKeyInfo writes with the 10000
 * offset.
 */
private int countCachedValues() {

	int retval =
		0;

	if (cachedValues != null) {
		for (int i =
			0; i < cachedValues.length; i++) {

			if (cachedFlags[i] == true &&
					cachedValues[i].isNull() == false) {
				retval++;
			}
		}
	}

	return retval;
}

private void setParameter(
	PreparedStatement stmt,
	int index,
	BaseData value,
	ColumnInfo colDesc,
	boolean keyColumn)
	throws SQLException {

	ScaledDecimal tmpDecimal =
		null;
	LengthLimitedStream istream;
	LengthLimitedReader rdr;

	/**
	 * Bind the value
	 */

	if (value.isNull()) {
		// A null value is bound with the column's declared type from its descriptor, since the
		// value carries none.
		stmt.setNull(
			index,
			colDesc.getType());
	} else {

		switch (value.getType()) {

		case 14: {

			/**
			 * Get the buffer
			 */

			istream =
				(LengthLimitedStream) value.getBinaryStream(-1,
						this.connection,
						statement.connection.exceptions);
			stmt.setBinaryStream(
				index,
				istream,
				(int) istream.totalLength);
			break;
		}

		case 15: {
			istream =
				(LengthLimitedStream) value.getAsciiStream(-1,
						this.connection,
						statement.connection.exceptions);
			stmt.setAsciiStream(
				index,
				istream,
				(int) istream.totalLength);
			break;
		}

		case 16:
		case 17:
		case 18: {
			rdr =
				(LengthLimitedReader) value.getCharacterStream(-1,
						this.connection,
						statement.connection.exceptions);
			stmt.setCharacterStream(
				index,
				rdr,
				(int) rdr.declaredLength);
			break;
		}

		case 21: {
			tmpDecimal =
				(ScaledDecimal) value.getObject();
			// Decimal values are bound with their unscaled value and scale, so no digit is lost.
			stmt.setBigDecimal(
				index,
				java.math.BigDecimal.valueOf(tmpDecimal.getValue(), tmpDecimal.getScale()));
			break;
		}

		case 107:
		case 119: {
			// Both value types are bound as timestamps, converted through the value's
			// TimestampValue.
			stmt.setTimestamp(
				index,
				value.getTimestamp(
					93,
					statement.connection.exceptions).toTimestamp());
			break;
		}

		default: {
			Object obj =
				value.getObject();

			// Other values go through setObject, with a TimestampValue first turned into a
			// timestamp object.
			if (obj instanceof TimestampValue) {
				obj =
					((TimestampValue) obj).toTimestamp();
			}

			stmt.setObject(
				index,
				obj);
			break;
		}
		}
	}

	int scale =
		colDesc.getScale();

	// A non-zero column scale is set on the bound parameter after the value is bound.
	if (scale != 0) {
		((BasePreparedStatement) stmt).currentParams.getInParameter(
			index).scale =
				scale;
	}

	// For columns of type SQLXML the parameter's SQL type is overridden after binding.
	if (colDesc.type == java.sql.Types.SQLXML) {
		((BasePreparedStatement) stmt).currentParams.getInParameter(
			index).sqlType =
				2009;
	}
}

private boolean needsNewStatement(
	PreparedStatement stmt,
	int[] keyInfo) {

	// A missing statement always needs building.
	if (stmt == null) {
		return true;
	}

	int x;

	/**
	 * Check that the number of bound data columns has not changed in
	 * number from the previous pass
	 */

	if (keyInfo[0] != countUpdateValues() + countCachedValues()) {
		// keyInfo[0] holds the number of recorded entries, so any change in how many values are
		// bound forces a rebuild.
		return true;
	}

	/**
	 * For all update values, compare current structure to old structure
	 */

	if (updateValues != null) {
		for (int i =
			0; i < updateValues.length; i++) {

			/**
			 * Check bindings of update values
			 */

			if (updateValues[i] != null) {
				// Each pending update column must appear among the recorded entries; if the search
				// runs to the end it was not bound before.
				for (x =
					0; x < keyInfo[0]; x++) {

					if (keyInfo[x + 1] == i) {
						break;
					}
				}

				if (x == keyInfo[0]) {
					return true;
				}
			}
		}
	}

	/**
	 * For all cached values, check the structure is the same as before
	 */

	if (cachedValues != null) {
		for (int i =
			0; i < cachedValues.length; i++) {

			/**
			 * Check bindings of cached key values
			 */

			if (cachedFlags[i] == true && cachedValues[i].isNull() == false) {
				for (x =
					0; x < keyInfo[0]; x++) {

					// Cached entries are recorded with 10000 added, so column 2 as a key is 10002
					// and is never confused with update column 2.
					if (keyInfo[x + 1] == i + 10000) {
						break;
					}
				}

				if (x == keyInfo[0]) {
					return true;
				}
			}
		}
	}

	return false;
}

private void fillKeyInfo(
	int[] keyInfo) {

	int i;
	int m;
	// With updates on columns 0 and 2 and non-null cached values on 0 and 1 the result is [4, 0,
	// 2, 10000, 10001].
	i =
		1;

	if (updateValues != null) {
		for (m =
			0; m < updateValues.length; m++) {

			if (updateValues[m] != null) {
				keyInfo[i] =
					m;
				i++;
			}
		}
	}

	if (cachedValues != null) {
		for (m =
			0; m < cachedValues.length; m++) {

			if (cachedFlags[m] == true && cachedValues[m].isNull() == false) {
				keyInfo[i] =
					m + 10000;
				i++;
			}
		}
	}

	keyInfo[0] =
		i - 1;
}

/**
 * Only the flags are reset, so cached objects stay for reuse, while pending updates are dropped
 * entirely.
 */
private void clearCache() {

	if (cachedFlags != null) {
		for (int i =
			0; i < cachedFlags.length; i++) {
			cachedFlags[i] =
				false;
		}
	}

	updateValues =
		null;
}

@Override
public boolean fetchAtPosition(
	int rowIndex)
	throws SQLException {

	// Each move clears the cache first, so key values from the previous row are never used to
	// locate the new one.
	clearCache();
	return delegate.fetchAtPosition(rowIndex);
}

@Override
protected boolean next()
	throws SQLException {

	clearCache();
	return this.delegate.next();
}

@Override
protected boolean previous()
	throws SQLException {

	clearCache();
	return this.delegate.previous();
}

@Override
protected boolean absolute(
	int rowIndex)
	throws SQLException {

	clearCache();
	return this.delegate.absolute(rowIndex);
}

@Override
protected boolean relative(
	int rows)
	throws SQLException {

	clearCache();
	return this.delegate.relative(rows);
}

@Override
protected void refreshRow()
	throws SQLException {

	this.delegate.refreshRow();
}

@Override
protected boolean first()
	throws SQLException {

	clearCache();
	return this.delegate.first();
}

@Override
protected boolean last()
	throws SQLException {

	clearCache();
	return this.delegate.last();
}

@Override
protected void beforeFirst()
	throws SQLException {

	clearCache();
	this.delegate.beforeFirst();
}

@Override
protected void afterLast()
	throws SQLException {

	clearCache();
	this.delegate.afterLast();
}

@Override
protected boolean isBeforeFirst()
	throws SQLException {

	// Position queries pass straight to the delegate and leave cached and pending values as they
	// are.
	return this.delegate.isBeforeFirst();
}

@Override
protected boolean isAfterLast()
	throws SQLException {

	return this.delegate.isAfterLast();
}

@Override
protected boolean isFirst()
	throws SQLException {

	return this.delegate.isFirst();
}

@Override
protected boolean isLast()
	throws SQLException {

	return this.delegate.isLast();
}

@Override
protected int getRow()
	throws SQLException {

	return this.delegate.getRow();
}

@Override
protected boolean hasCurrentRow()
	throws SQLException {

	return this.delegate.hasCurrentRow();
}

@Override
protected int getCurrentRowIndex()
	throws SQLException {

	return this.delegate.getCurrentRowIndex();
}

private static String footprint = "$Revision$";

private String tableName;

private ColumnDescriptors rowMetadata;

/**
 * cachedValues holds copies of values read from the current row; cachedFlags tells which slots
 * belong to this row.
 */
private BaseData cachedValues[];

private boolean cachedFlags[];

/**
 * updateValues holds values set by updateColumn, indexed from zero, until a move or
 * moveToCurrentRow clears them.
 */
private BaseData updateValues[];

private BaseConnection connection;

private PreparedStatement updateStatement;

private PreparedStatement deleteStatement;

private PreparedStatement insertStatement;

/**
 * Each keyInfo array belongs to one statement kind and describes the columns that statement last
 * bound.
 */
private int updateKeyInfo[];

private int deleteKeyInfo[];

private int insertKeyInfo[];

boolean insertMode;

String quoteString;

/**
 * rowIdIndex is the zero-based column whose name is written unquoted in the WHERE clause.
 */
private int rowIdIndex;
}
