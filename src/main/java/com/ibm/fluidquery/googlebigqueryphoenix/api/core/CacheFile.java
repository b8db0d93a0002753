/*
 * Tracks one file on disk and deletes it once it is neither marked cached nor being read.
 * openInput hands out streams that add themselves to activeCount when their underlying file stream
 * opens and remove themselves on close. Both that close and unmarkCached then try the delete, and
 * a failed delete is logged with code 9504 rather than thrown. openOutput writes to the file
 * without being counted.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.core;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

class CacheFile
{
	private File file;
	/**
	 * Number of wrapped streams whose FileInputStream is currently open.
	 */
	private int activeCount = 0;
	private boolean cached = false;

	CacheFile(File file)
	{
		this.file = file;
	}

	void markCached()
	{
		cached = true;
	}

	void unmarkCached()
	{
		cached = false;
		deleteIfUnused();
	}

	void onIdle()
	{

	}

	private void deleteIfUnused()
	{
		/* Conditional upon active: can't delete out from under readers */
		if((activeCount == 0) && !cached)
		{
			try
			{
				Files.delete(file.toPath());
			}
			catch(IOException e)
			{
				PhoenixError.logError(null, e, 9504, new Object[] { file.getAbsolutePath() });
			}
		}
	}

	@Override
	public String toString()
	{
		// For example, this gives data.bin (2 ACTIVE) (CACHED), or just data.bin when the file is
		// idle and unmarked.
		return(file.getName() + ((activeCount == 0) ? "" : " (" + activeCount + " ACTIVE)") +
			(cached ? " (CACHED)" : ""));
	}

	long sizeBytes()
	{
		return(file.length());
	}

	OutputStream openOutput() throws FileNotFoundException
	{
		return(new FileOutputStream(file));
	}

	InputStream openInput(boolean open) throws FileNotFoundException
	{
		return(new ActiveFileStream(file, open));
	}

	private class ActiveFileStream extends InputStream
	{
		private final File file;
		private FileInputStream stream = null;
		private boolean open = true;

		/**
		 * With open false, the file stream opens on the first read, skip or available; the
		 * parameter shadows the field, so the field stays true and close still runs.
		 */
		public ActiveFileStream(File file, boolean open) throws FileNotFoundException
		{
			this.file = file;
			if(open)
			{
				ensureStream();				
			}
		}

		private FileInputStream ensureStream() throws FileNotFoundException
		{
			if(stream == null)
			{
				stream = new FileInputStream(file);
				activeCount++;
			}
			return stream;
		}

		@Override
		public void close() throws IOException
		{
			// The flag makes close idempotent, so the count drops only once; the delete check runs
			// even when no stream was ever opened.
			if(open)
			{
				if(stream != null)
				{
					stream.close();
					activeCount--;
				}
				deleteIfUnused();
				open = false;
			}
		}

		@Override public int read() throws IOException
		{
			return ensureStream().read();
		}

		@Override public int read(byte[] b) throws IOException
		{
			return ensureStream().read(b);
		}

		@Override public int read(byte[] b, int off, int len) throws IOException {
			return ensureStream().read(b, off, len);
		}

		@Override public long skip(long n) throws IOException
		{
			return ensureStream().skip(n);
		}

		@Override public int available() throws IOException
		{
			return ensureStream().available();
		}

		@Override
		public synchronized void mark(int readlimit) {}

		@Override
		public synchronized void reset() throws IOException
		{
			throw new IOException("reset() not supported");
		}

		@Override
		public boolean markSupported()
		{
			return(false);
		}
	}
}
