package com.ibm.fluidquery.googlebigqueryphoenix.api.io;

import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata;

/**
 * A struct-like class to store a column value together with its column
 * metadata.
 *
 *
 * @version $Revision$
 */
public class ColumnValue
{

	/** The column returned for an item */
	private ColumnMetadata column;

	/** The value */
	private Object value;

	/**
	 * Constructor.
	 *
	 * @param column the column returned for an item
	 * @param value the value
	 */
	public ColumnValue(ColumnMetadata column, Object value)
	{
		this.column = column;
		this.value = value;
	}

	/**
	 * Returns the column returned for an item.
	 *
	 * @return the column returned for an item
	 */
	public ColumnMetadata getColumn()
	{

		return column;
	}

	/**
	 * Returns the value.
	 *
	 * @return the value
	 *
	 */
	public Object getValue()
	{

		return value;
	}

	/**
	 * Appends the value
	 *
	 * @param sb a string buffer
	 */
	public void appendTo(StringBuilder sb)
	{

		// The column and its spec must be non-null. The value may be null and is then written as
		// "null".
		sb.append(column.getColumnSpec().getName());
		sb.append("=");
		sb.append(value);
	}
}
