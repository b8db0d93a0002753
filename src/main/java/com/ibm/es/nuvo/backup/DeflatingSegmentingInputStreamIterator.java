package com.ibm.es.nuvo.backup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.zip.Adler32;

/**
 *	Iterator over input streams constructed from the inputStream given at
 *   construction time, which are each no greater than a specified number of
 *   bytes in length.  If a nonzero compression level is specified, the
 *   iterator presents a compressed form of the input stream.  A temporary
 *   file used to contain the compressed form is removed when the iterator
 *   is closed.
 */
public class DeflatingSegmentingInputStreamIterator implements Iterator, Interruptible {
	/**
	 * Ways of producing the compressed form of an object to be added to a
	 *  backup volume.
	 */
	public enum CompressionMechanism {
	/**
	 * Produce output from an existing input stream
	 */
		Streaming,
	/**
	 * Produce output by first compressing the input stream to a temporary file
	 *  under the system-specific temp directory from which the requested
	 *  segments will be transferred to backup files.
	 */
	TmpFile}
	/**
	 * Construct an iterator over no-longer-than-maxSegmentBytes-bytes
	 *  length segments of the given input stream with no compression
	 *  performed.
	 * 
	 * @param inputStream Raw input from which maxSegmentSize-byte segments are
	 *  are constructed.
	 * @param maxSegmentBytes See description of construction parms of
	 *  LengthLimitedInputStream.
	 * @throws IOException
	 */
	public DeflatingSegmentingInputStreamIterator(InputStream inputStream,
			long maxSegmentBytes) throws IOException {
		this(inputStream, maxSegmentBytes, 0);
	}

	/**
	 * Construct an iterator over no-longer-than-maxSegmentBytes-bytes
	 *  length segments of the given input stream compressed at the
	 *  given compressionLevel.
	 * 
	 * @param inputStream Raw input from which maxSegmentSize-byte segments are
	 *  are constructed.
	 * @param maxSegmentBytes See description of construction parms of
	 *  LengthLimitedInputStream.
	 * @param compressionLevel One of the values for Java zlib compression
	 *  level described in the Java doc for class Deflater.  If compressionLevel
	 *  is 0, the iterator returns input from the given input stream without
	 *  any change.
	 * @throws IOException
	 */
	public DeflatingSegmentingInputStreamIterator(InputStream inputStream,
			long maxSegmentBytes, int compressionLevel) throws IOException {
		this(inputStream, maxSegmentBytes, compressionLevel, 
                CompressionMechanism.Streaming);
	}

	/**
	 * Construct an iterator over no-longer-than-maxSegmentBytes-bytes
	 *  length segments of the given input stream compressed at the
	 *  given compressionLevel.
	 * 
	 * @param inputStream Raw input from which maxSegmentSize-byte segments are
	 *  are constructed.
	 * @param maxSegmentBytes See description of construction parms of
	 *  LengthLimitedInputStream.
	 * @param compressionLevel One of the values for Java zlib compression
	 *  level described in the Java doc for class Deflater.  If compressionLevel
	 *  is 0, the iterator returns input from the given input stream without
	 *  any change.
     * @param compressionMechanism Specific way of bufferring a compressed
     *  form of the input stream.
	 * @throws IOException
	 */
	public DeflatingSegmentingInputStreamIterator(InputStream inputStream,
			long maxSegmentBytes, int compressionLevel,
			CompressionMechanism compressionMechanism) throws IOException {
		this.wrappedInputStream = inputStream;
		this.maxSegmentBytes = maxSegmentBytes;
		if (compressionLevel != 0) {
			// At compression level 0 the input passes through unchanged, and no temporary file is
			// made.
			this.wrappedInputStream =
				new DeflaterInputStream(this.wrappedInputStream, compressionLevel);
			if (compressionMechanism == CompressionMechanism.TmpFile) {
				FileOutputStream fos = null;
				boolean error = false;
				try {
					// The whole compressed stream is written to a temporary file first so its size
					// is known before segmenting.
					temporaryFile = File.createTempFile("backup", null);
					fos = new FileOutputStream(temporaryFile);
					byte[] buffer = new byte[8192];
					int nbr = 1;
					while (nbr > 0) {
						nbr = this.wrappedInputStream.read(buffer, 0, 8192);
						if (nbr > 0)
							fos.write(buffer, 0, nbr);
					}
					fos.close();
					// The source stream is closed here and replaced by the file, so the caller's
					// stream is consumed by construction.
					this.wrappedInputStream.close();
					this.wrappedInputStream =
						new FileInputStream(temporaryFile);
					// Set only in the temporary file case; otherwise this size stays 0.
					numberOfBytesInInputStream = temporaryFile.length();
				} catch (IOException ioe) {
					error = true;
					throw ioe;
				} finally {
					// The temporary file is kept on success and removed only by close.
					if (error) {
			    		BackupUtil.assuredClose(wrappedInputStream);
			    		BackupUtil.assuredClose(fos);
			    		deleteTemporaryFile();
					}
				}
			}
		}
		this.wrappedInputStream = new PushbackInputStream(this.wrappedInputStream);
	}

    /**
     * Close wrapped input stream and delete the temporary file, if any.
     */
	public void close() {
		BackupUtil.assuredClose(wrappedInputStream);
		deleteTemporaryFile();
	}

	/**
	 * Check if there is a segment beyond those already returned.
	 * @return True if this iterator has more segments to return.
	 * 
	 * @throws RuntimeException if the wrapped input stream throws an IOException.
	 */
	public boolean hasNext() {
		boolean hasMore = true;
		if (interruptRequested)
			hasMore = false;
		else {
			try {
				// One byte is read ahead and pushed back as the end test.
				PushbackInputStream in = (PushbackInputStream) wrappedInputStream;
				int b = in.read();
				hasMore = b >= 0;
				if (hasMore)
					in.unread(b);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return hasMore;
	}

	/**
	 * Return next segment after that returned by the previous invocation of
     * this method.
	 * 
	 * @throws NoSuchElementException If there are no more creatable segments.
	 */
	public InputStream next() {
		if(! hasNext())
			throw new NoSuchElementException();
		// Every segment reads from the same wrapped stream, so a segment must be fully read before
		// next is called again.
		currentInputStream =
			new LengthLimitedInputStream(wrappedInputStream,
					maxSegmentBytes, checksum);
		segmentNumber++;
		return currentInputStream;
	}

	/**
	 * Not supported.
	 * 
	 * @throws UnsupportedOperationException if called.
	 */
	public void remove() {
		throw new UnsupportedOperationException();
	}

	private int segmentNumber = -1;
	private LengthLimitedInputStream currentInputStream;
	private InputStream wrappedInputStream;
	private long maxSegmentBytes;
	/**
	 * Updated by each segment with the bytes read through it, so after all segments are read it
	 * is the checksum of the whole (compressed, if compression is on) stream.
	 */
	private Adler32 checksum = new Adler32();
	private File temporaryFile;
	private long numberOfBytesInInputStream;

	public long getChecksum() {
		return checksum.getValue();
	}

	/**
	 * Return the size of the representation used to transfer the input object.
	 * @return The size the input object occupies.  If a temporary file was
	 *  needed, then the returned result reflects the size of that file.
	 */
	public long getNumberOfBytesInInputStream() {
		return numberOfBytesInInputStream;
	}

	/**
	 * Return the number of the segment most recently returned by next().
	 * @return Zero-based number of the current segment, -1 before the first.
	 */
	public int getSegmentNumber() {
		return segmentNumber;
	}

	private void deleteTemporaryFile() {
		if (temporaryFile != null) {
			try {
				// A failed delete is not reported; the field is cleared anyway so a second call
				// does nothing.
				temporaryFile.delete();
			} catch (SecurityException se) {
				// Just ignore the access violation.
			}
			temporaryFile = null;
		}
	}

    public boolean isInterruptRequested() {
		return interruptRequested;
	}

    /**
     * Set value on object and, if the current (if any) length-limited
     * input stream has been created, set the value there as well.
     */
	public boolean setInterruptRequested(boolean newInterruptRequestedValue) {
		boolean oldValue = interruptRequested;
		interruptRequested = newInterruptRequestedValue;
		// Only a raised interrupt is passed to the current segment; clearing the flag leaves that
		// segment interrupted.
		if (interruptRequested && currentInputStream !=null)
			currentInputStream.setInterruptRequested(interruptRequested);
		return oldValue;
	}
	private boolean interruptRequested;

}
