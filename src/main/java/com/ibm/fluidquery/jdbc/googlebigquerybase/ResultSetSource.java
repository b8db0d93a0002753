/*
 * Adapts a JDBC ResultSet to the AbstractRowReader interface. Zero-based column numbers become
 * one-based JDBC indexes. Metadata comes from the ResultSetMetaData fetched once in the
 * constructor. read() skips rows up to startPosition, then counts delivered rows in offset and
 * stops at maxRows. getColumnLabel unwraps SpyResultSet and WrappedResultSet layers to reach a
 * BigQueryResultSet, and reports that column's export code page, defaulting to UTF-8.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.jdbcspygooglebigquery.SpyResultSet;
import com.ibm.fluidquery.jdbcx.googlebigquerybase.WrappedResultSet;

import java.io.Reader;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Wrapper around a resultset that presents row data via the AbstractRowReader interface
 */class ResultSetSource extends AbstractRowReader
{
	ResultSet resultSet;
	ResultSetMetaData metaData;

	/**
	 * constructor for a ResultSetSource
	 * @param resultSet result set to read rows from
	 */
	ResultSetSource(ResultSet resultSet ,BaseExceptions exceptions)
	{
		this.resultSet = resultSet;
		this.exceptions = exceptions;
		this.position = 2;
		try {
			// Fetched once and shared by every metadata getter; if the call throws, metaData stays
			// null.
			this.metaData = resultSet.getMetaData();
		} catch (SQLException e) {
			// metadata stays unavailable
		}
	}

	@Override
	public int getFieldCount() throws SQLException {
		return metaData.getColumnCount();
	}

	@Override
	public int getColumnType(int column) throws SQLException {
	    return metaData.getColumnType(column+1);
	}
	@Override
	public String getColumnTypeName(int column) throws SQLException {
		return metaData.getColumnTypeName(column+1);
	}

	@Override
	public String getColumnName(int column) throws SQLException {
		return metaData.getColumnName(column+1);
	}
	
	@Override
	public String getColumnLabel(int column) throws SQLException {
		// Returned when the unwrapped set is not a BigQueryResultSet.
		String codePage = "UTF-8";
		ResultSet rs = resultSet;
		// Unwrapping in this order handles a spy wrapping a WrappedResultSet as well as either
		// layer alone.
		if (rs instanceof SpyResultSet) {
			rs = ((SpyResultSet) rs).resultSet;
		}
		if (rs instanceof WrappedResultSet) {
			rs = ((WrappedResultSet)rs).resultSet;
		}
		if (rs instanceof BigQueryResultSet) {
			ColumnInfo col = ((BigQueryResultSet)rs).columns.getColumn(column+1);
			codePage = col.getExportColumnCodePage();
		}
		return codePage;
	}

	@Override
	public boolean isCurrency(int column) throws SQLException {
		// The result is true when the JDBC metadata reports the column as nullable.
		int nullable = metaData.isNullable(column+1);
		return (nullable & ResultSetMetaData.columnNullable) != 0;
	}

	@Override
	public int getDisplaySize(int column) throws SQLException {
		// Uses the JDBC precision as the display size.
		return metaData.getPrecision(column+1);
	}
	
	@Override
	public short getScale(int column) throws SQLException {return (short)metaData.getPrecision(column+1);}

	@Override
	public short getPrecision(int column) throws SQLException {return (short)metaData.getScale(column+1);}

	@Override
	public boolean read() throws SQLException {
		// startPosition is one-based. While offset is still 0, the loop consumes startPosition - 1
		// rows, so with startPosition 3, rows 1 and 2 are skipped and the next() below lands on
		// row 3.
		if (offset == 0 && startPosition > 1) {
			for (int i=1; i<startPosition; i++) {
				// Fewer rows than the start position means no rows are returned.
				if (!resultSet.next())
					return false;
			}
		}
		if (isClosed()) return false;
		// offset counts only rows delivered after the skip. With maxRows 5, the sixth call returns
		// false without touching the ResultSet.
		if (offset >= maxRows) return false;
		boolean returnValue = resultSet.next();
		if (returnValue) ++offset;
		return returnValue;
	}
	@Override
	public boolean isNull(int column) throws SQLException {
		// Null is detected by fetching the value as an object rather than through wasNull, so it
		// does not depend on a previous getter call.
		Object o = resultSet.getObject(column+1);
	    return ( o == null );
	}

	@Override
	public BigDecimal getBigDecimal(int column) throws SQLException {
	    return resultSet.getBigDecimal(column+1);
	}
	
	@Override
	public boolean getBoolean(int column) throws SQLException {
	    return resultSet.getBoolean(column+1);
	}

	@Override
	public byte getByte(int column) throws SQLException {
	    return resultSet.getByte(column+1);
	}

	@Override
	public short getShort(int column) throws SQLException {
	    return resultSet.getShort(column+1);
	}

	@Override
	public int getInteger(int column) throws SQLException {
	    return resultSet.getInt(column+1);
	}

	@Override
	public long getLong(int column) throws SQLException {
	    return resultSet.getLong(column+1);
	}

	@Override
	public long readChars(int column, long index, char[] buf, int start,
	        int length) throws SQLException {
	    String[] args = new String[1];
		args[0] = "getChars";
		// Reading characters into a buffer is not supported, so this raises message 6174 naming
		// the method.
		throw exceptions.createExceptionWithArgsOnly(6174, args);		
	}

	@Override
	public String getString(int column) throws SQLException {
	    return resultSet.getString(column+1);
	}

	@Override
	public double getDouble(int column) throws SQLException {
		return resultSet.getDouble(column+1);
	}

	@Override
	public float getFloat(int column) throws SQLException {
        return resultSet.getFloat(column+1);
	}

	@Override
	public byte[] getBytes(int column) throws SQLException {
	    return resultSet.getBytes(column+1);
	}

	@Override
	public TimestampValue getLocator(int column) throws SQLException {
		// Wraps the JDBC timestamp, passing null as the second argument.
		return new TimestampValue(resultSet.getTimestamp(column+1), null);
	}

	@Override
	public Reader getReader(int column) throws SQLException {
	    return resultSet.getCharacterStream(column+1);
	}

	@Override
	public long readBytes(int column, long index, byte[] buf, int start,
	        int length) throws SQLException {
	    byte[] bytes = resultSet.getBytes(column+1);
	    // A null buffer asks only for the total length.
	    if (buf == null) return bytes.length;
	    if (index > bytes.length) ;
	    // Clamps the copy to the bytes left after index. With 10 bytes, index 4 and length 8, six
	    // bytes are copied.
	    if (length > (bytes.length - (int)index)) 
	        length = bytes.length - (int)index;
	    System.arraycopy(bytes, (int)index, buf, start, length);
	    return length;
	}

	@Override
	public long readBlobBytes(int column, long index, byte[] buf, int start,
	        int length) throws SQLException {
		String[] args = new String[1];
		args[0] = "getBytesForChar";
		// Same unsupported-operation error as readChars, naming getBytesForChar.
		throw exceptions.createExceptionWithArgsOnly(6174, args);		
	}
}
