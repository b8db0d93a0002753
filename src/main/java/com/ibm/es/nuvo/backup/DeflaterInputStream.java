package com.ibm.es.nuvo.backup;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Deflater;

/**
 * Provide a ZLIB deflating input stream which provides the content of the
 *  wrapped input stream in a compressed form.
 */
public class DeflaterInputStream extends FilterInputStream {

	public DeflaterInputStream(InputStream inputStream, int compressionLevel) {
		super(inputStream);
		this.compressionLevel = compressionLevel;
		deflater = new Deflater(this.compressionLevel);
	}

	@Override
    public int available() throws IOException {
		// When the wrapped stream reports nothing, 4096 is reported until the deflater finishes,
		// so callers keep reading through the final compressed output.
		int a = this.in.available(); 
		if (a <= 0)
			a = deflater.finished()? numberOfCompressedBytes - numberOfCompressedBytesReturned: 4096;
		return a;
    }

	@Override
	public void close() {
		// Only the wrapped stream is closed; the Deflater is left for garbage collection.
		BackupUtil.assuredClose(in);
	}

	@Override
	public int read() throws IOException {
		if (isEmpty())
			return -1;
		// The mask returns the byte as 0 to 255 so a 0xFF byte is not mistaken for end of stream.
		return compressedBytes[numberOfCompressedBytesReturned++] & 0xFF;
	}

	@Override
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (isEmpty())
			return -1;
		int bytesWritten = 0;
		// At most one buffer of already compressed bytes is returned; the caller must read again
		// for more.
		for (int j = 0; j < len && numberOfCompressedBytesReturned < numberOfCompressedBytes; j++) {
			b[off+j] = compressedBytes[numberOfCompressedBytesReturned++];
			bytesWritten++;
		}
		return bytesWritten;
	}

	/**
	 * @return True if there are no more bytes available in already compressed
	 *  form and no more bytes to compess.
	 * @throws IOException when the wrapped input stream throws the exception.
	 */
	private boolean isEmpty() throws IOException {
		// The buffer is refilled only once fully consumed, so compress always starts writing at
		// index 0.
		if (numberOfCompressedBytesReturned >= numberOfCompressedBytes) {
			numberOfCompressedBytes = 0;
			numberOfCompressedBytesReturned = 0;
			compress();
		}
		return numberOfCompressedBytesReturned >= numberOfCompressedBytes;
	}

	/**
	 * Fill compressedBytes with at least 1 byte of compressed input or until
	 *  end of raw input data.  Add to numberOfCompressedBytes the number of
	 *  bytes produced by compress (possibly zero).
	 * @throws IOException when the wrapped input stream throws the exception.
	 */
	private void compress() throws IOException {
		boolean moreInput = true;
		while (moreInput) {
			if (deflater.needsInput()) {
				numberOfUncompressedBytes =
					this.in.read(uncompressedBytes, 0, 4096);
				if (numberOfUncompressedBytes < 0) {
					// Once the input ends, finish lets deflate flush the remaining output and the
					// stream trailer.
					deflater.finish();
					moreInput = false;
				} else {
					deflater.setInput(uncompressedBytes,
							0, numberOfUncompressedBytes);
				}
			}
			int numberOfAdditionalCompressedBytes = 
				deflater.deflate(
						compressedBytes, numberOfCompressedBytes, 
						4096 - numberOfCompressedBytes);
			// The loop ends once any output exists or after a last deflate attempt following end
			// of input; zero bytes then means end of stream.
			if (numberOfAdditionalCompressedBytes > 0) {
				numberOfCompressedBytes += numberOfAdditionalCompressedBytes;
				// Some compressed output is available.
				break;
			}
		}
	}

	private int compressionLevel;

	private Deflater deflater;

	/**
	 * Array to contain uncompressed bytes to be compressed.
	 */
	private byte[] uncompressedBytes = new byte[4096];

	/**
	 * Number of meaningful bytes in uncompressedBytes.
	 */
	private int numberOfUncompressedBytes;
	/**
	 * Array into which compressed bytes are inserted for subsequent reads
	 *  from the input stream that the user reads from.
	 */
	private byte[] compressedBytes = new byte[4096];

	/**
	 * Number of meaningful bytes in compressedBytes.
	 */
	private int numberOfCompressedBytes;

	/**
	 * Number of the meaningful bytes in compressedBytes that have already
	 *  been read by the user.
	 */
	private int numberOfCompressedBytesReturned;

}
