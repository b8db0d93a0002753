package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;

/**
 * The class used to hold data for all stream datatypes. The holder of type 14 (LONGVARBINARY,
 * made with StreamData(14)) keeps binary bytes: its text, readers and binary streams give them
 * as hex digits.
 */
public class StreamData extends BaseData {
	private static String footprint = "$Revision$";

	/**
	 * Once a stream is set, this buffer doesn't own a copy of the data, so reading it through any
	 * getter uses up the shared stream.
	 */
	protected InputStream stream; // holds the stream

	/**
	 * Cleared only while getBlob opens its stream and set back afterwards. An exception between
	 * the two lines leaves it false, so later readers come back unwrapped.
	 */
	private boolean wrapLobs = true; // whether returned streams and readers are wrapped

	/** True for the LONGVARBINARY holder (type 14). */
	private boolean binary;

	/**
	 * The constructor.
	 */
	public StreamData() {
		// Initialize the type to the binary stream type.
		type = 15;
	}

	/**
	 * The holder of the given stream type; 14 makes the LONGVARBINARY holder.
	 */
	public StreamData(int type) {
		this.type = type;
		binary = (type == 14);
	}

	/**
	 * Sets whether returned streams and readers are wrapped.
	 */
	@Override
	public void setWrapStreams(boolean wrapStreams) {
		this.wrapLobs = wrapStreams;
	}

	/**
	 * Populate this buffer using the value from another FluidQuery-JDBC buffer object.
	 * 
	 * @param buffer
	 *            the buffer whose data will be used to fill this one.
	 * 
	 * @throws SQLException
	 *             if the data cannot be bound.
	 */
	@Override
	public void populate(BaseData buffer) throws SQLException {
		// This will copy some info that we normally wouldn't need from the
		// variable buffer for this case, but it's simpler.
		super.populate(buffer);

		// - We should have everything now except the probably simple data.

		if (!isNull) {
			// When both buffers are streams, they end up sharing one InputStream. Reading either
			// one advances the other.
			if (buffer instanceof StreamData) {
				// Use the same stream if the buffer is a stream.
				stream = ((StreamData) buffer).stream;
			} else {
				// The stream needs to come from the buffer.
				stream = binary ? buffer.openBinaryStream(-1, connection, connection.exceptions)
						: buffer.openStream(-1, connection, connection.exceptions);
			}
		}

		// No matter what the buffer's type previously was, this buffer type is
		// now the binary stream type.
		type = binary ? 14 : 15;
	}

	/**
	 * Implementation method to bind a value to this buffer. We expect the unboundValues[0] to be a InputStream or a
	 * null (if we're here).
	 */
	@Override
	protected void bindValue() throws SQLException {
		// This cast throws ClassCastException if the unbound value is not an InputStream. A null
		// value casts fine and marks the buffer as SQL NULL.
		InputStream candidate = (InputStream) unboundValues[0];

		if (candidate == null) {
			isNull = true;
		} else {
			// - The buffer should hold whatever was input.
			isNull = false;
		}

		// The stream is stored even when it is null, so a null candidate and an isNull buffer
		// always agree.
		stream = candidate;
	}

	/**
	 * Sets this buffer to null with the given type.
	 * 
	 * @param inType
	 *            the type of the value to set in this buffer.
	 * 
	 * @exception SQLException
	 *                if the type is not of the correct type for this buffer.
	 */
	@Override
	public void setNull(int inType) throws SQLException {
		// - Check that we were given a valid type.
		if (!isSupportedType(inType)) {
			// Only types accepted by isSupportedType may be used here. Unlike the numeric buffers,
			// the type may differ from the current one and replaces it.
			throw new SQLException(
					"It is a development-time error to specify this type to 'setNull' on this BaseData object.",
					"HY000");
		}

		isNull = true;
		type = inType;

		// The old stream is dropped without being closed. Closing it is left to whoever supplied
		// it.
		stream = null;
		hasUnboundValue = false;
		unboundValues = null;
	}

	/**
	 * Clear the unbound value in this buffer. It is always valid to call this method on this class.
	 */
	@Override
	public void clearValue() {
		isNull = true;
		stream = null;
		hasUnboundValue = false;
		unboundValues = null;
	}

	/**
	 * Sets the binary data stream.
	 * 
	 * @param value
	 *            the stream or null.
	 * 
	 * @exception SQLException
	 *                cannot happen.
	 */
	@Override
	public void setBinaryStream(InputStream value) throws SQLException {
		// The type is always reset to 15 (14), whatever type the buffer had before.
		type = binary ? 14 : 15;
		hasUnboundValue = false;
		unboundValues = null;

		if (value == null) {
			isNull = true;
			stream = null;
		} else {
			isNull = false;
			stream = value;
		}
	}

	/**
	 * Sets the data, given that it is a stream.
	 * 
	 * @param inType
	 *            the type of the data.
	 * @param data
	 *            the data, an InputStream or null.
	 */
	@Override
	public void setData(int inType, Object data) throws SQLException {
		// The type is taken from the caller without any check. Data that is not an InputStream
		// fails with ClassCastException.
		type = binary ? 14 : inType;
		hasUnboundValue = false;
		unboundValues = null;

		if (data == null) {
			isNull = true;
			stream = null;
		} else {
			isNull = false;
			stream = (InputStream) data;
		}
	}

	/**
	 * Returns the contained data. Returns a null for a null buffer.
	 */
	@Override
	public Object getObject() throws SQLException {
		if (isNull) {
			return null;
		}

		// The live stream is returned, not a copy. A caller that reads it consumes the value for
		// every later getter.
		return stream;
	}

	/**
	 * Returns the binary data stream.
	 * 
	 * @return an InputStream instance or null.
	 */
	@Override
	public InputStream getBinaryStream() throws SQLException {
		// This skips the isNull check, but every path that sets isNull to true also sets stream to
		// null, so the result is the same.
		return stream;
	}

	/**
	 * Open a stream to read the data.
	 * 
	 * @return the stream, or null for SQL NULL.
	 */
	@Override
	public InputStream openStream(int inMax, BaseConnection c, BaseExceptions s) throws SQLException {
		if (isNull) {
			return null;
		}

		InputStream rc = stream;

		if (rc != null) {
			// The stream is wrapped only once, so repeated calls don't stack trackers. A -1 length
			// means the total length is unknown.
			if (!(rc instanceof LengthLimitedStream)) {
				rc = new LengthLimitedStream(rc, -1L, c, s);
			}

			// Because the limit is written onto the wrapper, a tracker the caller already holds
			// also picks up the new limit.
			if (inMax != -1) {
				LengthLimitedStream in = (LengthLimitedStream) rc;

				in.limit = inMax;
			}
		}

		return rc;
	}

	/**
	 * Open a stream to read the data.
	 * 
	 * @return the stream, or null for SQL NULL.
	 */
	@Override
	public InputStream openStreamFlagged(int inMax, BaseConnection c, BaseExceptions s, boolean exceedingEncoding)
			throws SQLException {
		if (isNull) {
			return null;
		}

		// The stream has no known length, so the tracker is always created with -1.
		// exceedingEncoding makes no difference here.
		int length = -1;

		InputStream rc = stream;

		if (rc != null) {
			if (!(rc instanceof LengthLimitedStream)) {
				rc = new LengthLimitedStream(rc, length, c, s);
			}

			if (inMax != -1) {
				LengthLimitedStream in = (LengthLimitedStream) rc;

				in.limit = inMax;
			}
		}

		return rc;
	}

	/**
	 * The stored stream itself, wrapped in a length limit unless getBlob asked for the bare one.
	 */
	@Override
	public InputStream openBinaryStream(int inMax, BaseConnection c, BaseExceptions s) throws SQLException {
		if (isNull) {
			return null;
		}

		InputStream rc = stream;

		if ((rc != null) && wrapLobs) {
			if (!(rc instanceof LengthLimitedStream)) {
				rc = new LengthLimitedStream(rc, -1, c, s);
			}

			if (inMax != -1) {
				((LengthLimitedStream) rc).limit = inMax;
			}
		}

		return rc;
	}

	/**
	 * The binary stream of the LONGVARBINARY holder: the hex-encoded form of the stored bytes,
	 * not the raw bytes.
	 */
	@Override
	public InputStream getBinaryStream(int inMax, BaseConnection c, BaseExceptions s) throws SQLException {
		if (!binary) {
			return super.getBinaryStream(inMax, c, s);
		}

		if (isNull) {
			return null;
		}

		LengthLimitedStream rc = new LengthLimitedStream(
				new com.ibm.fluidquery.googlebigqueryutil.HexEncodingInputStream(stream), -1L, c, s);

		if (inMax != -1) {
			rc.limit = inMax;
		}

		return rc;
	}

	@Override
	public InputStream getBinaryStream(int inMax, BaseConnection c, BaseExceptions s, boolean exceedingEncoding)
			throws SQLException {
		return getBinaryStream(inMax, c, s);
	}

	/**
	 * The Clob of the LONGVARBINARY holder, whose text is the hex digits of the bytes.
	 */
	@Override
	public java.sql.Clob getClob(BaseConnection c, BaseExceptions s) throws SQLException {
		if (!binary) {
			return super.getClob(c, s);
		}

		if (isNull) {
			return null;
		}

		try {
			// Same wrap toggle as getBlob, so the Clob source reads the bare reader.
			wrapLobs = false;
			java.io.Reader rdr = getCharacterStream(-1, c, s);
			wrapLobs = true;

			return new ClobImpl(new ReaderClobSource(s, rdr), c, s);
		} catch (Exception e) {
			if (e instanceof SQLException) {
				throw (SQLException) e;
			}

			throw s.createException(6024);
		}
	}

	/**
	 * Returns this buffer as a BigDecimal. Null is returned if the buffer is null. Throws if the value in this buffer
	 * cannot be represented as a BigDecimal. The value is parsed from the text read from the stream.
	 * 
	 * @return this buffer's value as a BigDecimal.
	 */
	@Override
	public java.math.BigDecimal getBigDecimal(
	/*----------------------*/BaseExceptions s) throws SQLException {
		if (isNull) {
			return null;
		}

		try {
			String value = getString(-1, s);

			// Surrounding whitespace is trimmed before parsing, so text like " 12.5\n" parses as
			// 12.5.
			return new BigDecimal(value.trim());
		} catch (Exception e) {
			if (e instanceof SQLException) {
				throw (SQLException) e;
			}

			// Any non-SQL failure, for example text that isn't a number, becomes error 6024.
			// SQLExceptions from the read pass through unchanged.
			throw s.createException(6024);
		}
	}

	/**
	 * Returns this buffer as a Blob. Null is returned if the buffer is null. Throws if the value in this buffer cannot
	 * be represented as a Blob. Returns the Blob in an internally-backed Blob instance.
	 * 
	 * @param c
	 *            the connection to use as the source for the Blob instance.
	 * @param s
	 *            the exceptions class to use for any exceptions thrown.
	 * 
	 * @return this buffer's value as a Blob.
	 */
	@Override
	public java.sql.Blob getBlob(
	/*-------------------------*/BaseConnection c, BaseExceptions s) throws SQLException {
		if (isNull) {
			return null;
		}

		try {

			// Clearing the flag lets openBinaryStream return the raw stream, so the Blob source
			// doesn't get a second length-limited wrapper.
			wrapLobs = false;
			InputStream rc = openBinaryStream(-1, c, s);
			wrapLobs = true;

			StreamBlobSource source = new StreamBlobSource(s, rc);

			return new BlobImpl(source, c, s);
		} catch (Exception e) {
			if (e instanceof SQLException) {
				throw (SQLException) e;
			}

			throw s.createException(6024);
		}
	}

	/**
	 * Returns this buffer as a boolean. Returns false if this buffer is null. Throws if the value in this buffer cannot
	 * be represented as a boolean. true will be returned if the value in the buffer is "true" or "1"; false will be
	 * returned if the value in the buffer is "false" or "0"; otherwise an exception will be thrown.
	 * 
	 * @param s
	 *            the error-reporting BaseExceptions object.
	 * 
	 * @return this buffer's value as a boolean.
	 */
	@Override
	public boolean getBoolean(
	/*----------------------*/BaseExceptions s) throws SQLException {
		if (isNull) {
			return false;
		}

		try {
			String text = getString(-1, s);

			text = text.trim();

			// Matching ignores case, so "TRUE" and "True" also count as true. Any text other than
			// the four accepted words is rejected with 6024.
			if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("1")) {
				return true;
			}

			if (!text.equalsIgnoreCase("false") && !text.equalsIgnoreCase("0")) {
				throw s.createException(6024);
			}

			return false;
		} catch (Exception e) {
			if (e instanceof SQLException) {
				throw (SQLException) e;
			}

			throw s.createException(6024);
		}
	}

	/**
	 * Returns this buffer as a byte. Returns 0 if this buffer is null. Throws if the value in this buffer cannot be
	 * represented as a byte. Character datatypes may be parsed (e.g. "001" would return 1).
	 * 
	 * @return this buffer's value as a byte if this buffer is not null.
	 */
	@Override
	public byte getByte(
	/*----------------*/BaseExceptions s) throws SQLException {
		if (isNull) {
			return (byte) 0;
		}

		try {
			// Every numeric getter reads the whole stream as text. After one call the stream is
			// closed and can't be read again.
			return Byte.parseByte(getString(-1, s).trim());
		} catch (Exception e) {
			if (e instanceof SQLException) {
				throw (SQLException) e;
			}

			throw s.createException(6024);
		}
	}

	/**
	 * Returns this buffer as a byte array. Returns null if this buffer is null. Throws if the value in this buffer
	 * cannot be represented as a byte array.
	 * 
	 * @param inMax
	 *            the longest array allowed, or -1 if there is no such limit.
	 * @param converter
	 *            an optional converter for converting to and from string values, or null if none exists. if a
	 *            converter is specified, use it over the default.
	 * @param s
	 *            the exceptions class to use for any exceptions thrown.
	 * 
	 * @return this buffer's value as a byte array if this buffer is not null.
	 */
	@Override
	public byte[] getBytes(int inMax, com.ibm.fluidquery.googlebigqueryutil.BaseConverter converter, BaseExceptions s)
			throws SQLException {
		if (isNull) {
			return null;
		}

		try {
			// The full text is read first and only then truncated. With inMax 4 and 10 converted
			// bytes, the first 4 bytes are kept. The LONGVARBINARY holder reads the bytes as they
			// are, and closes the stream at its end.
			byte[] rc;
			if (binary) {
				java.io.ByteArrayOutputStream bout = new java.io.ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int len;
				try {
					while ((len = stream.read(buf, 0, buf.length)) != -1) {
						bout.write(buf, 0, len);
					}
					stream.close();
				} catch (IOException ioe) {
					throw s.mapException(ioe);
				}
				rc = bout.toByteArray();
			} else {
				rc = toBytes(getString(-1, s), converter, s);
			}

			if (inMax != -1) {
				if (rc.length > inMax) {
					byte[] truncated = new byte[inMax];

					System.arraycopy(rc, 0, truncated, 0, inMax);

					rc = truncated;
				}
			}

			return rc;
		} catch (Exception e) {
			if (e instanceof SQLException) {
				throw (SQLException) e;
			}

			throw s.createException(6024);
		}
	}

	/**
	 * Returns this buffer as a short. Returns 0 if this buffer is null. Throws if the value in this buffer cannot be
	 * represented as a short. Character datatypes may be parsed (e.g. "001" would return 1).
	 * 
	 * @return this buffer's value as a short if this buffer is not null.
	 */
	@Override
	public short getShort(
	/*------------------*/BaseExceptions s) throws SQLException {
		if (isNull) {
			return (short) 0;
		}

		try {

			String char_array = getString(-1, s).trim();
			return Short.parseShort(char_array);
		} catch (Exception e) {
			if (e instanceof SQLException) {
				throw (SQLException) e;
			}

			throw s.createException(6024);
		}
	}

	/**
	 * Returns this buffer as a int. Returns 0 if this buffer is null. Throws if the value in this buffer cannot be
	 * represented as a int. Character datatypes may be parsed (e.g. "001" would return 1).
	 * 
	 * @return this buffer's value as a int if this buffer is not null.
	 */
	@Override
	public int getInt(
	/*--------------*/BaseExceptions s) throws SQLException {
		if (isNull) {
			return 0;
		}

		try {

			String char_array = getString(-1, s).trim();
			return Integer.parseInt(char_array);
		} catch (Exception e) {
			if (e instanceof SQLException) {
				throw (SQLException) e;
			}

			throw s.createException(6024);
		}
	}

	/**
	 * Returns this buffer as a long. Returns 0 if this buffer is null. Throws if the value in this buffer cannot be
	 * represented as a long. Character datatypes may be parsed (e.g. "001" would return 1).
	 * 
	 * @return this buffer's value as a long if this buffer is not null.
	 */
	@Override
	public long getLong(
	/*----------------*/BaseExceptions s) throws SQLException {
		if (isNull) {
			return 0;
		}

		try {
			String char_array = getString(-1, s).trim();
			return Long.parseLong(char_array);
		} catch (Exception e) {
			if (e instanceof SQLException) {
				throw (SQLException) e;
			}

			throw s.createException(6024);
		}
	}

	/**
	 * Returns this buffer as a float. Returns 0 if this buffer is null. Throws if the value in this buffer cannot be
	 * represented as a float. Character datatypes may be parsed.
	 * 
	 * @return this buffer's value as a float if this buffer is not null.
	 */
	@Override
	public float getFloat(BaseExceptions s) throws SQLException {
		if (isNull) {
			return (float) 0;
		}

		try {

			String char_array = getString(-1, s).trim();
			return Float.valueOf(char_array).floatValue();
		} catch (Exception e) {
			if (e instanceof SQLException) {
				throw (SQLException) e;
			}

			throw s.createException(6024);
		}
	}

	/**
	 * Returns this buffer as a double. Returns 0 if this buffer is null. Throws if the value in this buffer cannot be
	 * represented as a double. Character datatypes may be parsed.
	 * 
	 * @return this buffer's value as a double if this buffer is not null.
	 */
	@Override
	public double getDouble(BaseExceptions s) throws SQLException {
		if (isNull) {
			return (double) 0;
		}

		try {

			String char_array = getString(-1, s).trim();
			return Double.valueOf(char_array).doubleValue();
		} catch (Exception e) {
			if (e instanceof SQLException) {
				throw (SQLException) e;
			}

			throw s.createException(6024);
		}
	}

	/**
	 * Returns this buffer as a String. Returns null if this buffer is null. The stream is read to its end and then
	 * closed.
	 * 
	 * @param inMax
	 *            the longest string allowed, or -1 if there is no such limit.
	 * @return this buffer's value as a String if this buffer is not null.
	 */
	@Override
	public java.lang.String getString(int inMax,
	/*------------------------------*/BaseExceptions s) throws SQLException {
		if (isNull) {
			return null;
		}

		InputStream source = null;

		if (binary) {
			byte[] bytes = getBytes(inMax, null, s);
			String rc = com.ibm.fluidquery.googlebigqueryutil.ByteArrays.decodeString(bytes, bytes.length);
			return (inMax != -1 && rc.length() > inMax) ? rc.substring(0, inMax) : rc;
		}

		try {
			int size = -1;

			if (stream instanceof LengthLimitedStream) {
				// The tracker's known length sizes the buffers in one go. Lengths of zero or less,
				// or above int range, fall back to the default size.
				long length = ((LengthLimitedStream) stream).totalLength;

				if (length > 0 && length <= Integer.MAX_VALUE) {
					size = (int) length;
				}
			}

			if (size == -1) {
				// The byte buffer is reused on every read, so memory stays at this size however
				// long the stream is.
				size = 10240; // initial buffer of 10KB
			}

			StringBuilder builder = new StringBuilder(size);

			byte[] buffer = new byte[size];
			java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream(size);

			boolean done = false;

			while (!done) {
				int room = buffer.length;

				int amountRead = 0;

				try {
					// read may return fewer bytes than room. Only amountRead bytes are converted,
					// and stale bytes left from earlier reads are ignored.
					amountRead = stream.read(buffer, 0, room);
				} catch (IOException e) {
					throw s.mapException(e);
				}

				int eof = -1;

				// The stream is closed only on a normal end of stream. If read throws, the stream
				// is left open.
				if (amountRead == eof) {
					done = true;

					try {
						stream.close();
					} catch (IOException e) {
						throw s.mapException(e);
					}
				} else {
					// The chunks are collected and converted together at the end, so a multi-byte
					// character split across two reads is decoded whole.
					bytes.write(buffer, 0, amountRead);
				}
			}

			builder.append(com.ibm.fluidquery.googlebigqueryutil.ByteArrays.bytesToString(bytes.toByteArray(), bytes.size()));
			String rc = builder.toString();

			if (inMax != -1) {
				if (rc.length() > inMax) {
					// inMax counts characters, and truncation happens after the whole stream has
					// been read and closed.
					rc = rc.substring(0, inMax);
				}
			}

			return rc;
		} catch (Exception e) {
			if (e instanceof SQLException) {
				throw (SQLException) e;
			}

			throw s.createException(6024);
		}
	}

	/**
	 * Returns this buffer as a Reader. Returns null if this buffer is null. Throws if the value in this buffer cannot
	 * be represented as a stream. Returns the stream as a LengthLimitedReader object unless the caller has
	 * specifically asked for us to not wrap LOB data.
	 * 
	 * @param inMax
	 *            the longest stream allowed, or -1 if there is no such limit, measured in characters.
	 * @param c
	 *            the connection to use as the source for the stream (if needed / supported).
	 * @param s
	 *            the exceptions class to use for any exceptions thrown.
	 * 
	 * @return this buffer's value as a stream if this buffer is not null.
	 */
	@Override
	public java.io.Reader getCharacterStream(int inMax, BaseConnection c, BaseExceptions s) throws SQLException {
		if (isNull) {
			return null;
		}

		try {
			java.io.Reader rc = null;

			// Create a reader from the stream.

			int length = -1;

			// The reader wraps the shared stream itself. Reading from it consumes the buffer's
			// value. The LONGVARBINARY holder reads the hex digits of its bytes, two characters a
			// byte.
			rc = new com.ibm.fluidquery.googlebigqueryutil.InputStreamCharReader(
					binary ? new com.ibm.fluidquery.googlebigqueryutil.HexEncodingInputStream(stream) : stream);

			if (stream instanceof LengthLimitedStream) {
				// The cast to int can truncate lengths above Integer.MAX_VALUE.
				length = (int) ((LengthLimitedStream) stream).length();
				if (binary && length != -1) {
					length <<= 1;
				}
			}

			if ((rc != null) && wrapLobs) {
				if (!(rc instanceof LengthLimitedReader)) {
					rc = new LengthLimitedReader(rc, length, c, s);
				}

				if (inMax != -1) {
					LengthLimitedReader r = (LengthLimitedReader) rc;

					// inMax is halved. For example, inMax 100 gives a reader limit of 50.
					r.limit = inMax / 2;
				}
			}

			return rc;
		} catch (Exception e) {
			if (e instanceof SQLException) {
				throw (SQLException) e;
			}

			throw s.createException(6024);
		}
	}

	/**
	 * Returns this buffer as a Reader. Returns null if this buffer is null. Throws if the value in this buffer cannot
	 * be represented as a stream. Returns the stream as a LengthLimitedReader object unless the caller has
	 * specifically asked for us to not wrap LOB data.
	 * 
	 * @param inMax
	 *            the longest stream allowed, or -1 if there is no such limit, measured in characters.
	 * @param c
	 *            the connection to use as the source for the stream (if needed / supported).
	 * @param s
	 *            the exceptions class to use for any exceptions thrown.
	 * 
	 * @return this buffer's value as a stream if this buffer is not null.
	 */
	@Override
	public java.io.Reader getCharacterStream(int inMax, BaseConnection c, BaseExceptions s, boolean exceedingEncoding)
			throws SQLException {
		if (isNull) {
			return null;
		}

		try {
			java.io.Reader rc = null;

			// Create a reader from the stream.

			int length = -1;

			// This behaves the same as the three-argument overload, and exceedingEncoding is
			// ignored; the length of the hex reader is doubled here too.
			rc = new com.ibm.fluidquery.googlebigqueryutil.InputStreamCharReader(
					binary ? new com.ibm.fluidquery.googlebigqueryutil.HexEncodingInputStream(stream) : stream);

			if (stream instanceof LengthLimitedStream) {
				length = (int) ((LengthLimitedStream) stream).length();
				if (binary && length != -1) {
					length <<= 1;
				}
			}

			if ((rc != null) && wrapLobs) {
				if (!(rc instanceof LengthLimitedReader)) {
					rc = new LengthLimitedReader(rc, length, c, s);
				}

				if (inMax != -1) {
					LengthLimitedReader r = (LengthLimitedReader) rc;

					// This is the same halving as the other overload: inMax 100 gives a limit of
					// 50.
					r.limit = inMax / 2;
				}
			}

			return rc;
		} catch (Exception e) {
			if (e instanceof SQLException) {
				throw (SQLException) e;
			}

			throw s.createException(6024);
		}
	}

	/**
	 * Returns this buffer as a Date. Returns null if this buffer is null. Throws if the value in this buffer cannot be
	 * represented as a Date. Character datatypes may be parsed.
	 * 
	 * @param inMax
	 *            the longest string allowed, or -1 if there is no such limit.
	 * @return this buffer's value as a Date if this buffer is not null.
	 */
	@Override
	public java.sql.Date getDate(int inMax,
	/*-------------------------*/BaseExceptions s) throws SQLException {
		if (isNull) {
			return null;
		}

		try {
			// Date.valueOf expects yyyy-[m]m-[d]d. Text in any other form fails with 6024.
			return Date.valueOf(getString(-1, s).trim());
		} catch (Exception e) {
			if (e instanceof SQLException) {
				throw (SQLException) e;
			}

			throw s.createException(6024);
		}
	}

	/**
	 * Returns this buffer as a java.sql.Time. Returns null if this buffer is null. Throws if the value in this buffer
	 * cannot be represented as a Time. Character datatypes may be parsed.
	 * 
	 * @param inMax
	 *            the longest string allowed, or -1 if there is no such limit.
	 * @return this buffer's value as a Time if this buffer is not null.
	 */
	@Override
	public java.sql.Time getTime(int inMax,
	/*-------------------------*/BaseExceptions s) throws SQLException {
		if (isNull) {
			return null;
		}

		try {

			String date_array = getString(-1, s).trim();
			// Time.valueOf expects hh:mm:ss, and any other form ends up as 6024.
			return Time.valueOf(date_array);
		} catch (Exception e) {
			if (e instanceof SQLException) {
				throw (SQLException) e;
			}

			throw s.createException(6024);
		}
	}

	/**
	 * Returns this buffer as a Timestamp. Returns null if this buffer is null. Throws if the value in this buffer cannot
	 * be represented as a Timestamp. Character datatypes may be parsed.
	 * 
	 * @param inMax
	 *            the longest string allowed, or -1 if there is no such limit.
	 * @return this buffer's value as a Timestamp if this buffer is not null.
	 */
	@Override
	public TimestampValue getTimestamp(int inMax,
	/*----------------------------*/BaseExceptions s) throws SQLException {
		if (isNull) {
			return null;
		}

		try {
			return TimestampValue.parseTimestamp(getString(-1, s).trim());
		} catch (Exception e) {
			if (e instanceof SQLException) {
				throw (SQLException) e;
			}

			throw s.createException(6024);
		}
	}

	/**
	 * Implementation method for cleaning up when there's an error. This method should close any open streams if an
	 * exception is thrown while getting the stream.
	 * 
	 * @return the SQLException to throw.
	 */
	@Override
	protected SQLException cleanupOnError(
	/*---------------------------------*/BaseExceptions s) throws SQLException {
		try {
			// If stream is null, the NullPointerException is swallowed here, so this method still
			// reaches the base cleanup.
			stream.close();
		} catch (Exception ignore) {
		}

		return super.cleanupOnError(s);
	}

	/**
	 * Returns true if this buffer supports data streaming.
	 * 
	 * @return true if this buffer supports data streaming, otherwise false.
	 */
	@Override
	public boolean supportsStreaming() {
		return true; // a stream may always be streamed.
	}

	/**
	 * Implementation method for writing out the data contained in this buffer to the writer: a boolean indicating
	 * whether or not this buffer is null, followed by the stream if it is not null.
	 * 
	 * @param writer
	 *            the output stream.
	 */
	@Override
	public void write(ValueWriter writer) throws SQLException {
		// The null flag is always written first, because read() uses it to decide whether a stream
		// follows.
		writer.writeBoolean(isNull);

		if (!isNull) {
			// The stream is always written without a length prefix, so the reader must read until
			// the data ends.
			writer.writeBinaryStream(stream, false);
		}
	}

	/**
	 * Implementation method for reading in the data into this buffer from the reader. Follows the wire representation
	 * as described in the write() method.
	 * 
	 * @param reader
	 *            the input stream.
	 */
	@Override
	public void read(ValueReader reader) throws SQLException {
		isNull = reader.readBoolean();

		if (isNull) {
			stream = null;
		} else {
			// Unbound state is cleared after the read, so a value that arrived over the wire
			// counts as bound.
			stream = reader.readBinaryStream();
		}

		hasUnboundValue = false;
		unboundValues = null;
	}
}
