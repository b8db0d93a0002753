/*
 * Base for date and time values stored as raw bytes in BinaryData. Subclasses supply toTimestamp
 * and toTime, and every getter converts through them. useFormatter decides whether values are
 * shown as full timestamps or as time only. Getters without a calendar pass null to the
 * converters. The NoConvert variants skip the null check and the exception mapping.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.googlebigqueryutil.BaseConverter;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;

public abstract class DateTimeBaseValue extends BinaryData {

	private static String footprint = "$Revision$";
	protected final int scale;
	protected final boolean useFormatter;

	/**
	 * numericScale and the formatter flag are stored as given; dataLength goes to BinaryData as
	 * the size of the raw byte form.
	 */
	public DateTimeBaseValue(BaseConnection connection, int dataType, int numericScale, int dataLength, boolean formatter) {
		super(connection, dataType, dataLength);
		this.scale = numericScale;
		this.useFormatter = formatter;
	}

	/*
	 * JDBC Data Support for Date/Time Types
	 */

	@Override
	public Object getObject() throws SQLException {
		if (isNull)
			return null;
		Object result;

		// With useFormatter the object is a TimestampValue; otherwise it is a Time.
		if (useFormatter) {
			result = toTimestamp(null);
		} else {
			result = toTime(null);
		}

		return result;
	}

	@Override
	public String getStringNoConvert() throws SQLException {
		TimestampValue val = toTimestamp(null);
		// The same choice as getObject: a full formatted timestamp built using the connection's
		// shared char buffer, or only the time part.
		if (useFormatter)
			return val.format(connection.charBuffer, -1);
		else
			return val.formatTime();
	}

	@Override
	public String getString(int maxLen, BaseExceptions exceptions) throws SQLException {
		if (isNull)
			return null;

		String ret = null;
		try {
			TimestampValue val = toTimestamp(null);
			if (useFormatter)
				ret = val.format(connection.charBuffer, -1);
			else
				ret = val.formatTime();
			// For example, a 19-character timestamp string with maxLen 10 keeps the first 10
			// characters.
			if (maxLen != -1 && ret.length() > maxLen)
				ret = ret.substring(0, maxLen);
		} catch (Exception e) {
			if(e instanceof SQLException) {
				throw (SQLException)e;
			} else {
				throw exceptions.createException(6024);
			}
		} 

		return ret;
	}

	@Override
	public Time getTimeNoConvert() throws SQLException {
		return toTime(null);
	}

	@Override
	public Time getTime(int maxLen, BaseExceptions exceptions) throws SQLException {
		if (isNull)
			return null;
		try {
			return toTime(null);
		} catch (Exception e) {
			if(e instanceof SQLException) {
				throw (SQLException)e;
			} else {
				throw exceptions.createException(6024);
			}
		} 
	}

	@Override
	public Time getTime(int maxLen, Calendar c, BaseExceptions exceptions) throws SQLException {
		if (isNull)
			return null;
		try {
			return toTime(c);
		} catch (Exception e) {
			if(e instanceof SQLException) {
				throw (SQLException)e;
			} else {
				throw exceptions.createException(6024);
			}
		} 
	}

	@Override
	public TimestampValue getTimestamp(int maxLen, BaseExceptions exceptions) throws SQLException {
		if (isNull)
			return null;
		try {
			return toTimestamp(null);
		} catch (Exception e) {
			if(e instanceof SQLException) {
				throw (SQLException)e;
			} else {
				throw exceptions.createException(6024);
			}
		} 
	}

	@Override
	public TimestampValue getTimestamp(int maxLen, Calendar cal, BaseExceptions exceptions) throws SQLException {
		if (isNull)
			return null;
		try {
			return toTimestamp(cal);
		} catch (Exception e) {
			if(e instanceof SQLException) {
				throw (SQLException)e;
			} else {
				throw exceptions.createException(6024);
			}
		} 
	}

	@Override
	public byte[] getBytesNoConvert() throws SQLException {
		// Copies exactly dataLength raw bytes so the caller cannot change the stored data through
		// the returned array.
		byte[] res = new byte[dataLength];
		System.arraycopy(data, 0, res, 0, dataLength);
		return res;
	}

	@Override
	public byte[] getBytes(int maxLen, BaseConverter encConverter, BaseExceptions exceptions) throws SQLException {
		if (isNull)
			return null;
		try {
			int copyLen = dataLength;
			// For example, 8 stored bytes with maxLen 4 return the first 4; maxLen -1 returns all
			// 8.
			if (maxLen != -1 && copyLen > maxLen)
				copyLen = maxLen;
			byte[] res = new byte[copyLen];
			System.arraycopy(data, 0, res, 0, copyLen);
			return res;
		} catch (Exception e) {
			if(e instanceof SQLException) {
				throw (SQLException)e;
			} else {
				throw exceptions.createException(6024);
			}
		} 
	}

	/**
	 * cal is null when the caller supplied no calendar.
	 */
	protected abstract TimestampValue toTimestamp(Calendar cal);

	protected abstract Time toTime(Calendar cal);
}
