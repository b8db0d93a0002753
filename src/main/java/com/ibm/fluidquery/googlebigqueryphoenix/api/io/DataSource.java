package com.ibm.fluidquery.googlebigqueryphoenix.api.io;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.AbstractField;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaObject;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.DataType;

/**
 * A common interface to the objects used to consume and transmit data. A data
 * source has a width, a number of columns, column cursors and nested data
 * sources.
 *
 *
 * @version $Revision$
 */
public interface DataSource
{

	/**
	 * Three widths exist: the column count, the flattened width, and the type count. They can
	 * differ for nested data.
	 */
	static String footprint = "$Revision$";
	/**
	 * Returns the "persistent width", that is, the column count.
	 *
	 * @return the column count
	 */
	public int getColumnCount();

	/**
	 * Returns the "recursive width", that is, the overall column count if the
	 * source were to be flattened.
	 *
	 * @return the column count
	 */
	public int getWidth();

	/**
	 * Returns the "type width", that is, the number of column types.
	 *
	 * @return the type count
	 */
	public int getTypeCount();

	/**
	 * Returns a cursor for the nth column or <code>null</code>.
	 */
	public ValueCursor getCursor(int n) throws PhoenixException;

	/**
	 * Returns a nested data source if a nested object or array exists.
	 *
	 * @return a nested source, or <code>null</code>
	 */
	public NestedSource getNested(int n) throws PhoenixException;

	/**
	 * Returns the metadata for a column.
	 *
	 * @param n a column ordinal
	 * @return the metadata for that column
	 */
	public AbstractField getField(int n);

	/**
	 * Returns the metadata for this object, or <code>null</code>.
	 *
	 * @return the metadata for this object
	 */
	public MetaObject getMetaObject();

	/**
	 * Returns the nth value.
	 *
	 * @param n = value ordinal id, in column count order
	 */
	public Object getValue(int n) throws PhoenixException;

	/**
	 * Returns the nth value as the given type.
	 *
	 * @param n = value ordinal id, in column count order
	 * @param scope the requested type
	 * @throws PhoenixException
	 */
	public Object getValueAs(int n, DataType scope) throws PhoenixException;

}
