package com.ibm.fluidquery.jdbcspygooglebigquery;

import com.ibm.fluidquery.jdbc.googlebigquerybase.BlobImpl;

import java.io.InputStream;
import java.sql.SQLException;

/**
 * SpyBlob wraps a Blob object and logs all calls made to it.
 */
class SpyBlob implements java.sql.Blob
{
	/**
	 * The SpyBlob jdbcspy footprint.
	 */
	private static String footprint = "$Revision$";

	/**
	 * Creates a SpyBlob object.
	 * 
	 * @param blob
	 *            The wrapped Blob object.
	 * @param logger
	 *            The logger to log messages to.
	 */
	SpyBlob(java.sql.Blob blob, SpyLogger logger)
	{
		// The cast throws ClassCastException at construction if the Blob is not a BlobImpl; the
		// wrapper only works over this driver's own blobs.
		this.adapter = (BlobImpl) blob;
		this.logger = logger;
		// The counter is static and not synchronized, so ids are unique only while blobs are
		// created on one thread; the id appears in every log line through toString.
		this.id = ++nextBlobId;
	}

	/**
	 * Returns the length of the Blob object.
	 */
	@Override
	public final long length() throws java.sql.SQLException
	{
		long result;
		logger.println("\n" + this + ".length()");
		logger.enter();

		try
		{
			result = this.adapter.length();
		}
		catch (Throwable e)
		{
			// leave() must run before the exception is rethrown, or the logger's enter/leave
			// nesting stays unbalanced for every later call.
			logger.leave();
			// Every Throwable, including runtime errors, reaches the caller as whatever
			// SQLException the logger builds, so callers see one exception type.
			throw logger.sqlException(e);
		}

		// leave() comes before the OK line so the result prints at the caller's nesting level, not
		// inside the delegated call.
		logger.leave();
		logger.println("OK (" + result + ")");
		return (result);
	}

	/**
	 * Returns the requested bytes of the Blob object.
	 */
	@Override
	public final byte[] getBytes(long pos, int length)
			throws java.sql.SQLException
	{
		byte[] result;
		logger.println("\n" + this + ".getBytes(long pos, int length)");
		logger.println("pos = " + pos);
		logger.println("length = " + length);
		logger.enter();

		try
		{
			result = this.adapter.getBytes(pos, length);
		}
		catch (Throwable e)
		{
			logger.leave();
			throw logger.sqlException(e);
		}

		logger.leave();
		// The result is passed through bytesToString rather than concatenated, which would print
		// only the array's identity.
		logger.println("OK (" + logger.bytesToString(result) + ")");
		return (result);
	}

	/**
	 * Returns the Blob value as a stream, wrapped for logging if the logger
	 * asks for it.
	 */
	@Override
	public final java.io.InputStream getBinaryStream()
			throws java.sql.SQLException
	{
		java.io.InputStream result;
		logger.println("\n" + this + ".getBinaryStream()");
		logger.enter();

		try
		{
			result = this.adapter.getBinaryStream();

			// Only non-null streams are wrapped, so a null from the adapter is returned unchanged
			// and later reads can be logged only when wrapStreams is set.
			if (logger.wrapStreams && (result != null))
			{
				result = new SpyInputStream(result, logger);
			}
		}
		catch (Throwable e)
		{
			logger.leave();
			throw logger.sqlException(e);
		}

		logger.leave();
		logger.println("OK (" + result + ")");
		return (result);
	}

	/**
	 * Returns the position at which the byte pattern begins.
	 */
	@Override
	public final long position(byte[] pattern, long start)
			throws java.sql.SQLException
	{
		long result;
		logger.println("\n" + this + ".position(byte[] pattern, long start)");
		// The pattern bytes are logged before the call, so the log keeps them even when the search
		// fails.
		logger.println("pattern = " + logger.bytesToString(pattern));
		logger.println("start = " + start);
		logger.enter();

		try
		{
			result = this.adapter.position(pattern, start);
		}
		catch (Throwable e)
		{
			logger.leave();
			throw logger.sqlException(e);
		}

		logger.leave();
		logger.println("OK (" + result + ")");
		return (result);
	}

	/**
	 * Returns the position at which the Blob pattern begins.
	 */
	@Override
	public final long position(java.sql.Blob pattern, long start)
			throws java.sql.SQLException
	{
		long result;
		logger.println("\n" + this + ".position(Blob pattern, long start)");
		// The Blob pattern is logged through its own toString; a SpyBlob shows here as Blob[id].
		logger.println("pattern = " + pattern);
		logger.println("start = " + start);
		logger.enter();

		try
		{
			result = this.adapter.position(pattern, start);
		}
		catch (Throwable e)
		{
			logger.leave();
			throw logger.sqlException(e);
		}

		logger.leave();
		logger.println("OK (" + result + ")");
		return (result);
	}

	/**
	 * Writes the given bytes into the Blob starting at pos.
	 */
	@Override
	public final int setBytes(long pos, byte[] bytes)
			throws java.sql.SQLException
	{
		int result;
		logger.println("\n" + this + ".setBytes(long pos, byte[] bytes)");
		logger.println("pos = " + pos);
		logger.println("bytes = " + logger.bytesToString(bytes));
		logger.enter();

		try
		{
			result = this.adapter.setBytes(pos, bytes);
		}
		catch (Throwable e)
		{
			logger.leave();
			throw logger.sqlException(e);
		}

		logger.leave();
		logger.println("OK (" + result + ")");
		return (result);
	}

	/**
	 * Writes part of the given bytes into the Blob starting at pos.
	 */
	@Override
	public final int setBytes(long pos, byte[] bytes, int offset, int len)
			throws java.sql.SQLException
	{
		int result;
		logger
				.println("\n" + this + ".setBytes(long pos, byte[] bytes, int offset, int len)");
		logger.println("pos = " + pos);
		// The whole array is logged, not just the offset..offset+len slice that is written.
		logger.println("bytes = " + logger.bytesToString(bytes));
		logger.println("offset = " + offset);
		logger.println("len = " + len);
		logger.enter();

		try
		{
			result = this.adapter.setBytes(pos, bytes, offset, len);
		}
		catch (Throwable e)
		{
			logger.leave();
			throw logger.sqlException(e);
		}

		logger.leave();
		logger.println("OK (" + result + ")");
		return (result);
	}

	/**
	 * Returns a stream to write to the Blob starting at pos.
	 */
	@Override
	public final java.io.OutputStream setBinaryStream(long pos)
			throws java.sql.SQLException
	{
		java.io.OutputStream result;
		logger.println("\n" + this + ".setBinaryStream(long pos)");
		logger.println("pos = " + pos);
		logger.enter();

		try
		{
			// The returned OutputStream is not wrapped, so writes through it are not logged.
			result = this.adapter.setBinaryStream(pos);
		}
		catch (Throwable e)
		{
			logger.leave();
			throw logger.sqlException(e);
		}

		logger.leave();
		logger.println("OK (" + result + ")");
		return (result);
	}

	/**
	 * Truncates the Blob to len bytes.
	 */
	@Override
	public final void truncate(long len) throws java.sql.SQLException
	{
		logger.println("\n" + this + ".truncate(long len)");
		logger.println("len = " + len);
		logger.enter();

		try
		{
			this.adapter.truncate(len);
		}
		catch (Throwable e)
		{
			logger.leave();
			throw logger.sqlException(e);
		}

		logger.leave();
		logger.println("OK");
	}

	/**
	 * Render a SpyBlob object as a String.
	 * 
	 * @return String
	 */
	@Override
	public final String toString()
	{
		// Only the id is shown, so log lines stay short and calls on the same blob can be matched
		// by id.
		return "Blob[" + id + "]";
	}

	/**
	 * Private attribute for the underlying Blob.
	 */
	private BlobImpl adapter;

	/**
	 * Private attribute for the SpyLogger logger.
	 */
	private SpyLogger logger;

	/**
	 * Counter for the number of blobs instantiated, to uniquely identify them.
	 */
	private static int nextBlobId = 0;

	/**
	 * Unique identifier for this blob.
	 */
	private int id;

	/* (non-Javadoc)
	 * @see java.sql.Blob#free()
	 */
	@Override
	public void free() throws SQLException
	{
		logger.println("\n" + this + ".free()");
		logger.enter();

		try
		{
			this.adapter.free();
		}
		catch (Throwable e)
		{
			logger.leave();
			throw logger.sqlException(e);
		}

		logger.leave();
		logger.println("OK");
		
	}

	/* (non-Javadoc)
	 * @see java.sql.Blob#getBinaryStream(long, long)
	 */
	@Override
	public InputStream getBinaryStream(long pos, long length) throws SQLException 
	{
		InputStream result = null;
		logger.println("\n" + this + ".getBinaryStream(long pos, long length)");
		logger.println("pos = " + pos);
		logger.println("length = " + length);
		logger.enter();

		try
		{
			// Unlike getBinaryStream(), this stream is never wrapped for logging, and the OK line
			// leaves out the result.
			result = this.adapter.getBinaryStream(pos, length);
		}
		catch (Throwable e)
		{
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK");
		
		return (result);
	}
}
