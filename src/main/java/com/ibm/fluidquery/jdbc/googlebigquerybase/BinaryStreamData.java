/*
 * Holds one stream-backed value, an InputStream plus an isNull flag, and converts it on request to
 * the other JDBC types. Scalar, date and time getters take the text from getString(-1, s), trim it
 * and parse it. Any failure that is not already an SQLException becomes s.createException(6024).
 * Character and LOB access decode the stream as UTF-8, and binary access wraps it in a
 * LengthLimitedStream. Each setter resets the stored type to 16 and clears nativeData and
 * nativePending. loadValue fills the stream from nativeData[0]. write and read put the null flag
 * first and the stream after it, in that order.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.googlebigqueryutil.BaseConverter;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;

public class BinaryStreamData extends BaseData {
	private static String footprint = "$Revision$";

	/**
	 * The single backing value. populate can hand the same object to another instance, so both
	 * then read from one stream.
	 */
	protected InputStream stream;
	/**
	 * When true, getCharacterStream wraps its reader in a LengthLimitedReader and applies a limit.
	 * getBlob and getClob clear it only for the duration of their inner call.
	 */
	private boolean bufferReads = true;

	/**
	 * Constructor.
	 */
	public BinaryStreamData() {
		type = 16;
	}

	/**
	 * Use to prevent character reads from being wrapped.
	 */
	@Override
	public void setBufferReads(boolean bufferReads) {
		this.bufferReads = bufferReads;
	}

	/**
	 * Populate this object as a clone of another.
	 */
	@Override
	public void populate(BaseData source) throws SQLException {
		super.populate(source);
		// After super.populate has copied the null state, a non-null source of the same class
		// shares its stream. Any other source is asked for a binary stream with no length limit
		// (-1).
		if (!isNull) {
			if ((source instanceof BinaryStreamData)) {
				stream = ((BinaryStreamData) source).stream;
			} else {
				stream = source.getBinaryStream(-1, connection, connection.exceptions);
			}
		}
		// Reassigned after super.populate, because the type copied from the source may differ.
		type = 16;
	}

	/**
	 * Load the native data value. This method assumes that the array has at
	 * least one element.
	 */
	@Override
	protected void loadValue() throws SQLException {
		// nativeData[0] must be an InputStream or null, and null marks the value as SQL NULL.
		InputStream is = (InputStream) nativeData[0];
		if (is == null) {
			isNull = true;
		} else {
			isNull = false;
		}
		stream = is;
	}

	@Override
	public void setNull(int type) throws SQLException {
		// Unlike setStream and setData, this keeps the caller's type once isSupportedType accepts
		// it. A rejected type fails with SQLState HY000.
		if (!isSupportedType(type)) {
			throw new SQLException(
					"It is a development-time error to specify this type to 'setNull' on this BaseData object.",
					"HY000");
		}
		isNull = true;
		this.type = type;
		stream = null;
		nativeData = null;
		nativePending = false;
	}

	@Override
	public void clearData() {
		isNull = true;
		stream = null;
		nativeData = null;
		nativePending = false;
	}

	@Override
	public void setStream(InputStream s) throws SQLException {
		type = 16;
		nativeData = null;
		nativePending = false;
		if (s == null) {
			isNull = true;
			stream = null;
		} else {
			isNull = false;
			stream = s;
		}
	}

	@Override
	public void setData(int type, Object data) throws SQLException {
		// A null argument only sets isNull and keeps the old stream reference. Every getter checks
		// isNull first, so that stream is not returned. The stored type becomes 16 whatever type
		// is passed.
		if (data == null) {
			isNull = true;
		} else {
			this.stream = (InputStream) data;
			isNull = false;
		}

		this.type = 16;
		nativeData = null;
		nativePending = false;
	}

	@Override
	public Object getObject() throws SQLException {
		if (isNull) {
			return null;
		}
		return stream;
	}

	@Override
	public BigDecimal getBigDecimal(BaseExceptions s) throws SQLException {
		if (isNull) {
			return null;
		}
		try {
			// The text is trimmed before parsing, so " 12.50 " yields 12.50. An SQLException
			// raised while reading the text is rethrown unchanged.
			return new BigDecimal(getString(-1, s).trim());
		} catch (Exception e) {
			if (e instanceof SQLException)
				throw(SQLException)e;
			throw s.createException(6024);
		}
	}

	@Override
	public Blob getBlob(BaseConnection conn, BaseExceptions s)
			throws SQLException {
		if (isNull) {
			return null;
		}
		try {
			StreamBlobSource source = null;

			// Reads are left unwrapped while getInputStream runs, and wrapping is turned back on
			// right after the call returns.
			bufferReads = false;
			InputStream value = getInputStream(-1, conn, s);
			bufferReads = true;

			source = new StreamBlobSource(s, value);
			return new BlobImpl(source, conn, s);
		} catch (Exception e) {
			if (e instanceof SQLException)
				throw(SQLException)e;
			throw s.createException(6024);
		}
	}

	@Override
	public boolean getBoolean(BaseExceptions s) throws SQLException {
		if (isNull) {
			return false;
		}
		try {
			boolean value = false;
			String str_value = getString(-1, s).trim();

			// After trimming, only true, false, 1 and 0 are accepted, in any case. "yes" raises
			// 6024.
			if (str_value.equalsIgnoreCase("true") || str_value.equalsIgnoreCase("1")) {
				value = true;
			} else if (str_value.equalsIgnoreCase("false")
					|| str_value.equalsIgnoreCase("0")) {
				value = false;
			} else
				throw s.createException(6024);

			return value;
		} catch (Exception e) {
			if (e instanceof SQLException)
				throw(SQLException)e;
			throw s.createException(6024);
		}
	}

	@Override
	public byte getByte(BaseExceptions s) throws SQLException {
		if (isNull) {
			return 0;
		}
		try {
			byte value = 0;
			String str_value = getString(-1, s).trim();
			// Byte.parseByte fails on out-of-range text such as "200", and that failure becomes
			// 6024.
			value = Byte.parseByte(str_value);

			return value;
		} catch (Exception e) {
			if (e instanceof SQLException)
				throw(SQLException)e;
			throw s.createException(6024);
		}
	}

	@Override
	public byte[] getBytes(int maxLength, BaseConverter conv, BaseExceptions s)
			throws SQLException {
		if (isNull) {
			return null;
		}
		try {
			byte[] value = null;
			String s1 = getString(-1, s);
			value = toBytes(s1, conv, s);
			// -1 means no limit. Otherwise a longer result keeps only its first maxLength bytes,
			// so 10 bytes with maxLength 4 returns bytes 0 to 3.
			if (maxLength != -1) {
				if (value.length > maxLength) {
					byte[] truncated = new byte[maxLength];
					System.arraycopy(value, 0, truncated, 0, maxLength);
					value = truncated;
				}
			}
			return value;
		} catch (Exception e) {
			if (e instanceof SQLException)
				throw(SQLException)e;
			throw s.createException(6024);
		}
	}

	@Override
	public Reader getCharacterStream(int maxLength, BaseConnection conn,
			BaseExceptions s) throws SQLException {
		if (isNull) {
			return null;
		}
		try {
			Reader value = null;
			int length = -1;
			// The reader decodes the stream field directly, so reading it consumes the same stream
			// that getObject and getBinaryStream expose.
			value = new InputStreamReader(stream, "UTF8");

			// The total length is passed to the reader only when the stream is a
			// LengthLimitedStream, truncated to int. Otherwise it stays -1.
			if (stream instanceof LengthLimitedStream) {
				length = (int) ((LengthLimitedStream) stream).length();
			}
			if (value != null) {

				if (bufferReads) {
					if (!(value instanceof LengthLimitedReader)) {
						value = new LengthLimitedReader(value, length,
								conn, s);
					}
					// The limit is half of maxLength by integer division, so both 100 and 101 give
					// 50.
					if (maxLength != -1) {
						((LengthLimitedReader) value).limit = maxLength / 2;
					}
				}
			}
			return value;
		} catch (Exception e) {
			if (e instanceof SQLException)
				throw(SQLException)e;
			throw s.createException(6024);
		}
	}

	/**
	 * Builds the reader in exactly the same way as the three-argument overload.
	 */
	@Override
	public Reader getCharacterStream(int maxLength, BaseConnection conn,
			BaseExceptions s, boolean run) throws SQLException {
		if (isNull) {
			return null;
		}
		try {
			Reader value = null;
			int length = -1;
			value = new InputStreamReader(stream, "UTF8");

			if (stream instanceof LengthLimitedStream) {
				length = (int) ((LengthLimitedStream) stream).length();
			}
			if (value != null) {
				
				if (bufferReads) {
					if (!(value instanceof LengthLimitedReader)) {
						value = new LengthLimitedReader(value, length, conn, s);
					}
					if (maxLength != -1) {
						((LengthLimitedReader)value).limit = maxLength / 2;
					}
				}
			}
			return value;
		} catch (Exception e) {
			if(e instanceof SQLException)
				throw(SQLException)e;
			throw s.createException(6024);
		}
		
	}

	@Override
	public short getShort(BaseExceptions s) throws SQLException {
		if (isNull) {
			return 0;
		}
		try {
			short value = 0;
			String str_value = getString(-1, s).trim();
			value = Short.parseShort(str_value);

			return value;
		} catch (Exception e) {
			if (e instanceof SQLException)
				throw(SQLException)e;
			throw s.createException(6024);
		}
	}

	@Override
	public int getInt(BaseExceptions s) throws SQLException {
		if (isNull) {
			return 0;
		}
		try {
			int value = 0;
			String str_value = getString(-1, s).trim();
			value = Integer.parseInt(str_value);

			return value;
		} catch (Exception e) {
			if (e instanceof SQLException)
				throw(SQLException)e;
			throw s.createException(6024);
		}
	}

	@Override
	public long getLong(BaseExceptions s) throws SQLException {
		if (isNull) {
			return 0;
		}
		try {
			long value = 0;
			String str_value = getString(-1, s).trim();
			value = Long.parseLong(str_value);

			return value;
		} catch (Exception e) {
			if (e instanceof SQLException)
				throw(SQLException)e;
			throw s.createException(6024);
		}
	}

	@Override
	public float getFloat(BaseExceptions s) throws SQLException {
		if (isNull) {
			return 0;
		}
		try {
			float value = 0;
			String str_value = getString(-1, s).trim();
			// Float.valueOf also accepts forms such as "1e3" and "NaN" after trimming.
			value = Float.valueOf(str_value).floatValue();

			return value;
		} catch (Exception e) {
			if (e instanceof SQLException)
				throw(SQLException)e;
			throw s.createException(6024);
		}
	}

	@Override
	public double getDouble(BaseExceptions s) throws SQLException {
		if (isNull) {
			return 0;
		}
		try {
			double value = 0;
			String str_value = getString(-1, s).trim();
			value = Double.valueOf(str_value).doubleValue();

			return value;
		} catch (Exception e) {
			if(e instanceof SQLException)
				throw(SQLException)e;
			throw s.createException(6024);
		}
	}

	@Override
	public java.sql.Date getDate(int maxLength, BaseExceptions s)
			throws SQLException {
		if (isNull) {
			return null;
		}
		try {
			String str_value = getString(-1, s).trim();
			// Date.valueOf accepts only yyyy-[m]m-[d]d. Any other form throws
			// IllegalArgumentException, which is reported as 6024.
			return java.sql.Date.valueOf(str_value);
		} catch (Exception e) {
			if (e instanceof SQLException)
				throw(SQLException)e;
			throw s.createException(6024);
		}
	}

	@Override
	public java.sql.Time getTime(int maxLength, BaseExceptions s)
			throws SQLException {
		if (isNull) {
			return null;
		}
		try {
			java.sql.Time value = null;
			String str_value = getString(-1, s).trim();
			// Time.valueOf expects hh:mm:ss.
			value = java.sql.Time.valueOf(str_value);
			return value;
		} catch (Exception e) {
			if (e instanceof SQLException)
				throw(SQLException)e;
			throw s.createException(6024);
		}
	}

	@Override
	public TimestampValue getTimestamp(int maxLength, BaseExceptions s)
			throws SQLException {
		if (isNull) {
			return null;
		}
		try {
			TimestampValue value = null;
			String str_value = getString(-1, s).trim();
			value = TimestampValue.parseTimestamp(str_value);
			return value;
		} catch (Exception e) {
			if (e instanceof SQLException)
				throw(SQLException)e;
			throw s.createException(6024);
		}
	}

	@Override
	public InputStream getBinaryStreamValue() throws SQLException {
		// Returns the raw field without the isNull check and without a LengthLimitedStream
		// wrapper.
		return stream;
	}

	@Override
	public InputStream getBinaryStream(int length, BaseConnection conn, BaseExceptions s) throws SQLException {
		if (isNull) {
			return null;
		}
		try {
			InputStream is = stream;
			if (is != null) {
				// A stream that is already a LengthLimitedStream is reused, so a byte limit set
				// here stays on the shared stream.
				if (!(is instanceof LengthLimitedStream)) {
					is = new LengthLimitedStream(is, -1L, conn, s);
				}
				// The byte limit is set only when a length is given; -1 leaves the wrapper
				// unlimited.
				if (length != -1) {
					((LengthLimitedStream) is).limit = length;
				}
			}
			return is;
	} catch (Exception e) {
		if (e instanceof SQLException)
			throw(SQLException)e;
		throw s.createException(6024);
	}
}

@Override
public Clob getClob(BaseConnection conn, BaseExceptions s)
throws SQLException {
	if (isNull) {
		return null;
	}
	try {
		ReaderClobSource source = null;

		// With buffering off, getCharacterStream returns a plain InputStreamReader, so the Clob
		// source is not length-limited.
		bufferReads = false;
		Reader value = getCharacterStream(-1, conn, s);
		bufferReads = true;

		source = new ReaderClobSource(s, value);
		return new ClobImpl(source, conn, s);
	} catch (Exception e) {
		if (e instanceof SQLException)
			throw(SQLException)e;
		throw s.createException(6024);
	}
}

@Override
protected SQLException closeStream(BaseExceptions s) throws SQLException {
	try {
		// Ignore errors on close.
		stream.close();
	} catch (Exception e) {
	}
	// Errors from closing the stream are discarded, and the result comes from the base class's
	// close handling.
	return super.closeStream(s);
}

/**
 * Indicate that this data type works off of a stream.
 */
@Override
public boolean isStreamBacked() {
	return true;
}

/**
 * Serialize this object onto the provided writer.
 *
 * @param sw
 *            The writer to write out to.
 * @exception SQLException
 *                Thrown if a problem occured during the write.
 */
@Override
public void write(ValueWriter sw) throws SQLException {

	// The flag goes first so that read knows whether a stream follows.
	sw.writeBoolean(isNull);
	if (!isNull) {
		sw.writeBinaryStream(stream, false);
	}
}

/**
 * Deserialize this object from the provided reader.
 *
 * @param sr
 *            The reader to read from.
 * @exception SQLException
 *                Thrown if a problem occured during the read.
 */
@Override
public void read(ValueReader sr) throws SQLException {

	// Mirrors write, reading the flag and then the stream only if the value is not null.
	isNull = sr.readBoolean();
	if (isNull) {
		stream = null;
	} else {
		stream = sr.readBinaryStream();
	}
	nativeData = null;
	nativePending = false;
}
}
