/*
 * Holds a character column value in an OverflowClob and serves it as a String, Reader, ASCII
 * stream or Clob, or parses its trimmed text into numbers, booleans, dates and timestamps. read()
 * loads a new value from a ValueReader, populate() copies one from another BaseData, and write()
 * sends the null flag and then the characters. Every typed getter goes through getString(-1, ...).
 * Any failure that is not already a SQLException becomes error 6024. The readerOpen flag and
 * resetReader decide whether the current OverflowClob may be reused or must be dropped because a
 * Clob or getObject caller still holds it.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.googlebigqueryutil.BaseConverter;
import com.ibm.fluidquery.googlebigqueryutil.ReaderInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;

public abstract class CharacterBaseValue extends BaseData {
	/**
	 * Holds the characters of the current value; getObject and getClob share this same object with
	 * callers, so reuse is governed by resetReader.
	 */
	protected OverflowClob charData;
	protected final int cacheSize;
	/**
	 * True while this value holds its own open on charData from read(); releaseReader and
	 * resetReader close it and clear the flag.
	 */
	protected boolean readerOpen;
	/**
	 * When false, getCharacterStream returns the clob's reader unwrapped and with no limit.
	 */
	protected boolean wrapStreams = true;

	/**
	 * Scratch space for getString, reused between calls; it falls back to emptyBuffer once it has
	 * grown past bufferLimit.
	 */
	private final char[] emptyBuffer = new char[0];
	private char[] buffer = emptyBuffer;
	/**
	 * Measured in chars: a buffer longer than 65536 is released after use so one large value does
	 * not keep memory alive.
	 */
	private final int bufferLimit = 65536;

	protected CharacterBaseValue(BaseConnection connection, int dataType) {
		this.connection = connection;
		this.type = dataType;
		this.cacheSize = connection.getLongDataCacheSize();
	}

	@Override
	public boolean isCharacterType() {
		return true;
	}


	@Override
	public void setNull(int sqlType) throws SQLException {
		isNull = true;
		cacheValid = false;
		cache = null;
	}

	@Override
	public void clear() {
		isNull = true;
		cacheValid = false;
		cache = null;
	}

	@Override
	public void populate(BaseData data) throws SQLException {
		super.populate(data);

		if (!isNull) {
			if (charData == null) {
				// Created here with Integer.MAX_VALUE as its size argument, unlike read(), which
				// passes the block size.
				charData = new OverflowClob(Integer.MAX_VALUE, connection.getExceptions());
			} else {
				// Emptying the existing clob before writing lets it be reused without leftover
				// characters from the earlier value.
				charData.truncate(0L);
			}
			// Takes the source's full character stream (-1 means no limit) and writes it from
			// position 0.
			charData.writeStream(0L, data.getCharacterStream(-1, connection, connection.getExceptions()));
		}
	}

	@Override
	public Reader getCharacterStream(int streamLength, BaseConnection connection, BaseExceptions exceptions, boolean isExternalized) throws SQLException {
		if (isNull)
			return null;
		try {
			Reader retReader = null;
			retReader = charData.getReader();

			if (wrapStreams) {
				if (!(retReader instanceof LengthLimitedReader)) {
					retReader = new LengthLimitedReader(retReader, -1, connection, exceptions);
				}
				if (streamLength != -1)
					((LengthLimitedReader) retReader).limit = streamLength / 2;
			}
			return retReader;
		} catch (Exception e) {
			if(e instanceof SQLException) {
				throw (SQLException)e;
			} else {
				throw exceptions.createException(6024);
			}
		} 
	}

	@Override
	public InputStream getAsciiStream(int streamLength, BaseConnection connection, BaseExceptions exceptions, boolean isExternalized) throws SQLException {
		if (isNull)
			return null;
		// The ASCII stream is always wrapped in a LengthLimitedStream, whatever wrapStreams is set
		// to.
		InputStream inputStream = new ReaderInputStream(charData.getReader());
		if (inputStream != null) {
			if (!(inputStream instanceof LengthLimitedStream)) {
				inputStream = new LengthLimitedStream(inputStream, -1L, connection, exceptions);
			}
			if (streamLength != -1)
				((LengthLimitedStream) inputStream).limit = streamLength;
		}
		return inputStream;
	}

	@Override
	public String getString(int maxLen, BaseExceptions exceptions) throws SQLException {
		if (isNull)
			return null;

		String ret = null;
		try {
			long dataLength = charData.getLength();
			if (maxLen != -1 && dataLength > maxLen)
				dataLength = maxLen;

			// The equality case also throws, so the largest length that can be read is
			// Integer.MAX_VALUE - 1 characters.
			if (dataLength >= Integer.MAX_VALUE) {
				throw exceptions.createException(6024);
			}
			// The buffer only grows; for example, a 10-char value after a 4-char one allocates 10,
			// and later shorter values reuse it.
			if (buffer.length < (int) dataLength)
				buffer = new char[(int) dataLength];
			// An empty value skips the read and yields an empty string.
			if (dataLength != 0)
				charData.readChars(buffer, 0, 1L, buffer.length); // 1 ==> fromChar
			// Only the first dataLength chars are used; for example, with maxLen 4 on a 10-char
			// value the result is the first 4 characters.
			ret = new String(buffer, 0, (int) dataLength);
			if(buffer.length > bufferLimit) {
				buffer = emptyBuffer;
			}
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
	public Object getObject() throws SQLException {
		if (isNull)
			return null;
		// The clob is opened for the caller; resetReader later counts that open and stops reusing
		// this clob.
		charData.open();
		return charData;
	}

	@Override
	public Clob getClob(BaseConnection connection, BaseExceptions exceptions) throws SQLException {
		if (isNull)
			return null;
		try {
			// As in getObject, the open is counted so the next read() gives this value a fresh
			// clob rather than overwriting the one the ClobImpl reads.
			charData.open();
			return new ClobImpl(charData, connection, exceptions);
		} catch (Exception e) {
			if(e instanceof SQLException) {
				throw (SQLException)e;
			} else {
				throw exceptions.createException(6024);
			}
		} 
	}

	/*
	 * Implementation of Internal and other Required Interfaces
	 */

	@Override
	public void write(ValueWriter out) throws SQLException {
		out.writeBoolean(isNull);
		// The null flag always comes first, and read() expects that order.
		if (!isNull)
			out.writeCharacterStream(charData.getReader());
	}

	@Override
	public void read(ValueReader in) throws SQLException {
		// Must run before the new value is loaded, so a clob still held by a caller is dropped
		// rather than overwritten.
		resetReader();

		isNull = in.readBoolean();
		if (!isNull) {
			Reader valueReader = in.readCharacterStream();

			if (charData == null) {
				// A cacheSize of -1 from the connection falls back to a 2048 block size.
				int blockSize = (cacheSize == -1) ? 2048 : cacheSize;
				charData = new OverflowClob(blockSize, connection.getExceptions());
			} else {
				charData.open();
			}
			// Records this value's own open so that resetReader and releaseReader close it later.
			readerOpen = true;
			charData.loadFrom(valueReader);
		}
		cacheValid = false;
		cache = null;
	}

	@Override
	public boolean isStreamable() {
		return true;
	}

	@Override
	public void setWrapStreams(boolean wrapStreams) {
		this.wrapStreams = wrapStreams;
	}

	/*
	 * Implementation of Data Conversion for String
	 */

	@Override
	public byte getByte(BaseExceptions exceptions) throws SQLException {
		if (isNull)
			return 0;
		try {
			// Text such as " 12 " parses to 12; text outside -128..127 or not numeric fails and
			// becomes error 6024.
			byte val = Byte.parseByte(getString(-1, exceptions).trim());

			return val;
		} catch (Exception e) {
			if(e instanceof SQLException) {
				throw (SQLException)e;
			} else {
				throw exceptions.createException(6024);
			}
		} 
	}

	@Override
	public BigDecimal getBigDecimal(BaseExceptions exceptions) throws SQLException {
		if (isNull)
			return null;
		try {
			String s = getString(-1, exceptions);
			BigDecimal ret = new BigDecimal(s.trim());

			return ret;
		} catch (Exception e) {
			if(e instanceof SQLException) {
				throw (SQLException)e;
			} else {
				throw exceptions.createException(6024);
			}
		} 
	}

	@Override
	public boolean getBoolean(BaseExceptions exceptions) throws SQLException {
		if (isNull)
			return false;
		try {
			String trimmedVal = getString(-1, exceptions).trim();
			boolean ret = false;
			// Accepts true/1 and false/0 in any case after trimming, for example " TRUE " gives
			// true; any other text throws 6024.
			if (trimmedVal.equalsIgnoreCase("true") || trimmedVal.equalsIgnoreCase("1"))
				ret = true;
			else if (trimmedVal.equalsIgnoreCase("false") || trimmedVal.equalsIgnoreCase("0"))
				ret = false;
			else {
				throw exceptions.createException(6024);
			}

			return ret;
		} catch (Exception e) {
			if(e instanceof SQLException) {
				throw (SQLException)e;
			} else {
				throw exceptions.createException(6024);
			}
		} 
	}

	@Override
	public byte[] getBytes(int maxLen, BaseConverter encConverter, BaseExceptions exceptions) throws SQLException {
		if (isNull)
			return null;
		try {
			// The whole string is encoded first, and maxLen then cuts the encoded bytes, not
			// characters.
			String val = getString(-1, exceptions);
			byte[] bStr = toBytes(val, encConverter, exceptions);

			// For example, 10 encoded bytes with maxLen 4 keep the first 4 bytes.
			if (maxLen != -1 && bStr.length > maxLen) {
				byte[] trimmedBytes = new byte[maxLen];
				System.arraycopy(bStr, 0, trimmedBytes, 0, maxLen);
				bStr = trimmedBytes;
			}

			return bStr;
		} catch (Exception e) {
			if(e instanceof SQLException) {
				throw (SQLException)e;
			} else {
				throw exceptions.createException(6024);
			}
		} 
	}

	@Override
	public Date getDate(int maxLen, BaseExceptions exceptions) throws SQLException {
		if (isNull)
			return null;
		try {
			// Date.valueOf expects yyyy-[m]m-[d]d; other text throws IllegalArgumentException,
			// which is reported as 6024.
			return Date.valueOf(getString(-1, exceptions).trim());
		} catch (Exception e) {
			if(e instanceof SQLException) {
				throw (SQLException)e;
			} else {
				throw exceptions.createException(6024);
			}
		} 
	}

	@Override
	public Time getTime(int maxLen, BaseExceptions exceptions) throws SQLException {
		if (isNull)
			return null;
		try {
			// Time.valueOf expects hh:mm:ss; other text is reported as 6024.
			return Time.valueOf(getString(-1, exceptions).trim());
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
			return TimestampValue.parseTimestamp(getString(-1, exceptions).trim());
		} catch (Exception e) {
			if(e instanceof SQLException) {
				throw (SQLException)e;
			} else {
				throw exceptions.createException(6024);
			}
		}
	}

	@Override
	public short getShort(BaseExceptions exceptions) throws SQLException {
		if (isNull)
			return 0;
		try {
			return Short.parseShort(getString(-1, exceptions).trim());
		} catch (Exception e) {
			if(e instanceof SQLException) {
				throw (SQLException)e;
			} else {
				throw exceptions.createException(6024);
			}
		} 
	}

	@Override
	public int getInt(BaseExceptions exceptions) throws SQLException {
		if (isNull)
			return 0;
		try {
			return Integer.parseInt(getString(-1, exceptions).trim());
		} catch (Exception e) {
			if(e instanceof SQLException) {
				throw (SQLException)e;
			} else {
				throw exceptions.createException(6024);
			}
		} 
	}
	
	@Override
	public long getLong(BaseExceptions exceptions) throws SQLException {
		if (isNull)
			return 0;
		try {
			return Long.parseLong(getString(-1, exceptions).trim());
		} catch (Exception e) {
			if(e instanceof SQLException) {
				throw (SQLException)e;
			} else {
				throw exceptions.createException(6024);
			}
		} 
	}

	@Override
	public float getFloat(BaseExceptions exceptions) throws SQLException {
		if (isNull)
			return 0;
		try {
			// Parse failures raise NumberFormatException, which the catch turns into 6024.
			return Float.valueOf(getString(-1, exceptions).trim());
		} catch (Exception e) {
			if(e instanceof SQLException) {
				throw (SQLException)e;
			} else {
				throw exceptions.createException(6024);
			}
		} 
	}

	@Override
	public double getDouble(BaseExceptions exceptions) throws SQLException {
		if (isNull)
			return 0;
		try {
			return Double.valueOf(getString(-1, exceptions).trim());
		} catch (Exception e) {
			if(e instanceof SQLException) {
				throw (SQLException)e;
			} else {
				throw exceptions.createException(6024);
			}
		}
	}


	public void releaseReader() throws SQLException {
		// Does nothing if this value holds no open, so repeated calls are harmless.
		if (readerOpen) {
			charData.close();
			readerOpen = false;
		}
	}

	public void close() throws IOException {
		// Nothing to do here.
	}

	protected void resetReader() throws SQLException {
		if (charData != null) {
			// Read before closing, so the count still includes this value's own open.
			int openCount = charData.getOpenCount();
			if (readerOpen) {
				charData.close();
				readerOpen = false;
				// A count above 1 means another open, from getObject or getClob, remains, so the
				// clob is left to that holder.
				if (openCount > 1)
					charData = null;
			} else {
				// Without an open of its own, any open count means a caller holds the clob, so it
				// is not reused.
				if (openCount > 0)
					charData = null;
			}
		}
	}
}
