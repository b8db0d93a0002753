package com.ibm.es.nuvo.backup.jdbc;

import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A simple <code>Iterator</code> over the <code>InputStream</code>s from the 
 * rows of the <code>ResultSet</code> argument. The client is responsible for ensuring
 * the <code>ResultSet</code> has an unexhausted iterator. The iterator will step beyond the last row when 
 * it is emptied.
 *
 */
class ResultSetInputStreamIterator implements Iterator<InputStream> {

	/**
	 * Create an iterator for a specified <code>ResultSet</code>.
	 * @param resultSet <code>ResultSet</code> from which the iterator makes <code>InputStream</code>s.
	 * <code>resultSet</code> must not be <code>null</code>.
	 * @param columnIndex column index in <code>resultSet</code> from which <code>InputStream</code>s are constructed.
	 * @throws SQLException if an SQL error occurs
	 */
	public ResultSetInputStreamIterator(ResultSet resultSet, int columnIndex) throws SQLException {
		super();
		this.resultSet = resultSet;
		this.columnIndex = columnIndex;
		// The first row is fetched here, so hasNext is correct before any call to next().
		// nextNeeded starts false, so this row is not skipped.
		this.hasMore = this.resultSet.next();
	}
	
	/**
	 * @return <code>true</code> if and only if there is another sub-stream available from <code>resultSet</code>
	 */
	@Override
	public boolean hasNext() {
		// The cursor advances lazily, only after next() has handed out the current row's stream.
		// Repeated hasNext calls therefore never skip rows.
		if (nextNeeded) {
			try {
				hasMore = resultSet.next();
			} catch (SQLException e) {
				RuntimeException r = new RuntimeException("SQL exception");
				r.initCause(e);
				throw r;
			}
			nextNeeded = false;
		}
		return hasMore;
	}

	/**
	 * @return the next sub-<code>InputStream</code> of <code>resultSet</code>
	 */
	@Override
	public InputStream next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		try {
			// This stream is tied to the current row. Once hasNext advances the cursor, it may no
			// longer be readable, so callers should consume it before asking for more.
			final InputStream inputStream = resultSet.getBinaryStream(columnIndex); 
			// The flag is set only after getBinaryStream succeeds. On failure the cursor stays on
			// the same row.
			nextNeeded = true;
			return inputStream;
		} catch (SQLException sqle) {
			RuntimeException re = new RuntimeException();
			re.initCause(sqle);
			throw re;
		}
	}

	/**
	 * Unsupported
	 */
	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	// The result set traversed.
	private final ResultSet resultSet;
	// The column index from which to extract InputStreams.
	private final int columnIndex;
	// true iff next SQL row exists
	private boolean hasMore;
	// true iff a new call to resultSet.next needed
	private boolean nextNeeded;
	
	private static final String COPYRIGHT = 
		"Sample Vendor Confidential " +
		"OCO Source Materials " +
		"© Copyright Sample Vendor 2006, 2012. " +
		"  US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Sample Vendor.";
}
