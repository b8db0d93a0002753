package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import com.ibm.fluidquery.googlebigqueryutil.BaseConverter;
import com.ibm.fluidquery.googlebigqueryutil.ByteArrays;
import com.ibm.fluidquery.googlebigqueryutil.StringUtils;

/**
 * Wrapper for timestamp data.
 * 
 */
public class TimestampData2 extends BaseData {

	/**
	 * Revision keyword string; nothing in this class reads it.
	 */
	private static String footprint = "$Revision$";

	private byte[] data;

	private int length;

	private int scale;

	/**
	 * Chooses what getObject, getString and getStringNoConvert return: true gives a
	 * TimestampValue, false gives the string form with a zone offset.
	 */
	private boolean asTimestamp = true;

	/**
	 * When false, getCharacterStream and getBinaryStream return the bare reader or stream with no
	 * length tracking or limit. getStringStream always wraps.
	 */
	private boolean wrapStreams = true;

	/**
	 * Divisors indexed by scale, which turn nanoseconds into a fraction of scale digits. Scale 3
	 * gives 1000000, so 123456789 ns becomes 123. The scale must be 0 to 9, or the lookup throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static int[] powersOfTen = { 1000000000, 100000000, 10000000, 1000000, 100000, 10000, 1000, 100, 10, 1 };

	/**
	 * Empty constructor.
	 */
	public TimestampData2() {
		// Every constructor, populate and createValueCopy leave this type code in place; setNull,
		// assignRaw and setData may replace it.
		type = 115;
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
		// The base class copies the shared state first. The null check below relies on isNull
		// having been set from the source.
		super.populate(src);
		if (!isNull) {
			// source can be a TimestampData2 object
			if (src instanceof TimestampData2) {
				TimestampData2 srcobj = (TimestampData2) src;
				// The byte array is shared, not copied, so later changes to the source array's
				// contents show up here too.
				data = srcobj.data;
				asTimestamp = srcobj.asTimestamp;
				length = srcobj.length;
				scale = srcobj.scale;
			} else {
				throw new SQLException("It is a development-time error to call 'populate' with this "
						+ "BaseData object.", "HY000");
			}
		}
		// Resets the type code after copying, whatever the source carried.
		type = 115;
	}

	/**
	 * Initialize internal state from cached values.
	 * 
	 * @throws SQLException
	 *             Thrown if an error occurs.
	 */
	protected void restoreData() throws SQLException {
		// The cached form holds just the raw byte array in slot 0. Length, scale and the timestamp
		// flag are not part of it, so they keep their current values.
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
		// A type the base class rejects leaves this object unchanged and throws SQLSTATE HY000.
		if (isSupportedType(type)) {
			isNull = true;
			this.type = type;
			data = null;
			// Drops any cached values so a later restoreData cannot bring the old bytes back.
			cached = false;
			values = null;
		} else {
			throw new SQLException("It is a development-time error to specify this type to 'setNull' on this " + "BaseData object.",
					"HY000");
		}
	}

	/**
	 * Set the value of the data to null.
	 */
	public void clearValue() {
		// The type, scale and length fields are kept, so the object can be reassigned later
		// without setting them again.
		isNull = true;
		data = null;
		cached = false;
		values = null;
	}

	/**
	 * Assign a ByteStream to this object.
	 * 
	 * @param b
	 *            The value to assign to this object.
	 * @param length
	 *            The number of bytes that are valid in this ByteStream.
	 * @param scale
	 *            The scale.
	 * @param asTimestamp
	 *            Option as to how to interpret the value of the stream.
	 * @param type
	 *            The SQL type of this data.
	 */
	public void assignRaw(byte[] b, int length, int scale, boolean asTimestamp, int type) {
		// The type, scale and flag are stored even for a null array, so a later non-null assign
		// only needs the bytes.
		this.type = type;
		this.scale = scale;
		cached = false;
		values = null;
		this.asTimestamp = asTimestamp;
		if (b == null) {
			isNull = true;
			data = null;
			// Length is forced to 0 for null so write() and decodeValue never see a stale byte
			// count.
			this.length = 0;
		} else {
			isNull = false;
			data = b;
			// Only the first length bytes are meaningful; the array may be longer. Decoding
			// locates the trailing fields from length, not from b.length.
			this.length = length;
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
			// Length and scale are left untouched, so they must already match this array.
			data = (byte[]) obj;
		}
	}

	/**
	 * Get the Object representation of this data in the driver's native format.
	 * 
	 * @return The Object representation of this data in the driver's native format.
	 * @throws SQLException
	 *             Thrown if this method is called on a type that does not support it.
	 */
	public Object getObject() throws SQLException {
		if (isNull) {
			return null;
		}
		// Returns a TimestampValue or a String, depending on the flag set by assignRaw,
		// setAsTimestamp or read.
		return decodeValue(asTimestamp);
	}

	/**
	 * Get the string form of my value as an InputStream.
	 * 
	 * @param lengthLimit
	 *            The length limit.
	 * @param connection
	 *            The Connection instance.
	 * @param exceptions
	 *            Messages equivalent to SQLExceptions.
	 * @return An InputStream that delivers the string form of this object.
	 * @throws SQLException
	 *             Thrown if there is an error.
	 */
	public InputStream getStringStream(int lengthLimit, BaseConnection connection, BaseExceptions exceptions)
			throws SQLException {
		InputStream s = null;
		if (isNull) {
			return null;
		}
		try {
			InputStreamReader r = null;
			int l = -1;
			// Always uses the string form with the zone offset, even when asTimestamp is true.
			// This differs from getString.
			String o = (String) decodeValue(false);
			s = ByteArrays.toInputStream(o);
			l = o.length();
			if (s != null) {
				if (!(s instanceof LengthLimitedStream)) {
					// The wrapper is given the full string length. A lengthLimit other than -1
					// then caps how much can be read.
					s = new LengthLimitedStream(s, l, connection, exceptions);
				}
				if (lengthLimit != -1) {
					((LengthLimitedStream) s).limit = lengthLimit;
				}
			}
		} catch (Exception e) {
			// SQLExceptions pass through unchanged. Any other failure, such as a malformed byte
			// layout, is reported as message 6024.
			if (e instanceof SQLException) {
				throw (SQLException) e;
			} else {
				throw exceptions.createException(6024);
			}
		}
		return s;
	}

	/**
	 * Get the string form of my value as an InputStream.
	 * 
	 * @param lengthLimit
	 *            The length limit.
	 * @param connection
	 *            The Connection instance.
	 * @param exceptions
	 *            Messages equivalent to SQLExceptions.
	 * @param metaData
	 *            Not used by this implementation.
	 * @return An InputStream that delivers the string form of this object.
	 * @throws SQLException
	 *             Thrown if there is an error.
	 */
	public InputStream getStringStreamChecked(int lengthLimit, BaseConnection connection, BaseExceptions exceptions,
			boolean metaData) throws SQLException {
		InputStream s = null;
		if (isNull) {
			return null;
		}
		try {
			InputStreamReader r = null;
			int l = -1;
			// Same behaviour as getStringStream; the metaData flag has no effect.
			String o = (String) decodeValue(false);
			s = ByteArrays.toInputStream(o);
			l = o.length();
			if (s != null) {
				if (!(s instanceof LengthLimitedStream)) {
					s = new LengthLimitedStream(s, l, connection, exceptions);
				}
				if (lengthLimit != -1) {
					((LengthLimitedStream) s).limit = lengthLimit;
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
	 * Get the content of this object as a byte[].
	 * 
	 * @return byte[] Raw Byte array
	 * @throws SQLException
	 *             Thrown if there is an error
	 */
	public byte[] getRawBytes() throws SQLException {
		// Returns the internal array itself, including any bytes past length. It returns null when
		// the value is SQL NULL.
		return data;
	}

	/**
	 * Get the content of this object as a byte[].
	 * 
	 * @return byte[] Raw byte array limited in size for performance.
	 * @param maxLength
	 *            The size limit.
	 * @param converter
	 *            Not used by this implementation.
	 * @param exceptions
	 *            Object to collect exceptions.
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
			// Truncates on the array length rather than on length. Example: a 12-byte array with
			// maxLength 10 returns the first 10 bytes in a new array. When there is no truncation,
			// the internal array itself is returned.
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
	 * Get my value as a Reader.
	 * 
	 * @param lengthLimit
	 *            The length limit.
	 * @param connection
	 *            The Connection instance.
	 * @param exceptions
	 *            Messages equivalent to SQLExceptions.
	 * @return A Reader that delivers the string form of this object.
	 * @throws SQLException
	 *             Thrown if there is an error.
	 */
	public Reader getCharacterStream(int lengthLimit, BaseConnection connection, BaseExceptions exceptions) throws SQLException {
		Reader s = null;
		if (isNull) {
			return null;
		}
		try {
			InputStreamReader r = null;
			int l = -1;
			// Like the stream methods, this always renders the string with the zone offset.
			String o = (String) decodeValue(false);
			s = new StringReader(o);
			l = o.length();
			if (s != null) {
				// With wrapping off, lengthLimit is ignored and the bare StringReader is returned.
				if (wrapStreams) {
					if (!(s instanceof LengthLimitedReader)) {
						s = new LengthLimitedReader(s, l, connection, exceptions);
					}
					// The reader limit is set to half of lengthLimit. For example, 100 becomes a
					// limit of 50 characters.
					if (lengthLimit != -1) {
						((LengthLimitedReader) s).limit = lengthLimit / 2;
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
	 * Get my value as a Reader.
	 * 
	 * @param lengthLimit
	 *            The length limit.
	 * @param connection
	 *            The Connection instance.
	 * @param exceptions
	 *            Messages equivalent to SQLExceptions.
	 * @param metaData
	 *            Not used by this implementation.
	 * @return A Reader that delivers the string form of this object.
	 * @throws SQLException
	 *             Thrown if there is an error.
	 */
	public Reader getCharacterStreamChecked(int lengthLimit, BaseConnection connection, BaseExceptions exceptions, boolean metaData)
			throws SQLException {
		Reader s = null;
		if (isNull) {
			return null;
		}
		try {
			InputStreamReader r = null;
			int l = -1;
			String o = (String) decodeValue(false);
			s = new StringReader(o);
			l = o.length();
			if (s != null) {
				if (wrapStreams) {
					if (!(s instanceof LengthLimitedReader)) {
						s = new LengthLimitedReader(s, l, connection, exceptions);
					}
					if (lengthLimit != -1) {
						((LengthLimitedReader) s).limit = lengthLimit / 2;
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
	 * Returns the String value of the object.
	 * 
	 * @return String
	 * @throws SQLException
	 *             Thrown if there is an error converting the object into a String.
	 */
	public String getStringNoConvert() throws SQLException {
		if (asTimestamp) {
			// No null check: a null value makes decodeValue fail on the missing array.
			return ((TimestampValue) decodeValue(true)).toString();
		}
		return (String) decodeValue(false);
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
			if (asTimestamp) {
				s = ((TimestampValue) decodeValue(true)).toString();
			} else {
				s = (String) decodeValue(false);
			}
			// Truncates to lengthLimit characters. For example, a limit of 10 on "2020-01-02
			// 03:04:05.0" keeps "2020-01-02".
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
		TimestampValue tsv = (TimestampValue) decodeValue(true);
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
	 *            Message factory to use to convert any errors into exceptions.
	 * @return Date value of this Value.
	 * @throws SQLException
	 *             Thrown if this object can't be converted.
	 */
	public Date getDate(int lengthLimit, BaseExceptions exceptions) throws SQLException {
		if (isNull) {
			return null;
		}
		try {
			TimestampValue tsv = (TimestampValue) decodeValue(true);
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
	 *            Message factory to use to convert any errors into exceptions.
	 * 
	 * @return Date value of this Value.
	 * @throws SQLException
	 *             Thrown if there is an error.
	 */
	public Date getDate(int lengthLimit, Calendar cal, BaseExceptions exceptions) throws SQLException {
		if (isNull) {
			return null;
		}
		try {
			// Builds the plain Date first, then shifts it with the given calendar's zone.
			return adjustForCalendar(getDate(lengthLimit, exceptions), cal, false);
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
		TimestampValue tsv = (TimestampValue) decodeValue(true);
		// java.sql.Time keeps only hours, minutes and seconds, so the nanosecond fraction is lost.
		return new Time(tsv.getHours(), tsv.getMinutes(), tsv.getSeconds());
	}

	/**
	 * Get the value of this object as a Time.
	 * 
	 * @param lengthLimit
	 *            Maximum length of object to return.
	 * @param exceptions
	 *            Message factory to use to convert any errors into exceptions.
	 * @return Time value of this Value.
	 * @throws SQLException
	 *             Thrown if this object can't be converted.
	 */
	public Time getTime(int lengthLimit, BaseExceptions exceptions) throws SQLException {
		if (isNull) {
			return null;
		}
		try {
			TimestampValue tsv = (TimestampValue) decodeValue(true);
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
	 * Returns the Time value of this object using a Calendar instance.
	 * 
	 * @param lengthLimit
	 *            Maximum length of object to return.
	 * @param cal
	 *            Calendar to use to specify timezone, which will be used in interpreting the Date value.
	 * @param exceptions
	 *            Message factory to use to convert any errors into exceptions.
	 * @return Time object
	 * @throws SQLException
	 *             Thrown if there is an error.
	 */
	public Time getTime(int lengthLimit, Calendar cal, BaseExceptions exceptions) throws SQLException {
		if (isNull) {
			return null;
		}
		try {
			// Builds the plain Time first, then shifts it with the given calendar's zone.
			return adjustForCalendar(getTime(lengthLimit, exceptions), cal, false);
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
		return (TimestampValue) decodeValue(true);
	}

	/**
	 * Get the value of this object as a Timestamp.
	 * 
	 * @param lengthLimit
	 *            Maximum length of object to return.
	 * @param exceptions
	 *            Message factory to use to convert any errors into exceptions.
	 * @return TimestampValue Timestamp of this object.
	 * @throws SQLException
	 *             Thrown if this object can't be converted.
	 */
	public TimestampValue getTimestamp(int lengthLimit, BaseExceptions exceptions) throws SQLException {
		if (isNull) {
			return null;
		}
		try {
			return (TimestampValue) decodeValue(true);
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
	 *            Message factory to use to convert any errors into exceptions.
	 * 
	 * @return TimestampValue Timestamp of this object.
	 * @throws SQLException
	 *             Thrown if there is an error.
	 */
	public TimestampValue getTimestamp(int lengthLimit, Calendar cal, BaseExceptions exceptions) throws SQLException {
		if (isNull) {
			return null;
		}
		try {
			// Applies the calendar to the decoded timestamp. The zone offset stored in the
			// trailing bytes is not used on this path.
			return TimestampValue.withCalendar((TimestampValue) decodeValue(true), cal);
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
			// Streams the whole array, not just the first length bytes.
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
	 * Return length of data.
	 * 
	 * @return length of data
	 */
	public int getLength() {
		return length;
	}

	/**
	 * Set length of data.
	 * 
	 * @param length
	 *            length of data
	 */
	public void setLength(int length) {
		this.length = length;
	}

	/**
	 * Return scale of data.
	 * 
	 * @return scale of data
	 */
	public int getScale() {
		return scale;
	}

	/**
	 * Set scale of data.
	 * 
	 * @param scale
	 *            scale of data
	 */
	public void setScale(int scale) {
		this.scale = scale;
	}

	/**
	 * Return flag indicating whether to return data as timestamp or varchar type.
	 * 
	 * @return flag indicating whether to return data as timestamp or varchar type.
	 */
	public boolean getAsTimestamp() {
		return asTimestamp;
	}

	/**
	 * Set flag indicating whether to return data as timestamp or varchar type.
	 * 
	 * @param asTimestamp
	 *            flag indicating whether to return data as timestamp or varchar type.
	 */
	public void setAsTimestamp(boolean asTimestamp) {
		this.asTimestamp = asTimestamp;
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
			// -1 marks SQL NULL, so read() can tell it apart from a zero-length value.
			writer.writeInt(-1);
		} else {
			// Field order is length, bytes, scale, flag. read() consumes them in exactly this
			// order, so both methods must change together.
			writer.writeInt(length);
			writer.writeBytes(data, 0, length);
			writer.writeInt(scale);
			writer.writeBoolean(asTimestamp);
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
			// On null, data, length and scale keep their old contents; only isNull marks the value
			// as absent.
			isNull = true;
		} else {
			// A new array of exactly l bytes, so the getters, which use the whole array, return no
			// bytes of an earlier value, and an array shared through populate is not overwritten.
			data = new byte[l];
			length = l;
			reader.readBytes(data, 0, l);
			scale = reader.readInt();
			asTimestamp = reader.readBoolean();
			isNull = false;
		}
		// Invalidates the cache so restoreData does not overwrite the value just read.
		cached = false;
		values = null;
	}

	/**
	 * Create a copy of this object that shares its value, scale and timestamp flag.
	 */
	public BaseData createValueCopy() throws SQLException {
		TimestampData2 newData = new TimestampData2();
		newData.asTimestamp = this.asTimestamp;
		newData.scale = this.scale;
		newData.isNull = isNull;
		if (!isNull) {
			// Takes its own copy of the array.
			newData.data = this.data.clone();
			newData.length = this.length;
		}
		return newData;
	}

	/**
	 * Decode the value being presented to us.
	 * 
	 * @param asTimestamp
	 *            if true return the value as a TimestampValue, otherwise as a String
	 */
	private Object decodeValue(boolean asTimestamp) {
		// fields[0] is a day count, fields[1] is seconds, and fields[2] is the nanosecond part
		// passed to TimestampValue.
		int[] fields = new int[3];
		// decode the leading bytes using the scale
		decodeField(0, length - 5, fields, scale, data);
		// decode the three bytes that precede the two-byte offset
		decodeField(length - 5, 3, fields, data);
		// make received timestamp value, on a copy of the shared calendar so that decodes running
		// at the same time do not disturb each other
		GregorianCalendar calendar = (GregorianCalendar) DriverFactory.calendar.clone();
		calendar.setGregorianChange(new java.util.Date(Long.MIN_VALUE));
		// Starts at year 1, January, and adds fields[0] as the day and fields[1] as seconds. This
		// relies on the calendar being lenient, so overflow rolls into later months, years, hours
		// and minutes. For example, day 32 becomes February 1.
		calendar.set(1, 0, fields[0], 0, 0, fields[1]);
		TimestampValue tsv = new TimestampValue(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DATE), calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND), fields[2], null);
		if (asTimestamp) {
			return tsv;
		} else {
			byte[] data = this.data;
			// The offset is little-endian: the low byte is masked to an unsigned value and the
			// high byte stays signed. Low 0x3C and high 0x00 give +60. Low 0xC4 and high 0xFF give
			// -256 + 196 = -60.
			int offset = ((data[length - 1]) * 0x100) + (0x000000FF & ((int) data[length - 2]));
			// A zero offset falls back to TimestampValue's own string, with no zone suffix.
			if (offset != 0) {
				// Uses GMT so that adding the offset shifts the wall-clock fields without any
				// daylight-saving jumps.
				Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				cal.set(tsv.getYear(), tsv.getMonth(), tsv.getDate(), tsv.getHours(), tsv.getMinutes(), tsv.getSeconds());
				// Adds the offset in minutes to the stored time. For example, 23:30 with an offset
				// of +60 becomes 00:30 on the next day.
				cal.add(Calendar.MINUTE, offset);
				int div = powersOfTen[scale];
				int fraction = tsv.getNanos();
				if (fraction != 0) {
					// Keeps the top scale digits of the nanoseconds. With scale 0 the divisor is
					// 10^9, so the fraction becomes 0.
					fraction = fraction / div;
				}
				char sign = ' ';
				if (offset < 0) {
					sign = '-';
				} else if (offset >= 0) {
					sign = '+';
				}
				// 19 characters for "yyyy-MM-dd HH:mm:ss", plus 8 for the dot, space, sign and
				// "hh:mm", plus scale fraction digits. Scale 6 gives 33 characters.
				char[] charResult = new char[19 + 8 + scale];
				int charPos = 0;
				charPos = StringUtils.writeDigits(charResult, charPos, cal.get(cal.YEAR), 4);
				charResult[charPos++] = '-';
				// Calendar months count from 0, so 1 is added for display.
				charPos = StringUtils.writeDigits(charResult, charPos, cal.get(cal.MONTH) + 1, 2);
				charResult[charPos++] = '-';
				charPos = StringUtils.writeDigits(charResult, charPos, cal.get(cal.DATE), 2);
				charResult[charPos++] = ' ';
				charPos = StringUtils.writeDigits(charResult, charPos, cal.get(cal.HOUR_OF_DAY), 2);
				charResult[charPos++] = ':';
				charPos = StringUtils.writeDigits(charResult, charPos, cal.get(cal.MINUTE), 2);
				charResult[charPos++] = ':';
				charPos = StringUtils.writeDigits(charResult, charPos, cal.get(cal.SECOND), 2);
				charResult[charPos++] = '.';
				charPos = StringUtils.writeDigits(charResult, charPos, fraction, scale);
				charResult[charPos++] = ' ';
				charResult[charPos++] = sign;
				// Prints the offset magnitude as hours and minutes. -90 becomes "-01:30".
				charPos = StringUtils.writeDigits(charResult, charPos, (Math.abs(offset) / 60), 2);
				charResult[charPos++] = ':';
				charPos = StringUtils.writeDigits(charResult, charPos, (Math.abs(offset) % 60), 2);
				return new String(charResult);
			}
			return tsv.toString();
		}
	}

}
