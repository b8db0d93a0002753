package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.googlebigqueryutil.AssertUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * The driver's Blob over a LobStorage, the binary counterpart of ClobImpl. Every operation first
 * checks that the storage is still set and that the connection, if any, has an implConnection
 * whose isolationLevel is not 1; otherwise it throws 6009. The storage is wrapped in SearchingBlob
 * at the first position() call. In LobStorage, writeBytes copies bytes out of the Lob into a
 * buffer and readBytes copies a buffer into the Lob.
 */
public class BlobImpl implements Blob {

	private static String footprint = "$Revision$";

	private LobStorage nativeBlob;
	private boolean searchable;
	private InputStream inputStream;
	private OutputStream outputStream;

	BaseConnection connection;

	/** The connection when one exists, else this object, so all Lobs of a connection serialize on it. */
	Object lock;

	BaseExceptions exceptions;

	public BlobImpl(LobStorage nativeBlob, BaseConnection connection, BaseExceptions exceptions) {
		AssertUtil.assertTrue("Must supply a native Blob implementation", nativeBlob != null);
		AssertUtil.assertTrue("Must supply a BaseExceptions object", exceptions != null);
		this.nativeBlob = nativeBlob;
		this.connection = connection;
		this.exceptions = exceptions;
		this.lock = connection != null ? connection : this;
	}

	/**
	 * The storage is null after free() and after a failover dropped this Blob, and both cases end
	 * in 6009.
	 */
	private void checkValid() throws SQLException {
		if (nativeBlob == null || (connection != null
				&& (connection.implConnection == null || connection.implConnection.isolationLevel == 1)))
			throw exceptions.createException(6009);
	}

	/** After a failure, a successful failover drops this Blob (6150); otherwise the failure stands. */
	private SQLException failed(SQLException sqle) throws SQLException {
		if (connection != null && connection.attemptFailover(sqle)) {
			// The failover log is replayed with no statement before the storage is let go.
			connection.replayFailoverLog((BaseStatement) null);
			// With the storage cleared, every later call on this Blob fails checkValid with 6009.
			nativeBlob = null;
			return exceptions.createException(6150);
		}
		return sqle;
	}

	@Override
	public long length() throws SQLException {
		synchronized (lock) {
			checkValid();
			try {
				return nativeBlob.getLength();
			} catch (SQLException sqle) {
				throw failed(sqle);
			}
		}
	}

	@Override
	public byte[] getBytes(long pos, int len) throws SQLException {
		// Positions start at 1. A zero length is allowed and gives an empty array.
		if (pos <= 0 || len < 0)
			throw exceptions.createExceptionWithArgsOnly(6069, new String[] { "Blob.getBytes" });
		synchronized (lock) {
			checkValid();
			try {
				long blobLength = nativeBlob.getLength();
				// A position one past the end is still accepted and reads nothing. For a 10-byte
				// Blob, pos 11 gives an empty array and pos 12 gives 6077.
				if (pos - 1 > blobLength)
					throw exceptions.createException(6077);
				// A range past the end is cut to the bytes there are.
				int count = (int) Math.min(len, blobLength - (pos - 1));
				byte[] bytes = new byte[count];
				// A count of zero never reaches the storage.
				int read = count == 0 ? 0 : nativeBlob.writeBytes(bytes, 0, pos, count);
				// If the storage copies fewer bytes than asked, the array is cut to what was read.
				// A negative read gives an empty array.
				if (read < count) {
					byte[] shorter = new byte[Math.max(read, 0)];
					System.arraycopy(bytes, 0, shorter, 0, shorter.length);
					bytes = shorter;
				}
				return bytes;
			} catch (SQLException sqle) {
				throw failed(sqle);
			}
		}
	}

	@Override
	public InputStream getBinaryStream() throws SQLException {
		return getBinaryStream(false);
	}

	/**
	 * A stream over the whole Blob; with freeOnClose, closing the stream also frees the Blob.
	 */
	public InputStream getBinaryStream(boolean freeOnClose) throws SQLException {
		synchronized (lock) {
			checkValid();
			long length = nativeBlob.getLength();
			// An empty Blob gets an in-memory empty stream, and the storage is not read.
			InputStream stream = length == 0 ? new ByteArrayInputStream(new byte[0])
				: new BlobInputStream(this, nativeBlob, exceptions);
			if (freeOnClose) {
				final InputStream in = stream;
				// The wrapped stream is closed before free(). The SQLException from free() reaches
				// the caller as an IOException that carries only its message.
				stream = new java.io.FilterInputStream(in) {
					@Override
					public void close() throws IOException {
						super.close();
						try {
							free();
						} catch (SQLException e) {
							throw new IOException(e.getMessage());
						}
					}
				};
			}
			// The length wrapper is the outermost layer, so any free-on-close layer sits inside
			// it.
			stream = new LengthLimitedStream(stream, length, connection, exceptions);
			// Only one input stream is kept per Blob, so opening a new one closes the one before
			// it.
			replaceStream(stream);
			return stream;
		}
	}

	@Override
	public InputStream getBinaryStream(long pos, long length) throws SQLException {
		if (pos <= 0 || length < 0)
			throw exceptions.createExceptionWithArgsOnly(6069, new String[] { "Blob.getBinaryStream" });
		synchronized (lock) {
			checkValid();
			long blobLength = nativeBlob.getLength();
			if (pos - 1 > blobLength)
				throw exceptions.createException(6077);
			// Unlike getBytes, a range past the end is an error here rather than being cut.
			if (pos - 1 + length > blobLength)
				throw exceptions.createExceptionWithArgsOnly(6069, new String[] { "Blob.getBinaryStream" });
			// The range is read into memory at once. The getBytes call takes the same lock again,
			// which Java allows because the monitor is reentrant.
			InputStream stream = new ByteArrayInputStream(getBytes(pos, (int) length));
			replaceStream(stream);
			return stream;
		}
	}

	@Override
	public long position(byte[] pattern, long start) throws SQLException {
		if (pattern == null || start <= 0)
			throw exceptions.createExceptionWithArgsOnly(6069, new String[] { "Blob.position" });
		// A start equal to the length is still searched. Only a start past the end throws 6077.
		if (start > length())
			throw exceptions.createException(6077);
		synchronized (lock) {
			checkValid();
			// The searchable flag keeps the storage from being wrapped a second time.
			if (!searchable) {
				// From here on every operation, reads and writes included, goes through the
				// SearchingBlob wrapper.
				nativeBlob = new SearchingBlob(nativeBlob, exceptions);
				searchable = true;
			}
			try {
				// SearchingBlob takes setBytes(pattern, start) as the search.
				return nativeBlob.setBytes(pattern, start);
			} catch (SQLException sqle) {
				throw failed(sqle);
			}
		}
	}

	@Override
	public long position(Blob pattern, long start) throws SQLException {
		if (pattern == null)
			throw exceptions.createExceptionWithArgsOnly(6069, new String[] { "Blob.position" });
		// The whole pattern Blob is read into memory before the search starts.
		return position(pattern.getBytes(1, (int) pattern.length()), start);
	}

	@Override
	public int setBytes(long pos, byte[] bytes) throws SQLException {
		return setBytes(pos, bytes, 0, bytes.length);
	}

	@Override
	public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
		synchronized (lock) {
			checkValid();
			// A zero length returns before the arguments are checked, so in that case a bad
			// position or offset is not reported.
			if (len == 0)
				return 0;
			if (pos <= 0 || offset < 0 || offset + len > bytes.length)
				throw exceptions.createExceptionWithArgsOnly(6069, new String[] { "setBytes" });
			try {
				// In LobStorage, readBytes is the call that copies the caller's buffer into the
				// Lob.
				return nativeBlob.readBytes(pos, bytes, offset, len);
			} catch (SQLException sqle) {
				throw failed(sqle);
			}
		}
	}

	@Override
	public OutputStream setBinaryStream(long pos) throws SQLException {
		synchronized (lock) {
			checkValid();
			if (pos <= 0)
				throw exceptions.createExceptionWithArgsOnly(6069, new String[] { "setBinaryStream" });
			// Only one output stream is kept per Blob, so the earlier one is closed before a new
			// one is made.
			closeOutput();
			// The stream is given the same lock, so its writes serialize with this Blob's other
			// calls.
			outputStream = new LobOutputStream(this, nativeBlob, pos, lock, exceptions);
			return outputStream;
		}
	}

	@Override
	public void truncate(long len) throws SQLException {
		synchronized (lock) {
			checkValid();
			// truncate can only shorten the Blob. A length equal to the current length is
			// accepted.
			if (len < 0 || len > nativeBlob.getLength())
				throw exceptions.createExceptionWithArgsOnly(6069, new String[] { "truncate" });
			try {
				nativeBlob.truncate(len);
			} catch (SQLException sqle) {
				throw failed(sqle);
			}
		}
	}

	/**
	 * Streams are closed first, while the storage is still open, then the storage is released.
	 * Repeated calls are harmless.
	 */
	@Override
	public void free() throws SQLException {
		closeStream();
		closeOutput();
		if (nativeBlob != null) {
			nativeBlob.close();
			nativeBlob = null;
		}
	}

	private void replaceStream(InputStream stream) {
		closeStream();
		inputStream = stream;
	}

	private void closeStream() {
		if (inputStream != null) {
			try {
				// The stream is being dropped anyway, so a failure to close it is ignored.
				inputStream.close();
			} catch (IOException e) {
			}
			inputStream = null;
		}
	}

	private void closeOutput() {
		if (outputStream != null) {
			try {
				outputStream.close();
			} catch (IOException e) {
			}
			outputStream = null;
		}
	}
}
