/*
 * Serves rows from an in-memory list of ParameterList objects through the AbstractRowReader
 * interface. read() moves rowIndex forward from -1 and sets currentRow. Each typed getter takes a
 * zero-based column, calls inParameter(column + 1) on currentRow, and converts through the
 * matching ParameterValue getter, passing exceptions for error reporting. The column type is taken
 * from the first row, and the other metadata methods return fixed values. currentRow starts null,
 * so read() must succeed before getFieldCount or any value getter is called.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.googlebigqueryutil.GrowableArray;

import java.io.Reader;
import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * methods for retrieving a specific column from the current row
 */
class ListRowSource extends AbstractRowReader
{
	/**
	 * Each element is cast to ParameterList when read.
	 */
	GrowableArray rows;
	ParameterList currentRow;
	/**
	 * Starts at -1 so the first read() lands on element 0.
	 */
	int rowIndex;

	/**
	 * constructor for a ListRowSource
	 * @param rows results rows to process
	 */
	ListRowSource(GrowableArray rows ,BaseExceptions exceptions)
	{
		this.rowIndex = -1;
		this.rows = rows;
		this.exceptions = exceptions;
		this.currentRow = null;
		this.position = 0;
	}

	@Override
	public int getFieldCount() throws SQLException {
		return currentRow.count();
	}

	@Override
	public int getColumnType(int column) throws SQLException {
	    // The type comes from the first row regardless of the current row, so every row is treated
	    // as having the first row's column types.
	    ParameterList firstRow = (ParameterList)rows.get(0);
	    ParameterValue fieldDesc = firstRow.inParameter(column+1);
	    return fieldDesc.sqlType;
	}
	@Override
	public String getColumnTypeName(int column) {
		return null;
	}

	@Override
	public String getColumnName(int column) {
		return null;
	}
	
	@Override
	public String getColumnLabel(int column) {
		return null;
	}
	
	@Override
	public boolean isCurrency(int column) {
		return true;
	}

	@Override
	public int getDisplaySize(int column) {
		return 0;
	}
	
	@Override
	public short getScale(int column) {return 0;}

	@Override
	public short getPrecision(int column) {return 0;}

	@Override
	public boolean read() throws SQLException {
		// A closed source reports no rows without advancing rowIndex.
		if (isClosed()) return false;
		
		rowIndex++;
		// With two rows, successive calls give indexes 0 and 1 (true), then 2 (false). Calls past
		// the end keep incrementing rowIndex, and currentRow keeps the last row.
		if (rowIndex >= rows.size()) return false;
		currentRow = (ParameterList)rows.get(rowIndex);
		return true;
	}
	@Override
	public boolean isNull(int column) throws SQLException {
	    ParameterValue fieldDesc = currentRow.inParameter(column + 1);
	    return fieldDesc.isNull();
	}

	@Override
	public BigDecimal getBigDecimal(int column) throws SQLException {
	    return currentRow.inParameter(column + 1).getBigDecimal(exceptions);
	}
	
	@Override
	public boolean getBoolean(int column) throws SQLException {
	    return currentRow.inParameter(column + 1).getBoolean(exceptions);
	}

	@Override
	public byte getByte(int column) throws SQLException {
	    return currentRow.inParameter(column + 1).getByte(exceptions);
	}

	@Override
	public short getShort(int column) throws SQLException {
	    return currentRow.inParameter(column + 1).getShort(exceptions);
	}

	@Override
	public int getInteger(int column) throws SQLException {
	    return currentRow.inParameter(column + 1).getInt(exceptions);
	}

	@Override
	public long getLong(int column) throws SQLException {
	    return currentRow.inParameter(column + 1).getLong(exceptions);
	}

	@Override
	public long readChars(int column, long index, char[] buf, int start,
	        int length) throws SQLException {
	    String [] args = new String [1];
		args[0] = "getChars";
		// Reading characters into a buffer is not supported, so this raises message 6174 naming
		// the method.
		throw exceptions.createExceptionWithArgsOnly(6174, args);
	}

	@Override
	public String getString(int column) throws SQLException {
	    return currentRow.inParameter(column + 1).getString(-1, exceptions);
	}

	@Override
	public double getDouble(int column) throws SQLException {
		return currentRow.inParameter(column+1).getDouble(exceptions);
	}

	@Override
	public float getFloat(int column) throws SQLException {
		return currentRow.inParameter(column+1).getFloat(exceptions);
	}

	@Override
	public byte[] getBytes(int column) throws SQLException {
		 return currentRow.inParameter(column+1).getBytes(-1, exceptions);
	}

	@Override
	public TimestampValue getLocator(int column) throws SQLException {
		return currentRow.inParameter(column+1).getTimestamp(exceptions);
	}

	@Override
	public Reader getReader(int column) throws SQLException {
		return currentRow.inParameter(column+1).getCharacterStream(-1, null, exceptions);
	}

	@Override
	public long readBytes(int column, long index, byte[] buf, int start,
	        int length) throws SQLException {
	    // index is a zero-based offset into the whole byte value.
	    byte[] bytes = getBytes(column);
	    // A null buffer asks only for the total length.
	    if (buf == null) return bytes.length;
	    if (index > bytes.length) ;
	    // The length is clamped to the bytes remaining. With 10 bytes, index 4 and length 8, six
	    // bytes are copied and 6 is returned.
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
