/*
 * Presents a LobStorage as a byte InputStream by keeping a 1-based position and asking the
 * storage's writeBytes to fill the caller's buffer from that position, then advancing by the count
 * it returns. SQLExceptions from the storage come back as IOExceptions carrying only the message,
 * and mark and reset simply save and restore the position.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.googlebigqueryutil.AssertUtil;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

public class BlobInputStream extends InputStream {
	private static String footprint = "$Revision$";

	/**
	 * 1-based index of the next byte to read; once it exceeds length, every read returns -1.
	 */
	private long position;

	private long markPosition;

	private long length;

	private LobStorage blob;

	private BlobImpl source;

	BaseExceptions exceptions;

	public boolean closeBlob;

	public BlobInputStream(BlobImpl source, LobStorage blob,
			BaseExceptions e) throws SQLException {
		AssertUtil.assertTrue("Must supplay a BaseImplBlob derivative",
				blob != null);
		AssertUtil.assertTrue("Must supply an exception generator", e != null);

		this.position = 1L;

		this.markPosition = 0L;

		this.source = source;
		this.blob = blob;
		// Read once here, so bytes the storage gains after construction are never seen by this
		// stream.
		this.length = blob.getLength();

		this.exceptions = e;
	}

	@Override
	public int read()
			throws IOException {
		byte[] buffer = new byte[1];

		if (this.position > this.length) {
			return -1;
		}
		try
		{
			// A zero count from the storage is treated as end of stream even before length is
			// reached.
			if (this.blob.writeBytes(buffer, 0, this.position,
					1) == 0) {
				return -1;
			}

			this.position += 1L;

			return buffer[0] & 0xFF;
		}
		catch (SQLException se)
		{
			throw new IOException(se.getMessage()); } 
	}

	@Override
	public int read(byte[] targetBuffer) throws IOException {
		return read(targetBuffer, 0, targetBuffer.length);
	}

	@Override
	public int read(byte[] targetBuffer, int offset, int len)
			throws IOException
	{
		if (this.position > this.length) {
			return -1;
		}

		// Bytes still unread, e.g. length 10 and position 4 give 10 - 3 = 7; len is capped only
		// when this fits in an int.
		long bytesLeft = this.length - (this.position - 1L);

		if (bytesLeft < 2147483647L) {
			int i = (int)bytesLeft;

			if (len > i) {
				len = i;
			}

		}

		try
		{
			int bytesRead = this.blob.writeBytes(targetBuffer, offset, 
					this.position,
					len);

			if (bytesRead == 0) {
				return -1;
			}

			this.position += bytesRead;

			return bytesRead;
		}
		catch (SQLException se)
		{
			throw new IOException(se.getMessage());
		}
	}

	@Override
	public void close() throws IOException 
	{
		try
		{
			// The storage is closed only when a caller has set this public flag; otherwise close
			// leaves it open.
			if (this.closeBlob)
				this.blob.close();
		}
		catch (SQLException se) {
			throw new IOException(se.getMessage());
		}
	}

	@Override
	public boolean markSupported()
	{
		return true;
	}

	@Override
	public void mark(int readLimit)
	{
		// readLimit is ignored, so the saved position stays usable however far the stream reads
		// afterwards.
		this.markPosition = this.position;
	}

	@Override
	public void reset() throws IOException {
		if (-1L == this.markPosition) {
			throw new IOException();
		}
		this.position = this.markPosition;
	}
}
