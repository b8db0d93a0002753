package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

/**
 * Writes into a LobStorage from a 1-based position. Each write is serialized on the lock object
 * supplied by the opener.
 */
public class LobOutputStream extends OutputStream
{
	private static String footprint = "$Revision$";

	public LobOutputStream(BlobImpl owner,LobStorage sink,long initialPosition, Object openLockMonitor,BaseExceptions exceptions)
	{
		this.owner = owner;
		this.sink = sink;
		this.lock = openLockMonitor;
		this.exceptions = exceptions;
		// Positions are 1-based; any value below 1 is clamped to 1.
		if (initialPosition < 1) position = 1;
		else position = initialPosition;
	}
	
	
	/**
	 * Writes the specified byte to this output stream. The byte to
	 * be written is the eight low-order bits of the argument b. The 24
	 * high-order bits of b are ignored.
	 * 
	 * @param b
	 *            the byte.
	 * @exception IOException
	 *                if an I/O error occurs. In particular, an
	 *                IOException may be thrown if the output
	 *                stream has been closed.
	 */
	@Override
	public void write(int b) throws IOException
	{
		// A single byte goes through the range write so that it takes the lock and the open check.
		byte[] writeBuffer = new byte[1];
		writeBuffer[0] = (byte)b;
		write(writeBuffer,0,1);
	}

	/**
	 * Writes b.length bytes from the specified byte array to this
	 * output stream. Same as the call write(b, 0, b.length).
	 * 
	 * @param b
	 *            the data.
	 * @exception IOException
	 *                if an I/O error occurs.
	 * @see java.io.OutputStream#write(byte[], int, int)
	 */
	@Override
	public void write(byte[] b) throws IOException
	{
		this.write(b, 0, b.length);
	}

	/**
	 * Writes len bytes from the specified byte array starting
	 * at offset off to this output stream.
	 * 
	 * @param b
	 *            the data.
	 * @param off
	 *            the start offset in the data.
	 * @param len
	 *            the number of bytes to write.
	 * @exception IOException
	 *                if an I/O error occurs. In particular, an IOException
	 *                is thrown if the output stream is closed.
	 */
	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		synchronized(lock) 
		{ 
			// Convert SQLException into IOException in this method.
			checkOpen();
			// An empty write returns after the open check but before the bounds check.
			if (len == 0) return; 
			// Rejects a range running past the array end; the 6069 message is given the operation
			// name "write".
			if( (off < 0) || ((off + len)>b.length) )
			{
				String[] insert = new String[1];
				insert[0] = new String("write");
				Exception e = exceptions.createExceptionWithArgsOnly(6069,insert);
				throw new IOException(e.getMessage());
			}
			try
			{
				int numRead = sink.readBytes(position,b,off,len);

				// bump the position appropriately
				position += numRead;
				// The position already includes a partial count by the time a short transfer
				// raises 6079.
				if (numRead != len)
					throw exceptions.createException(6079);
			}
			catch(SQLException sqle){ throw new IOException(sqle.getMessage()); }
		}
	}

	/**
	 * Closes this output stream; further writes fail.
	 */ 
	@Override
	public void close() throws IOException
	{
		// Clearing sink makes every later write fail in checkOpen with 6009. Closing twice is
		// harmless.
		sink = null;
	}
	
	void checkOpen() throws IOException
	{
		if (sink == null) 
		{
			Exception e = exceptions.createException(6009);
			throw new IOException(e.getMessage()); 
		}
	}

	private LobStorage sink;
	private Object lock;
	private long position;
	private BlobImpl owner;
	private BaseExceptions exceptions;
}
