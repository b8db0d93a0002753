/*
 * Holds a timestamp value carried as a string and serves it through the JDBC-style getters of
 * BaseData. The text is set through setStringData, setData, bindValue or populate. The timestamp,
 * date, time and object getters each parse it again with TimestampValue.parseTimestamp and keep no
 * result. getString returns the text itself, getBytes encodes it with the supplied BaseConverter,
 * and the two stream getters encode it with String.getBytes in the platform default charset, so
 * the byte forms from these paths can differ.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.googlebigqueryutil.BaseConverter;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;

public class StringData3 extends BaseData {

	private static String footprint = "$Revision$";

	/**
	 * The raw text; getObject and the date and time getters parse it as is, while the timestamp
	 * getters trim surrounding whitespace first.
	 */
	private String data;

	/**
	 * When true, the stream getters wrap their stream in a LengthLimitedStream.
	 */
	private boolean wrapStreams = true;

	/**
	 * setStringData sets this back to true, and populate does not copy it.
	 */
	private boolean zoneAware = true;

	public StringData3() {
		super();
		// The same type code is set again at the end of populate.
		type = 209;
	}

	@Override
	public void setWrapStreams(boolean doit) {
		wrapStreams = doit;
	}

	@Override
	public void populate(BaseData source) throws SQLException {
		super.populate(source);

		if (!isNull) {
			if (!(source instanceof StringData3)) {
				throw new SQLException("It is a development-time error to call 'populate' with this BaseData object.",
						"HY000");
			}
			StringData3 stringData = (StringData3) source;
			// Only the string reference is copied from the source; zoneAware and wrapStreams keep
			// this object's values.
			data = stringData.data;
		}
		type = 209;
	}

	@Override
	protected void bindValue() throws SQLException {
		// params[0] must be a String or null; any other type fails the cast.
		String p = (String) params[0];
		if (p == null) {
			isNull = true;
		} else {
			isNull = false;
		}
		data = p;
	}

	@Override
	public void setNull(int typeIn) throws SQLException {
		// The type is checked before any field changes, so a rejected type leaves the value as it
		// was.
		if (!isSupportedType(typeIn)) {
			throw new SQLException("It is a development-time error to specify this type to 'setNull' on this BaseData object.",
					"HY000");
		}
		isNull = true;
		type = typeIn;
		data = null;
		bound = false;
		params = null;
	}

	@Override
	public void reset() {
		isNull = true;
		data = null;
		bound = false;
		params = null;
	}

	@Override
	public void setStringData(String in, boolean isNClob, int typeIn)
			throws SQLException {
		type = typeIn;
		bound = false;
		params = null;
		zoneAware = true;
		if (in == null) {
			isNull = true;
			data = null;
		} else {
			isNull = false;
			data = in;
		}
	}

	@Override
	public void setData(int typeIn, Object in) throws SQLException {
		type = typeIn;
		bound = false;
		params = null;
		if (in == null) {
			isNull = true;
			data = null;
		} else {
			isNull = false;
			// A non-null input must be a String; any other type fails the cast.
			data = (String) in;
		}
	}

	/*******************************************************************************
	 * Method: getObject
	 ******************************************************************************/

	@Override
	public Object getObject() throws SQLException {
		if (isNull) {
			return null;
		}
		return TimestampValue.parseTimestamp(data);
	}

	@Override
	public String getStringNoConvert() throws SQLException {
		return data;
	}

	@Override
	public byte[] getBytes(int maxBytes, BaseConverter converter,
			BaseExceptions exceptions) throws SQLException {
		if (isNull) {
			return null;
		}
		try {
			// Encoding goes through the inherited toBytes with the caller's converter, and
			// truncation then counts bytes, so maxBytes 3 on a 5-byte encoding keeps the first
			// three bytes.
			byte[] bytes = toBytes(data, converter, exceptions);
			if (maxBytes != -1 && bytes.length > maxBytes) {
				byte[] limitedBytes = new byte[maxBytes];
				System.arraycopy(bytes, 0, limitedBytes, 0, maxBytes);
				return limitedBytes;
			} else {
				return bytes;
			}
		} catch (Exception e) {
			// SQLExceptions pass through unchanged; any other failure, such as a parse or cast
			// error, becomes the driver's error 6024.
			if (e instanceof SQLException) {
				throw (SQLException) e;
			} else {
				throw exceptions.createException(6024);
			}
		}
	}

	/*******************************************************************************
	 * Method: getString
	 ******************************************************************************/

	@Override
	public String getString(int maxChars, BaseExceptions exceptions)
			throws SQLException {

		if (isNull) {
			return null;
		}

		try {
			String result = data;
			// maxChars -1 means no limit, and maxChars 10 on a 19-character text returns its first
			// ten characters.
			if (maxChars != -1 && result.length() > maxChars) {
				return result.substring(0, maxChars);
			} else {
				return result;
			}
		} catch (Exception e) {
			if (e instanceof SQLException) {
				throw (SQLException) e;
			} else {
				throw exceptions.createException(6024);
			}
		}
	}

	@Override
	public Date getDateNoConvert() throws SQLException {
		TimestampValue dts = TimestampValue.parseTimestamp(data);
		// The java.sql.Date(int,int,int) constructor reads years since 1900 and a zero-based
		// month, in the JVM default time zone.
		return new Date(dts.getLegacyYear(), dts.getMonth(), dts.getDate());
	}

	/*******************************************************************************
	 * Method: getDate
	 ******************************************************************************/

	@Override
	public Date getDate(int maxChars, BaseExceptions exceptions)
			throws SQLException {

		if (isNull) {
			return null;
		}
		try {
			TimestampValue dts = TimestampValue.parseTimestamp(data);
			return new Date(dts.getLegacyYear(), dts.getMonth(), dts.getDate());
		} catch (Exception e) {
			if (e instanceof SQLException) {
				throw (SQLException) e;
			} else {
				throw exceptions.createException(6024);
			}
		}
	}

	/*******************************************************************************
	 * Method: getDate
	 ******************************************************************************/

	@Override
	public Date getDate(int maxChars, Calendar calendar,
			BaseExceptions exceptions) throws SQLException {

		if (isNull) {
			return null;
		}
		try {
			// Parses into a default-zone date through the two-argument getDate, then passes it to
			// the inherited adjustForCalendar with the caller's calendar.
			Date d = getDate(maxChars, exceptions);
			return adjustForCalendar(d, calendar, false);
		} catch (Exception e) {
			if (e instanceof SQLException) {
				throw (SQLException) e;
			} else {
				throw exceptions.createException(6024);
			}
		}
	}

	@Override
	public Time getTimeNoConvert() throws SQLException {
		TimestampValue dts = TimestampValue.parseTimestamp(data);
		// Only hours, minutes and seconds reach the Time, and the date part is dropped.
		return new Time(dts.getHours(), dts.getMinutes(), dts.getSeconds());
	}

	/*******************************************************************************
	 * Method: getTime
	 ******************************************************************************/

	@Override
	public Time getTime(int maxChars, BaseExceptions exceptions)
			throws SQLException {

		if (isNull) {
			return null;
		}
		try {
			TimestampValue dts = TimestampValue.parseTimestamp(data);
			return new Time(dts.getHours(), dts.getMinutes(), dts.getSeconds());
		} catch (Exception e) {
			if (e instanceof SQLException) {
				throw (SQLException) e;
			} else {
				throw exceptions.createException(6024);
			}
		}
	}

	/*******************************************************************************
	 * Method: getTime
	 ******************************************************************************/

	@Override
	public Time getTime(int maxChars, Calendar calendar,
			BaseExceptions exceptions) throws SQLException {

		if (isNull) {
			return null;
		}
		try {
			Time t = getTime(maxChars, exceptions);
			return adjustForCalendar(t, calendar, false);
		} catch (Exception e) {
			if (e instanceof SQLException) {
				throw (SQLException) e;
			} else {
				throw exceptions.createException(6024);
			}
		}
	}

	@Override
	public TimestampValue getTimestampNoConvert() throws SQLException {
		return TimestampValue.parseTimestamp(data.trim());
	}

	/*******************************************************************************
	 * Method: getTimestamp
	 ******************************************************************************/

	@Override
	public TimestampValue getTimestamp(int maxChars, BaseExceptions exceptions)
			throws SQLException {

		if (isNull) {
			return null;
		}
		try {
			// Surrounding blanks are removed before parsing here, which getObject and the date and
			// time getters do not do.
			return TimestampValue.parseTimestamp(data.trim());
		} catch (Exception e) {
			if (e instanceof SQLException) {
				throw (SQLException) e;
			} else {
				throw exceptions.createException(6024);
			}
		}
	}

	/*******************************************************************************
	 * Method: getTimestamp
	 ******************************************************************************/

	@Override
	public TimestampValue getTimestamp(int maxChars, Calendar calendar,
			BaseExceptions exceptions) throws SQLException {

		if (isNull) {
			return null;
		}
		try {
			// Unlike getDate and getTime, the calendar is applied through
			// TimestampValue.withCalendar rather than adjustForCalendar.
			return TimestampValue.withCalendar(TimestampValue
					.parseTimestamp(data.trim()), calendar);
		} catch (Exception e) {
			if (e instanceof SQLException) {
				throw (SQLException) e;
			} else {
				throw exceptions.createException(6024);
			}
		}
	}

	/*******************************************************************************
	 * Method: getAsciiStream
	 ******************************************************************************/

	@Override
	public InputStream getAsciiStream(int maxChars, BaseConnection connection,
			BaseExceptions exceptions) throws SQLException {

		if (isNull) {
			return null;
		}

		try {
			// String.getBytes uses the platform default charset rather than the BaseConverter that
			// getBytes uses, and the stream length is the encoded byte count.
			byte[] dataBytes = data.getBytes();
			final InputStream is = new ByteArrayInputStream(dataBytes);
			if (is != null && wrapStreams) {
				final InputStream is2 = (is instanceof LengthLimitedStream) ? is
						: new LengthLimitedStream(is, dataBytes.length,
								connection, exceptions);
				// When maxChars is not -1 it overwrites the stream's limit field, and that limit
				// then counts bytes of the encoded text.
				if (maxChars != -1)
					((LengthLimitedStream) is2).limit = maxChars;
				return is2;
			} else
				return is;
		} catch (Exception e) {
			if (e instanceof SQLException) {
				throw (SQLException) e;
			} else {
				throw exceptions.createException(6024);
			}
		}
	}

	/*******************************************************************************
	 * Method: getBinaryStream
	 ******************************************************************************/

	@Override
	public InputStream getBinaryStream(int maxBytes,
			BaseConnection connection, BaseExceptions exceptions,
			boolean server) throws SQLException {

		if (isNull) {
			return null;
		}

		try {
			// Uses the same encoding as getAsciiStream, so both streams yield the same bytes.
			byte[] dataB = data.getBytes();
			final InputStream is = new ByteArrayInputStream(dataB);
			// With wrapStreams false, the plain stream is returned and maxBytes has no effect.
			if (is != null && wrapStreams) {
				final InputStream is2 = (is instanceof LengthLimitedStream) ? is
						: new LengthLimitedStream(is, dataB.length, connection,
								exceptions);
				if (maxBytes != -1)
					((LengthLimitedStream) is2).limit = maxBytes;
				return is2;
			} else
				return is;
		} catch (Exception e) {
			if (e instanceof SQLException) {
				throw (SQLException) e;
			} else {
				throw exceptions.createException(6024);
			}
		}
	}

}
