package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

/**
 * This class deals with byte array data. This class provides translations and access methods for byte array
 * datatypes.
 * 
 */
public abstract class ByteArrayData extends BinaryData {
	/**
	 * The constructor.
	 * 
	 * @param c
	 *            the parent connection object.
	 * @param inType
	 *            the type of the data.
	 * @param inMax
	 *            the maximum length for the data.
	 */
	public ByteArrayData(BaseConnection c, int inType, int inMax) {
		super(c, inType, inMax);
	}

	/**
	 * Returns the contained data as a copy of the bytes. Returns a null for a null buffer.
	 */
	@Override
	public Object getObject() throws SQLException {
		if (isNull) {
			return null;
		}

		// The data is copied so callers can't change this buffer's backing array. Only dataLength
		// bytes are valid, and data may be longer.
		byte[] rc = new byte[dataLength];

		System.arraycopy(data, 0, rc, 0, dataLength);

		return rc;
	}

	/**
	 * Open a stream to read the data.
	 * 
	 * @param inMax
	 *            the maximum # of bytes, or -1 if there is no such limit.
	 * @return the stream, or null for sql null.
	 */
	@Override
	public InputStream openStream(int inMax, BaseConnection c, BaseExceptions s) throws SQLException {
		if (isNull) {
			return null;
		}

		try {
			// The stream delivers hex text, so each data byte becomes two stream bytes.
			InputStream rc = new com.ibm.fluidquery.googlebigqueryutil.HexEncodingInputStream(new java.io.ByteArrayInputStream(
					data, 0, dataLength));

			// For a byte array, the length will be 2x the length buffer (since
			// this is presumably a hex-encoded
			// copy of the data).

			int length = 2 * dataLength;

			// A freshly built hex stream is never a LengthLimitedStream, so it is always wrapped
			// with a length of 2 * dataLength. For example, 5 bytes give 10.
			if (rc != null) {
				if (!(rc instanceof LengthLimitedStream)) {
					rc = new LengthLimitedStream(rc, length, c, s);
				}

				if (inMax != -1) {
					LengthLimitedStream in = (LengthLimitedStream) rc;

					// This limit counts hex bytes, not data bytes.
					in.limit = inMax;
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
	 * Open a stream to read the data.
	 * 
	 * @param inMax
	 *            the maximum # of bytes, or -1 if there is no such limit.
	 * @return the stream, or null for sql null.
	 */
	@Override
	public InputStream openStreamFlagged(int inMax, BaseConnection c, BaseExceptions s, boolean exceedingEncoding)
			throws SQLException {
		return openStream(inMax, c, s);
	}

	/**
	 * Returns this buffer as a Blob. Returns an instance-backed Blob representation of this buffer.
	 * 
	 * @param c
	 *            the parent Connection instance.
	 * @param s
	 *            the errors-handling class.
	 * 
	 * @return a new instance of the Blob class.
	 */
	@Override
	public java.sql.Blob getBlob(BaseConnection c, BaseExceptions s) throws SQLException {
		if (isNull) {
			return null;
		}

		try {

			// A LOB source gets the raw byte stream without the tracker. The flag is not restored
			// if openBinaryStream throws.
			wrapStreams = false;
			InputStream rc = openBinaryStream(-1, c, s);
			wrapStreams = true;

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
	 * Returns this buffer as a Reader. Returns an internally-backed stream representation of this buffer.
	 * 
	 * @return a new instance of the Reader class, or null for SQL NULL.
	 */
	@Override
	public Reader getCharacterStream(int inMax, BaseConnection c, BaseExceptions s) throws SQLException {
		if (isNull) {
			return null;
		}

		try {
			// The hex string holds two characters per byte, for example 3 bytes give 6 characters.
			String value = com.ibm.fluidquery.googlebigqueryutil.ByteArrays.bytesToHexString(data, dataLength);

			Reader rc = new java.io.StringReader(value);

			// For a byte array, the length will be 2x the length buffer (since
			// this is presumably a hex-encoded
			// copy of the data).

			int length = 2 * dataLength;

			if ((rc != null) && wrapStreams) {
				if (!(rc instanceof LengthLimitedReader)) {
					rc = new LengthLimitedReader(rc, length, c, s);
				}

				if (inMax != -1) {
					LengthLimitedReader r = (LengthLimitedReader) rc;

					// Halving inMax here means the limit counts characters. For example, inMax 8
					// gives a limit of 4.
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
	 * Returns this buffer as a Reader. Returns an internally-backed stream representation of this buffer.
	 * 
	 * @return a new instance of the Reader class, or null for SQL NULL.
	 */
	@Override
	public Reader getCharacterStream(int inMax, BaseConnection c, BaseExceptions s, boolean exceedingEncoding)
			throws SQLException {
		return getCharacterStream(inMax, c, s);
	}

	/**
	 * Returns this buffer as a Clob. Returns an instance-backed Clob representation of this buffer.
	 * 
	 * @param c
	 *            the parent Connection instance.
	 * @param s
	 *            the errors-handling class.
	 * 
	 * @return a new instance of the Clob class.
	 */
	@Override
	public java.sql.Clob getClob(BaseConnection c, BaseExceptions s) throws SQLException {
		if (isNull) {
			return null;
		}

		try {

			wrapStreams = false;
			// Passing -1 means the full hex text goes into the Clob, and wrapStreams stays false for
			// this call.
			Reader rc = getCharacterStream(-1, c, s); // Note: don't do
														// multiplying by 2 like
														// we usually do for
														// other CLOB
														// calculations
			wrapStreams = true;

			ReaderClobSource source = new ReaderClobSource(s, rc);

			return new ClobImpl(source, c, s);
		} catch (Exception e) {
			if (e instanceof SQLException) {
				throw (SQLException) e;
			}

			throw s.createException(6024);
		}
	}

	/**
	 * Returns a copy of the bytes held in this buffer.
	 */
	@Override
	public byte[] copyBytes() throws SQLException {
		byte[] rc = new byte[dataLength];

		System.arraycopy(data, 0, rc, 0, dataLength);

		return rc;
	}

	/**
	 * Returns this buffer as a byte array. Returns the data as the set of bytes contained in this buffer.
	 * 
	 * @param inMax
	 *            the maximum size of the byte array to return.
	 * @param converter
	 *            an optional converter for converting to and from String values, or null if none exists. if a converter
	 *            is specified, use it over the default.
	 * @param s
	 *            the errors-handling class.
	 */
	@Override
	public byte[] getBytes(int inMax, com.ibm.fluidquery.googlebigqueryutil.BaseConverter converter, BaseExceptions s)
			throws SQLException {
		if (isNull) {
			return null;
		}

		try {
			int length = dataLength;

			if (inMax != -1) {
				// Truncation keeps the leading bytes. For example, dataLength 10 with inMax 4
				// returns the first 4 bytes. The converter is ignored.
				if (length > inMax) {
					length = inMax;
				}
			}

			byte[] rc = new byte[length];

			System.arraycopy(data, 0, rc, 0, length);

			return rc;
		} catch (Exception e) {
			if (e instanceof SQLException) {
				throw (SQLException) e;
			}

			throw s.createException(6024);
		}
	}

	/**
	 * Returns this buffer as a String. Returns null if this buffer is null. Note that for BINARY buffers, a HEX string
	 * will be returned.
	 * 
	 * @param inMax
	 *            the longest string allowed, or -1 if there is no such limit.
	 * @return this buffer's value as a String if this buffer is not null.
	 */
	@Override
	public String getString(int inMax,
	/*---------------------*/BaseExceptions s) throws SQLException {
		if (isNull) {
			return null;
		}

		try {
			String rc = com.ibm.fluidquery.googlebigqueryutil.ByteArrays.bytesToHexString(data, dataLength);

			if (inMax != -1) {
				if (rc.length() > inMax) {
					// inMax counts hex characters, so an odd value such as 5 cuts partway through
					// a byte's pair.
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
	 * Returns this buffer as an InputStream. Returns an internally-backed stream representation of this buffer.
	 * 
	 * @return a new instance of the InputStream class, or null for SQL NULL.
	 */
	@Override
	public InputStream openBinaryStreamFlagged(int inMax, BaseConnection c, BaseExceptions s, boolean exceedingEncoding)
			throws SQLException {
		return openBinaryStream(inMax, c, s);
	}

	/**
	 * Returns this buffer as an InputStream. Returns an internally-backed stream representation of this buffer.
	 * 
	 * @param inMax
	 *            the longest stream allowed, or -1 if there is no such limit.
	 * @param c
	 *            the Connection to use as the source for the stream (if needed / supported).
	 * @param s
	 *            the exceptions class to use for any exceptions thrown.
	 * 
	 * @return a new instance of the InputStream class, or null for SQL NULL.
	 */
	@Override
	public InputStream openBinaryStream(int inMax, BaseConnection c, BaseExceptions s) throws SQLException {
		if (isNull) {
			return null;
		}

		try {
			InputStream rc = new java.io.ByteArrayInputStream(data, 0, dataLength);

			int length = dataLength;

			// The raw bytes are tracked with dataLength as the length. When wrapStreams is false,
			// inMax is not applied at all.
			if ((rc != null) && wrapStreams) {
				if (!(rc instanceof LengthLimitedStream)) {
					rc = new LengthLimitedStream(rc, length, c, s);
				}

				if (inMax != -1) {
					LengthLimitedStream in = (LengthLimitedStream) rc;

					in.limit = inMax;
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
}
