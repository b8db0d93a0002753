/*
 * Holds a timestamp value carried as raw encoded bytes and serves it through the JDBC-style
 * getters of BaseData. Values arrive through setBytes, setData, bindValue from params[0], populate
 * from another instance, or read from a ValueReader, and write emits the same layout that read
 * consumes. Every date, time, timestamp, string and object getter decodes the bytes again through
 * decodeTimestamp, so no decoded result is cached, while getBytes and the stream getters hand out
 * the raw bytes. Most getters check isNull first, and that flag governs whether data, length,
 * scale and zoneAware hold a value.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.googlebigqueryutil.BaseConverter;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class BinaryData4 extends BaseData {

	private static String footprint = "$Revision$";

	/**
	 * Raw encoded bytes; after populate this may be the same array as the source's, and getBytes
	 * and getBytesNoConvert return it without copying when no truncation applies.
	 */
	private byte[] data;
	/**
	 * When true, the stream getters wrap their ByteArrayInputStream in a LengthLimitedStream so
	 * that a caller limit can be applied; changed through setWrapStreams.
	 */
	private boolean wrapStreams = true;
	/**
	 * Count of valid bytes in data; decodeTimestamp splits the value at length minus 3, and write
	 * emits exactly this many bytes.
	 */
	private int length;

	/**
	 * Passed to the first decodeField call in decodeTimestamp and carried through write, read,
	 * populate and createValueCopy.
	 */
	private int scale;

	/**
	 * Carried along with the bytes through populate, setBytes, write, read and createValueCopy.
	 */
	private boolean zoneAware = true;

	public BinaryData4() {
		super();
		// The same type code is set again at the end of populate, so copying from a source does
		// not change it.
		type = 114;
	}

	@Override
	public void setWrapStreams(boolean doit) {
		wrapStreams = doit;
	}

	@Override
	public void populate(BaseData source) throws SQLException {
		// The fields below are copied only when isNull is false after the inherited populate has
		// run.
		super.populate(source);

		if (!isNull) {
			if (!(source instanceof BinaryData4)) {
				throw new SQLException("It is a development-time error to call 'populate' with this BaseData object.",
						"HY000");
			}
			BinaryData4 bytes = (BinaryData4) source;
			zoneAware = bytes.zoneAware;
			length = bytes.length;
			scale = bytes.scale;
			// The array reference is shared with the source, not copied.
			data = bytes.data;
		}
		type = 114;
	}

	@Override
	protected void bindValue() throws SQLException {
		// params[0] must hold a byte array or null; any other type fails the cast with a
		// ClassCastException.
		byte[] p = (byte[]) params[0];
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
	public void setBytes(byte[] data2, int length2, int scale2,
			boolean zoneAware2, int typeIn) {
		type = typeIn;
		scale = scale2;
		bound = false;
		params = null;
		zoneAware = zoneAware2;
		// A null array marks the value null and forces length to 0 whatever length2 says, while
		// type, scale and zoneAware are still recorded.
		if (data2 == null) {
			isNull = true;
			data = null;
			length = 0;
		} else {
			isNull = false;
			data = data2;
			length = length2;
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
			// A non-null input must be a byte array; any other type fails the cast.
			data = (byte[]) in;
		}
	}

	@Override
	public Object getObject() throws SQLException {
		if (isNull) {
			return null;
		}

		// Decodes the bytes on each call and returns a TimestampValue rather than the raw bytes.
		return decodeTimestamp();
	}

	@Override
	public byte[] getBytesNoConvert() throws SQLException {
		return data;
	}

	@Override
	public byte[] getBytes(int maxBytes, BaseConverter converter,
			BaseExceptions exceptions) throws SQLException {
		if (isNull) {
			return null;
		}
		try {
			// Truncation uses the array size, which read keeps equal to length.
			if (maxBytes != -1 && data.length > maxBytes) {
				// Example: maxBytes 4 with a 10-byte value copies bytes 0 to 3 into a new array,
				// while maxBytes -1 means no limit and returns data itself.
				byte[] limitedBytes = new byte[maxBytes];
				System.arraycopy(data, 0, limitedBytes, 0, maxBytes);
				return limitedBytes;
			} else {
				return data;
			}
		} catch (Exception e) {
			// SQLExceptions pass through unchanged; any other failure, such as an index or cast
			// error, becomes the driver's error 6024.
			if (e instanceof SQLException) {
				throw (SQLException) e;
			} else {
				throw exceptions.createException(6024);
			}
		}
	}

	@Override
	public String getStringNoConvert() throws SQLException {
		// The text form is whatever TimestampValue's toString produces for the decoded value.
		return decodeTimestamp().toString();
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
			String result = decodeTimestamp().toString();
			// The limit counts characters of the decoded text: maxChars 10 keeps the first ten
			// characters, and -1 keeps them all.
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
		TimestampValue dts = decodeTimestamp();
		// The java.sql.Date(int,int,int) constructor reads its first argument as years since 1900
		// and its month as zero-based, in the JVM default time zone.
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
			TimestampValue dts = decodeTimestamp();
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
			// Builds the date in the default zone through the two-argument getDate, then passes it
			// to the inherited adjustForCalendar with the caller's calendar.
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
		TimestampValue dts = decodeTimestamp();
		// Only hours, minutes and seconds go into the Time; the date part and any sub-second part
		// of the TimestampValue are not used.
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
			TimestampValue dts = decodeTimestamp();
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
		return decodeTimestamp();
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

			return decodeTimestamp();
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
			// Unlike getDate and getTime, this applies the caller's calendar through
			// TimestampValue.withCalendar instead of adjustForCalendar.
			return TimestampValue.withCalendar(decodeTimestamp(), calendar);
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
			// The stream covers the whole array; getBinaryStream builds its stream the same way.
			final InputStream is = new ByteArrayInputStream(data);
			if (is != null && wrapStreams) {
				final InputStream is2 = (is instanceof LengthLimitedStream) ? is
						: new LengthLimitedStream(is, data.length, connection,
								exceptions);
				// When maxChars is not -1, the caller's value overwrites the stream's public limit
				// field.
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
			final InputStream is = new ByteArrayInputStream(data);
			// With wrapStreams false, the plain ByteArrayInputStream is returned and maxBytes has
			// no effect.
			if (is != null && wrapStreams) {
				final InputStream is2 = (is instanceof LengthLimitedStream) ? is
						: new LengthLimitedStream(is, data.length, connection,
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

	/**
	 * Returns the length.
	 * 
	 * @return int
	 */
	@Override
	public int getLength() {
		return length;
	}

	/**
	 * Sets the length.
	 * 
	 * @param length
	 *            The length to set
	 */
	@Override
	public void setLength(int length) {
		this.length = length;
	}

	/**
	 * Returns the scale.
	 * 
	 * @return int
	 */
	@Override
	public int getScale() {
		return scale;
	}

	/**
	 * Sets the scale.
	 * 
	 * @param scale
	 *            The scale to set
	 */
	@Override
	public void setScale(int scale) {
		this.scale = scale;
	}

	/**
	 * Returns the zoneAware.
	 * 
	 * @return boolean
	 */
	@Override
	public boolean isZoneAware() {
		return zoneAware;
	}

	/**
	 * Sets the zoneAware.
	 * 
	 * @param zoneAware
	 *            The zoneAware to set
	 */
	@Override
	public void setZoneAware(boolean zoneAware) {
		this.zoneAware = zoneAware;
	}

	@Override
	public void write(ValueWriter out) throws SQLException {
		// Layout: an int byte count, which is -1 for null with nothing after it; otherwise that
		// many bytes, then an int scale and a boolean zoneAware, and read consumes them in the
		// same order.
		if (isNull) {
			out.writeInt(-1);
		} else {
			out.writeInt(length);
			out.writeBytes(data, 0, length);
			out.writeInt(scale);
			out.writeBoolean(zoneAware);
		}
	}

	@Override
	public void read(ValueReader in) throws SQLException {
		// A count of -1 marks null, and no further fields follow it.
		int byteLength = in.readInt();

		if (byteLength == -1) {
			isNull = true;
		} else {
			// A new buffer of exactly the needed size, so data.length always matches the valid
			// bytes and an array shared through populate is not overwritten.
			data = new byte[byteLength];
			length = byteLength;
			in.readBytes(data, 0, byteLength);
			scale = in.readInt();
			zoneAware = in.readBoolean();
			isNull = false;
		}
		// Reading clears bound and params for null and non-null values alike.
		bound = false;
		params = null;
	}

	@Override
	public BaseData createValueCopy() throws SQLException {
		// The copy keeps the type code set by the constructor, not this value's type.
		BinaryData4 result = new BinaryData4();
		result.zoneAware = zoneAware;
		result.scale = scale;
		result.isNull = isNull;
		if (!isNull) {
			// The copy takes its own array; a null source keeps length 0.
			result.data = data.clone();
			result.length = length;
		}
		return result;
	}

	/**
	 * Requires length of at least 3: the first decodeField overload decodes bytes 0 up to length
	 * minus 3 using scale, the second decodes the last three bytes, and both write into intNum,
	 * whose elements become the day of month, the seconds and the seventh TimestampValue argument.
	 */
	private TimestampValue decodeTimestamp() {
		int intNum[] = new int[3];
		decodeField(0, length - 3, intNum, scale, data);
		decodeField(length - 3, 3, intNum, data);

		// Resolve the decoded day and second offsets into calendar fields
		GregorianCalendar cal = (GregorianCalendar) DriverFactory.calendar.clone();

		// Moving the Gregorian cutover to the earliest instant makes the calendar proleptic
		// Gregorian, so dates before 1582 are not switched to Julian rules.
		cal.setGregorianChange(new java.util.Date(Long.MIN_VALUE));

		// Starts from year 1, January (month 0) at 00:00, using the decoded values as day of month
		// and seconds; a lenient calendar rolls overflow forward, so day 32 with 3661 seconds
		// gives February 1 of year 1 at 01:01:01.
		cal.set(1, 0, intNum[0], 0, 0, intNum[1]);
		// The calendar is a copy of the DriverFactory one, so calls running at the same time do
		// not disturb each other.
		return new TimestampValue(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), 
				cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), intNum[2], null);
			}
}
