package com.ibm.fluidquery.googlebigqueryphoenix.api.io;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.ProtocolException;

/**
 * Cursor interface.
 *
 *
 * @version $Revision$
 */
public interface RowCursor {

	/**
	 * Column accessors take an id. Whether ids are zero-based or one-based is left to
	 * implementations, and callers must match them.
	 */
	static String footprint = "$Revision$";

	/**
	 * returns number of columns in the row
	 *
	 * @return number of columns in the row
	 */
	public int getColumnCount();

	/**
	 * return the column type
	 * @param id column id
	 *
	 * @return column type
	 *
	 */
	public int getColumnType(int id);

	/**
	 * return the column size
	 * @param id column id
	 *
	 * @return column size
	 */
	public int getColumnSize(int id);

	/**
	 * return the column scale
	 *
	 * @return column scale
	 */
	public int getColumnScale(int id);

	/**
	 * return the column precision
	 *
	 * @return column precision
	 */
	public int getColumnPrecision(int id);

	/**
	 * return the column nullability
	 *
	 * @return column nullability
	 */
	public int getColumnNullable(int id);

	/**
	 * return the column name
	 *
	 * @return column name
	 */
	public String getColumnName(int id);

	/**
	 * moves internal position to the next row
	 *
	 * @return true if next row exists, false otherwise
	 *
	 * @throws ProtocolException
	 */
	public boolean next() throws ProtocolException;

	/**
	 * returns the value of nth column of the current row
	 *
	 * @param i - index of the column
	 * @return value of the nth column of the current row
	 *
	 * @throws ProtocolException
	 */
	public Object getValue(int i) throws ProtocolException;

	/**
	 * Closes the cursor.
	 *
	 * @throws ProtocolException
	 */
	public void close() throws ProtocolException;

	/**
	 * Returns the row count.
	 *
	 * @return the row count
	 */
	public int getRowCount();
}
