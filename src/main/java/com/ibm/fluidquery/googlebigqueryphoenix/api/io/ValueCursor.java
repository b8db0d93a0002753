package com.ibm.fluidquery.googlebigqueryphoenix.api.io;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;

/**
 * Interface to value cursors.
 *
 *
 * @version $Revision$
 */
public interface ValueCursor extends DataSource {

	/**
	 * Cursors extend DataSource, so they also expose column metadata and values.
	 */
	static String footprint = "$Revision$";
	/**
	 * Moves to the next value.
	 */
	public boolean next() throws PhoenixException;

	/** void close(); */
	public void close() throws PhoenixException;

	/** boolean wasNull(); */
	public boolean wasNull();

	/** boolean isAtEnd(); */
	public boolean isAtEnd() throws PhoenixException;

	/**
	 * long getLongValue()
	 *
	 * @return value
	 */
	public long getLongValue() throws PhoenixException;
}
