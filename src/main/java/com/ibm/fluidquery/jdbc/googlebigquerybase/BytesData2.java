package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;
import java.util.GregorianCalendar;

import com.ibm.fluidquery.googlebigqueryutil.BaseConverter;

/**
 * Wrapper for bytes data.
 * 
 */
public class BytesData2 extends BaseData {

	/**
	 * Revision keyword string; nothing in this class reads it.
	 */
	private static String footprint = "$Revision$";

	/**
	 * Unlike TimestampData2 there is no separate length: the whole array is the value, and write()
	 * sends data.length bytes.
	 */
	private byte[] data;

	private boolean wrapStreams = true;

	/**
	 * Empty constructor.
	 */
	public BytesData2() {
		// Every constructor and populate leave this type code in place; setNull, assignBytes,
		// assignBytesOffset and setData may replace it.
		type = 103;
	}

	/**
	 * Set state relating to whether streams should be wrapped with length limited wrappers.
	 * 
	 * @param wrapStreams
	 *            whether streams should be wrapped with length limited wrappers
	 */
	public void setWrapStreams(boolean wrapStreams) {
		this.wrapStreams = wrapStreams;
	}

	/**
	 * Reset the data in this object using another BaseData object.
	 * 
	 * @param src
	 *            The object from which data is copied.
	 * @throws SQLException
	 *             Thrown if source and this object are not compatible.
	 */
	public void populate(BaseData src) throws SQLException {
		super.populate(src);
		if (!isNull) {
			// source can be a BytesData2 object
			if (src instanceof BytesData2) {
				BytesData2 srcobj = (BytesData2) src;
				// Shares the array reference with the source rather than copying it.
				data = srcobj.data;
			} else {
				throw new SQLException("It is a development-time error to call 'populate' with this "
						+ "BaseData object.", "HY000");
			}
		}
		// Resets the type code after copying, whatever the source carried.
		type = 103;
	}

	/**
	 * Initialize internal state from cached values.
	 * 
	 * @throws SQLException
	 *             Thrown if an error occurs.
	 */
	protected void restoreData() throws SQLException {
		// Slot 0 of the cached values holds the raw byte array. If it is null, the value becomes
		// SQL NULL.
		byte[] o = (byte[]) values[0];
		if (o == null) {
			isNull = true;
		} else {
			isNull = false;
		}
		data = o;
	}

	/**
	 * Set the value of this object to 'SQL NULL'.
	 * 
	 * @param type
	 *            the type of this data
	 * @throws SQLException
	 *             Thrown if the value passed is not a supported type.
	 */
	public void setNull(int type) throws SQLException {
		if (isSupportedType(type)) {
			isNull = true;
			this.type = type;
			data = null;
			// Drops any cached values so a later restoreData cannot bring the old bytes back.
			cached = false;
			values = null;
		} else {
			throw new SQLException("It is a development-time error to specify this type to 'setNull' on this "
					+ "BaseData object.", "HY000");
		}
	}

	/**
	 * Set the value of the data to null.
	 */
	public void clearValue() {
		// The type code is kept, so the object can be reassigned later without setting it again.
		isNull = true;
		data = null;
		cached = false;
		values = null;
	}

	/**
	 * Assign a byte[] to this object.
	 * 
	 * @param b
	 *            The byte array to assign to this object.
	 * @param type
	 *            The SQL type of this data.
	 * @throws SQLException
	 *             Not thrown by this implementation.
	 */
	public void assignBytes(byte[] b, int type) throws SQLException {
		this.type = type;
		cached = false;
		values = null;
		if (b == null) {
			isNull = true;
			data = null;
		} else {
			isNull = false;
			// The caller's array is stored by reference. Changing its contents later changes this
			// value.
			data = b;
		}
	}

	/**
	 * Assign a byte[] to this object.
	 * 
	 * @param b
	 *            The value to assign to this object.
	 * @param offset
	 *            Not used by this implementation.
	 * @param type
	 *            The SQL type of this data.
	 * @throws SQLException
	 *             Not thrown by this implementation.
	 */
	public void assignBytesOffset(byte[] b, int offset, int type) throws SQLException {
		// The offset argument has no effect; the whole array is stored.
		this.type = type;
		cached = false;
		values = null;
		if (b == null) {
			isNull = true;
			data = null;
		} else {
			isNull = false;
			data = b;
		}
	}

	/**
	 * Set the value of the data to the Object argument using the specified type.
	 * 
	 * @param type
	 *            The SQL type of this data.
	 * @param obj
	 *            The object that is to be assigned as the value.
	 * @throws SQLException
	 *             Not thrown by this implementation.
	 */
	public void setData(int type, Object obj) throws SQLException {
		this.type = type;
		cached = false;
		values = null;
		if (obj == null) {
			isNull = true;
			data = null;
		} else {
			isNull = false;
			// Only a byte[] is accepted. Any other object type throws ClassCastException here.
			data = (byte[]) obj;
		}
	}

	/**
	 * Get the Object representation of this data in the driver's native format.
	 * 
	 * @return The Object representation.
	 * @throws SQLException
	 *             Thrown if this method is called on a type that does not support it.
	 */
	public Object getObject() throws SQLException {
		if (isNull) {
			return null;
		}
		// The bytes are interpreted as a timestamp, not returned as raw binary.
		return decodeTimestamp(data);
	}

	/**
	 * Get the content of this object as a byte[].
	 * 
	 * @return byte[] Raw Byte array
	 * @throws SQLException
	 *             Thrown if there is an error
	 */
	public byte[] getRawBytes() throws SQLException {
		// Returns the internal array itself, or null when the value is SQL NULL.
		return data;
	}

	/**
	 * Get the content of this object as a byte[], limited in size for performance
	 * 
	 * @param maxLength
	 *            The size limit.
	 * @param converter
	 *            Not used by this implementation.
	 * @param exceptions
	 *            Object to collect exceptions.
	 * @return byte[] Raw Byte array
	 * @throws SQLException
	 *             Thrown if there is an error
	 */
	public byte[] getBytesLimited(int maxLength, BaseConverter converter, BaseExceptions exceptions) throws SQLException {
		byte[] returnData = null;
		if (isNull) {
			return null;
		}
		try {
			returnData = data;
			// Truncates only when the array is longer than maxLength. Otherwise the internal array
			// itself is returned.
			if (maxLength != -1 && returnData.length > maxLength) {
				byte[] newData = new byte[maxLength];
				System.arraycopy(returnData, 0, newData, 0, maxLength);
				returnData = newData;
			}
		} catch (Exception e) {
			if (e instanceof SQLException) {
				throw (SQLException) e;
			} else {
				throw exceptions.createException(6024);
			}
		}
		return returnData;
	}

	/**
	 * Returns the String value of the object.
	 * 
	 * @return String
	 * @throws SQLException
	 *             Thrown if there is an error converting the object into a String.
	 */
	public String getStringNoConvert() throws SQLException {
		// No null check: a null value reaches decodeTimestamp with a null array.
		return decodeTimestamp(data).toString();
	}

	/**
	 * Returns the String value of the object.
	 * 
	 * @param lengthLimit
	 *            the maximum number of ASCII characters to return
	 * @param exceptions
	 *            Message factory to use to convert any errors into exceptions
	 * @return String
	 * @throws SQLException
	 *             Thrown if there is an error converting the object into a String.
	 */
	public String getString(int lengthLimit, BaseExceptions exceptions) throws SQLException {
		String s = null;
		if (isNull) {
			return null;
		}
		try {
			s = decodeTimestamp(data).toString();
			// Truncates to lengthLimit characters of the decoded timestamp's string form.
			if (lengthLimit != -1 && s.length() > lengthLimit) {
				s = s.substring(0, lengthLimit);
			}
		} catch (Exception e) {
			if (e instanceof SQLException) {
				throw (SQLException) e;
			} else {
				throw exceptions.createException(6024);
			}
		}
		return s;
	}

	/**
	 * Get the value of this object as a Date.
	 * 
	 * @return Date value of this Value.
	 * @throws SQLException
	 *             Thrown if this object can't be converted.
	 */
	public Date getDateNoConvert() throws SQLException {
		TimestampValue tsv = decodeTimestamp(data);
		// The deprecated java.sql.Date(int, int, int) constructor takes the year minus 1900 and a
		// month counted from 0. The time of day is dropped.
		return new Date(tsv.getLegacyYear(), tsv.getMonth(), tsv.getDate());
	}

	/**
	 * Get the value of this object as a Date.
	 * 
	 * @param lengthLimit
	 *            Maximum length of object to return.
	 * @param exceptions
	 *            Object to use to convert any errors into exceptions.
	 * @return Date value of this Value.
	 * @throws SQLException
	 *             Thrown if this object can't be converted.
	 */
	public Date getDate(int lengthLimit, BaseExceptions exceptions) throws SQLException {
		if (isNull) {
			return null;
		}
		try {
			TimestampValue tsv = decodeTimestamp(data);
			return new Date(tsv.getLegacyYear(), tsv.getMonth(), tsv.getDate());
		} catch (Exception e) {
			if (e instanceof SQLException) {
				throw (SQLException) e;
			} else {
				throw exceptions.createException(6024);
			}
		}
	}

	/**
	 * Get the value of this object as a Date.
	 * 
	 * @param lengthLimit
	 *            Maximum length of object to return.
	 * @param cal
	 *            Calendar to use to specify timezone, which will be used in interpreting the Date value.
	 * @param exceptions
	 *            Object to use to convert any errors into exceptions.
	 * @return Date value of this Value.
	 * @throws SQLException
	 *             Thrown if there is an error.
	 */
	public Date getDate(int lengthLimit, Calendar cal, BaseExceptions exceptions) throws SQLException {
		if (isNull) {
			return null;
		}
		try {
			// Decodes with the calendar directly, rather than shifting an already built Date.
			return decodeCalendarDate(cal, data);
		} catch (Exception e) {
			if (e instanceof SQLException) {
				throw (SQLException) e;
			} else {
				throw exceptions.createException(6024);
			}
		}
	}

	/**
	 * Get the value of this object as a Time.
	 * 
	 * @return Time value of this Value.
	 * @throws SQLException
	 *             Thrown if this object can't be converted.
	 */
	public Time getTimeNoConvert() throws SQLException {
		TimestampValue tsv = decodeTimestamp(data);
		// java.sql.Time keeps only hours, minutes and seconds, so the nanosecond fraction is lost.
		return new Time(tsv.getHours(), tsv.getMinutes(), tsv.getSeconds());
	}

	/**
	 * Get the value of this object as a Time.
	 * 
	 * @param lengthLimit
	 *            Maximum length of object to return.
	 * @param exceptions
	 *            Object to use to convert any errors into exceptions.
	 * @return Time value of this Value.
	 * @throws SQLException
	 *             Thrown if this object can't be converted.
	 */
	public Time getTime(int lengthLimit, BaseExceptions exceptions) throws SQLException {
		if (isNull) {
			return null;
		}
		try {
			TimestampValue tsv = decodeTimestamp(data);
			return new Time(tsv.getHours(), tsv.getMinutes(), tsv.getSeconds());
		} catch (Exception e) {
			if (e instanceof SQLException) {
				throw (SQLException) e;
			} else {
				throw exceptions.createException(6024);
			}
		}
	}

	/**
	 * Returns the Time object of this having converted it to the appropriate time zone using the given Calendar.
	 * 
	 * @param lengthLimit
	 *            Maximum length of object to return.
	 * @param cal
	 *            Calendar to use to specify timezone, which will be used in interpreting the Date value.
	 * @param exceptions
	 *            Object to use to convert any errors into exceptions.
	 * @return Time object with timezone properly computed
	 * @throws SQLException
	 *             Thrown if there is an error.
	 */
	public Time getTime(int lengthLimit, Calendar cal, BaseExceptions exceptions) throws SQLException {
		if (isNull) {
			return null;
		}
		try {
			// Decodes with the calendar directly, rather than shifting an already built Time.
			return decodeCalendarTime(cal, data);
		} catch (Exception e) {
			if (e instanceof SQLException) {
				throw (SQLException) e;
			} else {
				throw exceptions.createException(6024);
			}
		}
	}

	/**
	 * Get the value of this object as a Timestamp.
	 * 
	 * @return TimestampValue Timestamp of this object.
	 * @throws SQLException
	 *             Thrown if this object can't be converted.
	 */
	public TimestampValue getTimestampNoConvert() throws SQLException {
		return decodeTimestamp(data);
	}

	/**
	 * Get the value of this object as a Timestamp.
	 * 
	 * @param lengthLimit
	 *            Maximum length of object to return.
	 * @param exceptions
	 *            Object to use to convert any errors into exceptions.
	 * @return TimestampValue Timestamp of this object.
	 * @throws SQLException
	 *             Thrown if this object can't be converted.
	 */
	public TimestampValue getTimestamp(int lengthLimit, BaseExceptions exceptions) throws SQLException {
		if (isNull) {
			return null;
		}
		try {
			return decodeTimestamp(data);
		} catch (Exception e) {
			if (e instanceof SQLException) {
				throw (SQLException) e;
			} else {
				throw exceptions.createException(6024);
			}
		}
	}

	/**
	 * Get the value of this object as a Timestamp.
	 * 
	 * @param lengthLimit
	 *            Maximum length of object to return.
	 * @param cal
	 *            Calendar to use to specify timezone, which will be used in interpreting the Date value.
	 * @param exceptions
	 *            Object to use to convert any errors into exceptions.
	 * @return TimestampValue Timestamp of this object.
	 * @throws SQLException
	 *             Thrown if this object can't be converted.
	 */
	public TimestampValue getTimestamp(int lengthLimit, Calendar cal, BaseExceptions exceptions) throws SQLException {
		if (isNull) {
			return null;
		}
		try {
			// Decodes with the calendar directly, rather than shifting an already built timestamp.
			return decodeCalendarTimestamp(cal, data);
		} catch (Exception e) {
			if (e instanceof SQLException) {
				throw (SQLException) e;
			} else {
				throw exceptions.createException(6024);
			}
		}
	}

	/**
	 * Get my value as an InputStream.
	 * 
	 * @param lengthLimit
	 *            The length of this data, if known. if this parameter has value -1 it is ignored.
	 * @param connection
	 *            The connection instance.
	 * @param exceptions
	 *            Messages equivalent to SQLExceptions.
	 * @return An InputStream that delivers all the bytes of this object.
	 * @throws SQLException
	 *             Thrown if there is an error.
	 */
	public InputStream getBinaryStream(int lengthLimit, BaseConnection connection, BaseExceptions exceptions) throws SQLException {
		InputStream s = null;
		if (isNull) {
			return null;
		}
		try {
			s = new ByteArrayInputStream(data);
			int l = data.length;
			if (s != null) {
				if (wrapStreams) {
					if (!(s instanceof LengthLimitedStream)) {
						s = new LengthLimitedStream(s, l, connection, exceptions);
					}
					if (lengthLimit != -1) {
						((LengthLimitedStream) s).limit = lengthLimit;
					}
				}
			}
		} catch (Exception e) {
			// SQLExceptions pass through unchanged. Any other failure is reported as message 6024.
			if (e instanceof SQLException) {
				throw (SQLException) e;
			} else {
				throw exceptions.createException(6024);
			}
		}
		return s;
	}

	/**
	 * Get my value as an InputStream.
	 * 
	 * @param lengthLimit
	 *            The length of this data, if known. if this parameter has value -1 it is ignored.
	 * @param connection
	 *            The connection instance.
	 * @param exceptions
	 *            Messages equivalent to SQLExceptions.
	 * @param metaData
	 *            Not used by this implementation.
	 * @return An InputStream that delivers all the bytes of this object.
	 * @throws SQLException
	 *             Thrown if there is an error.
	 */
	public InputStream getBinaryStreamChecked(int lengthLimit, BaseConnection connection, BaseExceptions exceptions, boolean metaData)
			throws SQLException {
		InputStream s = null;
		if (isNull) {
			return null;
		}
		try {
			s = new ByteArrayInputStream(data);
			int l = data.length;
			if (s != null) {
				if (wrapStreams) {
					if (!(s instanceof LengthLimitedStream)) {
						s = new LengthLimitedStream(s, l, connection, exceptions);
					}
					if (lengthLimit != -1) {
						((LengthLimitedStream) s).limit = lengthLimit;
					}
				}
			}
		} catch (Exception e) {
			if (e instanceof SQLException) {
				throw (SQLException) e;
			} else {
				throw exceptions.createException(6024);
			}
		}
		return s;
	}

	/**
	 * Write this object to value writer.
	 * 
	 * @param writer
	 *            writer to use
	 * @throws SQLException
	 *             Thrown only if there is an internal error
	 */
	public void write(ValueWriter writer) throws SQLException {
		if (isNull) {
			// -1 marks SQL NULL, so read() can tell it apart from an empty array, whose length is
			// 0.
			writer.writeInt(-1);
		} else {
			writer.writeInt(data.length);
			writer.writeBytes(data, 0, data.length);
		}
	}

	/**
	 * Read this object from a value reader.
	 * 
	 * @param reader
	 *            reader to use
	 * @throws SQLException
	 *             Thrown only if there is an internal error
	 */
	public void read(ValueReader reader) throws SQLException {
		int l = reader.readInt();
		if (l == -1) {
			// On null, the old array is kept but ignored because isNull is set.
			isNull = true;
		} else {
			// The array must be exactly l long, because write() and the decoders treat data.length
			// as the value's length. It is a new one, since the old one may be shared through
			// populate or assignBytes.
			data = new byte[l];
			reader.readBytes(data, 0, l);
			isNull = false;
		}
		// Invalidates the cache so restoreData does not overwrite the value just read.
		cached = false;
		values = null;
	}

	/**
	 * Decodes the bytes into a timestamp. Eight bytes hold, least significant first, a signed day
	 * count since 1 January 1900 and the count of 1/300 second ticks since midnight; four bytes an
	 * unsigned two-byte day count since the same day and a two-byte minute count.
	 */
	private static TimestampValue decodeTimestamp(byte[] b) {
		int days;
		int seconds;
		int nanos = 0;
		if (b.length == 4) {
			days = (b[0] & 0xFF) | ((b[1] & 0xFF) << 8);
			seconds = ((b[2] & 0xFF) | ((b[3] & 0xFF) << 8)) * 60;
		} else {
			days = (b[0] & 0xFF) | ((b[1] & 0xFF) << 8) | ((b[2] & 0xFF) << 16) | (b[3] << 24);
			int ticks = (b[4] & 0xFF) | ((b[5] & 0xFF) << 8) | ((b[6] & 0xFF) << 16) | (b[7] << 24);
			seconds = ticks / 300;
			// The remaining ticks become nanoseconds: 1 tick is 3,333,333 ns.
			nanos = (int) ((ticks - seconds * 300) * 1000000000L / 300);
		}
		GregorianCalendar cal = new GregorianCalendar();
		cal.clear();
		// The lenient calendar rolls the day and second counts over into months, years and hours.
		cal.set(1900, 0, 1 + days, 0, 0, seconds);
		return new TimestampValue(cal, nanos);
	}

	/** The date of the bytes, taken in the time zone of the given calendar. */
	private static Date decodeCalendarDate(Calendar cal, byte[] b) {
		TimestampValue tsv = decodeTimestamp(b);
		return adjustForCalendar(new Date(tsv.getLegacyYear(), tsv.getMonth(), tsv.getDate()), cal, false);
	}

	/** The time of day of the bytes, taken in the time zone of the given calendar. */
	private static Time decodeCalendarTime(Calendar cal, byte[] b) {
		TimestampValue tsv = decodeTimestamp(b);
		return adjustForCalendar(new Time(tsv.getHours(), tsv.getMinutes(), tsv.getSeconds()), cal, false);
	}

	/** The timestamp of the bytes, taken in the time zone of the given calendar. */
	private static TimestampValue decodeCalendarTimestamp(Calendar cal, byte[] b) {
		return TimestampValue.withCalendar(decodeTimestamp(b), cal);
	}

}
