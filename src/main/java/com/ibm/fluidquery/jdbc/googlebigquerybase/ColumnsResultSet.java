/*
 * Serves a ColumnList as a result set with one row per entry. Columns 1 to 4 map to name, type,
 * default value and description, each built through the statement's createDataWithValue.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.sql.SQLException;

public class ColumnsResultSet extends ImplResultSet {

	private static String footprint = "$Revision$";

	public ColumnsResultSet(ColumnList columns) {
		super();
		this.columns = columns;
		currentRow = 0;
		// The row count is fixed at construction; entries added to the list later are not counted.
		maxRowIndex = columns.count();
	}

	/**
	 * Does nothing, so the ColumnList is left as it is.
	 */
	@Override
	public void close() throws SQLException {
	}

	@Override
	public int getColumnAccess() {
		return 2;

	}

	private ColumnList columns;

	@Override
	public BaseData getData(int columnIndex, int userIndex) throws SQLException {
		// currentRow is one-based, so row 1 reads list entry 0.
		ColumnInfo3 col = columns.get(currentRow - 1);

		BaseData data = null;

		switch (columnIndex) {
		case 1:
			data = statement.createDataWithValue(10,
					NullColumnType.INSTANCE, col.name);
			break;
		case 2:
			data = statement.createDataWithValue(4,
					NullColumnType.INSTANCE, col.type);
			break;
		case 3:
			data = statement.createDataWithValue(10,
					NullColumnType.INSTANCE, col.defaultValue);
			break;
		case 4:
			data = statement.createDataWithValue(10,
					NullColumnType.INSTANCE, col.description);
			break;
		}
		// A column index outside 1 to 4 returns null.
		return data;
	}

}
