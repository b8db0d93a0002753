/*
 * Holds a binary column value in a BlockTempBuffer and serves it as an InputStream, Blob, byte
 * array or string. read() fills the buffer from a ValueReader, and write() sends the null flag
 * followed by the bytes, so the two must keep the same order. The buffer is reused from row to row
 * unless getBlob has handed it out. In that case read() drops it and allocates a fresh one. The
 * connection's long-data cache size sets the block size, with 2048 used when it is -1.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.googlebigqueryutil.BaseConverter;
import com.ibm.fluidquery.googlebigqueryutil.BlockTempBuffer;
import com.ibm.fluidquery.googlebigqueryutil.ByteArrays;
import com.ibm.fluidquery.googlebigqueryutil.ConversionException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.SQLException;

public abstract class BinaryBaseValue extends BaseData {

	/**
	 * Holds the bytes of the current value; after getBlob a Blob may share it, which is why read()
	 * checks streamOpened before reusing it.
	 */
	protected BlockTempBuffer binaryData;
	protected final int cacheSize;
	/**
	 * Set by getBlob and cleared by read(); while it is true, neither read() nor resetStream()
	 * touches the current buffer.
	 */
	protected boolean streamOpened;
	/**
	 * When false, getBinaryStream returns the buffer's own stream with no length limit applied.
	 */
	protected boolean wrapStreams = true;

	protected BinaryBaseValue(BaseConnection connection, int dataType) {
		this.connection = connection;
		this.type = dataType;
		this.cacheSize = connection.getLongDataCacheSize();
	}

	@Override
	public boolean isBinaryType() {
		return type == 19;
	}

	/*
	 * JDBC API Data Support for BINARY Types
	 */

	@Override
	public Object getObject() throws SQLException {
		if (isNull)
			return null;
		return binaryData.getInputStream();
	}

	@Override
	public Blob getBlob(BaseConnection connection, BaseExceptions exceptions) throws SQLException {
		if (isNull)
			return null;
		try {
			// Marked before the Blob is built, so the next read() gives this value a new buffer
			// instead of overwriting the bytes the Blob reads.
			streamOpened = true;
			StreamBlobSource blobSource = new StreamBlobSource(exceptions, binaryData);
			return new BlobImpl(blobSource, connection, exceptions);
		} catch (Exception e) {
			if (e instanceof SQLException) {
				throw (SQLException) e;
			} else {
				throw exceptions.createException(6024);
			}
		}
	}

	@Override
	public InputStream getBinaryStream(int streamLength, BaseConnection connection, BaseExceptions exceptions, boolean useDefaults) throws SQLException {
		if (isNull)
			return null;
		InputStream stream = binaryData.getInputStream();
		if (wrapStreams) {
			stream = new LengthLimitedStream(stream, -1L, connection, exceptions);
			// -1 leaves the stream unlimited; otherwise, for example, a streamLength of 100 ends
			// the stream after 100 bytes.
			if (streamLength != -1) ((LengthLimitedStream)stream).limit = streamLength;
		}
		return stream;
	}

	@Override
	public byte[] getBytes(int maxLen, BaseConverter encConverter, BaseExceptions exceptions) throws SQLException {
		if (isNull)
			return null;

		long dataLength = binaryData.getSize();
		// For example, a 5000-byte value with maxLen 100 yields the first 100 bytes, while maxLen
		// -1 keeps all 5000.
		if (maxLen != -1 && dataLength > maxLen) dataLength = maxLen;

		// A Java array is indexed by int, so a longer value cannot be returned as a single array.
		if (dataLength > Integer.MAX_VALUE) {
			throw exceptions.createException(6024);
		}
		byte[] out = new byte[(int) dataLength];
		try {
			binaryData.readRangeAt(0L, out, 0, (int) dataLength);
		} catch (ConversionException ex) {
			throw exceptions.mapException(ex);
		}
		return out;
	}

	@Override
	public String getString(int maxLen, BaseExceptions exceptions) throws SQLException {
		if (isNull)
			return null;

		String ret = null;
		try {
			byte[] d = getBytes(maxLen, null, exceptions);
			// Converts every byte that getBytes returned, so maxLen limits bytes rather than
			// characters.
			ret = ByteArrays.bytesToString(d, d.length);
		} catch (Exception e) {
			if(e instanceof SQLException) {
				throw (SQLException)e;
			} else {
				throw exceptions.createException(6024);
			}
		} 
		
		return ret;
	}

	/*
	 * Implementation of Internal and other Required Interfaces
	 */

	@Override
	public boolean isStreamable() {
		return true;
	}

	@Override
	public void setWrapStreams(boolean wrapStreams) {
		this.wrapStreams = wrapStreams;
	}

	@Override
	public void write(ValueWriter out) throws SQLException {
		// The null flag is written first; read() consumes it in the same position.
		out.writeBoolean(isNull);
		if (!isNull) {
			out.writeBinaryStream(binaryData.getInputStream(), false);
		}
	}

	@Override
	public void read(ValueReader in) throws SQLException {
		isNull = in.readBoolean();

		if (!isNull) {
			InputStream valueIs = in.readBinaryStream();

			// A buffer handed out as a Blob is left to it, and the new value gets a buffer of its
			// own.
			if (streamOpened && (binaryData != null) && !binaryData.modified)
				binaryData = null;
			streamOpened = false;

			if (binaryData == null) {
				// A cacheSize of -1 means the connection set no size, so a 2048 block size is
				// used.
				int blockSize = (cacheSize == -1) ? 2048 : cacheSize;
				binaryData = new BlockTempBuffer(blockSize);
			} else {
				try {
					binaryData.allocate(2);
				} catch (ConversionException ex) {
					throw connection.getExceptions().mapException(ex);
				}
			}
			try {
				binaryData.writeFromStream(0L, valueIs);
			} catch (Exception ex) {
				throw connection.getExceptions().mapException(ex);
			}
		}
		// Any cached form of the previous value is discarded so later reads do not return stale
		// data.
		cacheValid = false;
		cache = null;
	}

	@Override
	public void setNull(int sqlType) throws SQLException {
		isNull = true;
		cacheValid = false;
		cache = null;
	}

	@Override
	public void clear() {
		// Only the null flag and cache are reset; binaryData stays allocated for the next read().
		isNull = true;
		cacheValid = false;
		cache = null;
	}

	public void resetStream() throws SQLException {
		// Does nothing when the buffer has been modified or handed out through getBlob.
		if (binaryData != null && !binaryData.modified && !streamOpened) {
			try {
				binaryData.allocate(1);
			} catch (ConversionException ex) {
				throw connection.getExceptions().mapException(ex);
			}
		}
	}

	public void close() throws IOException {
		// Nothing to do here.
	}
}
