package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.googlebigqueryutil.GrowableArray;
import com.ibm.fluidquery.googlebigqueryutil.annotation.Metadata;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads the key values of the delegate first and then looks up each row
 * by its key value with a prepared statement.
 */
public final class KeyLookupResultSet extends DelegatingResultSet {

	/**
	 * Constructor for the KeyLookupResultSet object
	 *
	 * @param connectionIn
	 *          connection
	 * @param tableNameIn
	 *          name of the table
	 * @param selectColumnsIn
	 *          string with select columns
	 * @param extraClauseIn
	 *          string with extra clauses
	 * @param keyColumnIn
	 *          name of the key column
	 * @param keyColumnIndexIn
	 *          index of the key column
	 */
	KeyLookupResultSet(final BaseConnection connectionIn, final String tableNameIn,
			final String selectColumnsIn, final String extraClauseIn, final String keyColumnIn, final int keyColumnIndexIn) {
		this.connection = connectionIn;
		this.tableName = tableNameIn;
		this.selectColumns = selectColumnsIn;
		this.extraClause = extraClauseIn;
		this.keyColumn = keyColumnIn;
		this.keyColumnIndex = keyColumnIndexIn;
	}

	/**
	 * Gets the scrollType attribute of the ResultSet object
	 *
	 * @return The scrollType value
	 */
	@Override
	public int getScrollType() {
		return ResultSet.TYPE_SCROLL_SENSITIVE;
	}

	@Override
	public void close() throws SQLException {
		if (keyStatement != null) {
			keyStatement.close();
			keyStatement = null;
			// The delegate belongs to the last lookup result and is dropped along with the
			// statement.
			delegate = null;
		}

		super.close();

		keyValues = null;
	}

	@Override
	public void closeResultSet() throws SQLException {
		if (keyStatement != null) {
			keyStatement = null;
			delegate = null;
		}

		super.closeResultSet();
		keyValues = null;
	}

	/**
	 * Collects the key values of all rows and prepares the lookup statement.
	 *
	 * @exception SQLException
	 */
	@Override
	public void beginUpdate() throws SQLException {

		int index = 0;

		super.beginUpdate();
		this.keyValues = new GrowableArray();

		// Every key value is read before any lookup, so the positions stay fixed even if rows
		// change later.
		while (delegate.fetchAtPosition(index + 1)) {

			keyValues.addElement(
					delegate.getData(
							keyColumnIndex,
							10).getObject());
			index++;
			// Stops at a row count that is already known instead of reading past it.
			if (maxRowIndex != -1 && index == maxRowIndex) {
				break;
			}
		}

		delegate.close();
		delegate = null;
		// The row count is the number of keys collected, so lookups cover exactly these rows.
		maxRowIndex = index;

		StringBuilder stmt =
			new StringBuilder();
		stmt.append("SELECT ");
		stmt.append(selectColumns);
		stmt.append(" FROM ");
		stmt.append(tableName);
		stmt.append(" WHERE ");
		stmt.append(keyColumn);
		stmt.append(" = ? ");

		if (extraClause != null) {
			stmt.append(extraClause);
		}

		// The failover mode and session state are changed only for the prepare and are restored in
		// finally, even when the prepare fails.
		int failoverModeSave = connection.failoverMode;

		try {
			connection.sessionState = 2;
			connection.failoverMode = 0;
			keyStatement =
				connection.prepareStatement(stmt.toString());

			if (keyStatement != null) {
				((BasePreparedStatement) keyStatement).internalStatement = true;
			}
		} finally {
			connection.sessionState = 0;
			connection.failoverMode = failoverModeSave;
		}
	}

	/**
	 * Looks up the row with the key value at the given position.
	 *
	 * @param rowIndex
	 *          row position, starting at 1
	 * @return false if there are no key values, true otherwise
	 * @exception SQLException
	 */
	@Override
	@Metadata(
		author = "devuser",
		description = "2021-05-04",
		label = "89:generated-sql")
	public boolean fetchAtPosition(int rowIndex) throws SQLException {

		try {
			// With no keys there is no row to look up, and elementAt would fail.
			if (keyValues.size() == 0) {
				return false;
			}

			this.noMatch =
				false;
			this.keyStatement.setObject(
				1,
				this.keyValues.elementAt(rowIndex - 1));
			this.delegate =
				null;

			BigQueryResultSet rs;
			connection.sessionState =
				2;
			rs =
				(BigQueryResultSet) this.keyStatement.executeQuery();

			if (rs.next()) {
				this.delegate =
					rs.cursor;
			} else {
				// A key without a matching row, for example a deleted one, still counts as a
				// position; noMatch marks it and delegate stays null.
				this.noMatch =
					true;
			}

			connection.sessionState =
				0;
			return true;
		} catch (SQLException ex) {
			// The session state is also reset on failure, so it never keeps the value set above.
			connection.sessionState =
				0;
			throw ex;
		}
	}

	@Override
	protected void refreshRow() throws SQLException {
		// Runs the lookup again for the same key to reread the current row.
		fetchAtPosition(
			currentRow);
	}

	/**
	 * Returns true if the last lookup found no row for its key value.
	 *
	 * @return true if no row matched
	 * @exception SQLException
	 */
	@Override
	public boolean isOnInsertRow() throws SQLException {
		return noMatch;
	}

	/**
	 * Obtain a data field from the result set by column index.
	 *
	 * @param columnIndex
	 *          column index
	 * @param ordinalColumnType
	 *          column type
	 * @return data field
	 * @exception SQLException
	 */
	@Override
	public BaseData getData(int columnIndex, int ordinalColumnType) throws SQLException {
		return delegate.getData(columnIndex, ordinalColumnType);
	}

	private static String footprint = "$Revision$";

	private BaseConnection connection;
	private GrowableArray keyValues;
	private PreparedStatement keyStatement;
	private String tableName;
	private String keyColumn;
	private int keyColumnIndex;
	private String selectColumns;
	private String extraClause;
	private boolean noMatch;
}
