package com.ibm.es.nuvo.backup;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Checksum;

/**
 * Wraps an InputStream to create a varient that cuts off the input stream after
 * a specified number of bytes have been read. This allows processing a stream
 * in imposed-size chunks.
 *
 * With certain cautions, this can be used on streams of unspecified length;
 * what makes this work is that close is a no-op. This class does not
 * attempt to close the wrapped stream.
 *
 * @see InputStreamConcatenator
 */
public class LengthLimitedInputStream
    extends InputStream
    implements Interruptible {

    /**
     * Constructor to a LengthLimitedInputStream that cuts-off after the specified
     * length.
     *
     * @param wrappedInputStream a stream that must return -1 when end of file reached. It cannot
     * be of unspecified length.
     * @param maxBytes the maximum number of bytes to pass through; if this input stream ends
     * before that number of bytes are read, then the stream is cut off since this input stream
     * provides no way to extend the IOStream.
     */
    public LengthLimitedInputStream (InputStream wrappedInputStream, long maxBytes) {
        this(wrappedInputStream, maxBytes, null);
    }

    /**
     * Constructor to a LengthLimitedInputStream that cuts-off after the specified
     * length.
     *
     * @param wrappedInputStream a stream that must return -1 when end of file reached. It cannot
     * be of unspecified length.
     * @param maxBytes the maximum number of bytes to pass through; if this input stream ends
     * before that number of bytes are read, then the stream is cut off since this input stream
     * provides no way to extend the IOStream.
     * @param checksum a checksum that is updated by byte or block, so that a checksum of the bytes
     * in the wrapped input stream that this input stream reads is computed.
     */
    public LengthLimitedInputStream (InputStream wrappedInputStream, long maxBytes, Checksum checksum) {
        super();

        this.wrappedInputStream = wrappedInputStream;
        this.maxBytes = maxBytes;
        this.checksum = checksum;
    }

    /**
     * Return an estimate of the number of bytes available.
     *
     * @returns an underestimate the estimate produced by the wrapped input stream.
     */
    @Override
    public int available() throws IOException {
        // Result is the smaller of the wrapped estimate and the bytes left before the cut-off,
        // clamped to int; e.g. maxBytes 10, bytesRead 7, wrapped 100 gives 3.
        int wrappedAvailable = wrappedInputStream.available();
        // can safely assume maxBytes - bytesRead >= 0
        long limited = maxBytes - bytesRead;
        int limitedAsInt = (limited > Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int)limited;

        return (wrappedAvailable < limitedAsInt) ? wrappedAvailable : limitedAsInt;
    }

    /**
     * Do nothing, don't call wrapped input stream close, so that this method
     * can be safely used on unspecified length streams without causing
     * wrapped stream to get closed.
     */
    @Override
    public void close() throws IOException {
    }

    /**
     * Return the next byte of data, or -1 if either the maximum number have
     * been returned already or if end of wrapped stream reached.
     */
    @Override
    public int read() throws IOException {
        // An interrupt looks like end of stream to the reader, so callers stop without an
        // exception.
        if (interruptRequested) {
            return -1;
        }

        if (bytesRead >= maxBytes) {
            return -1;
        }

        int byteRead = wrappedInputStream.read();

        // Only real bytes count toward the limit and the checksum; end of stream leaves both
        // untouched.
        if (byteRead >= 0) {
            bytesRead += 1;
            if (checksum != null) {
                checksum.update(byteRead);
            }
        }

        return byteRead;
    }

    /**
     * Attempts to read enough bytes to completely fill b.
     *
     * @returns -1 if no bytes can be read immediately upon entry; otherwise, returns
     * the number of bytes actually read, which may be less than b.length.
     * @throws IOException on read error
     */
    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    /**
     * Attempts to read up to len bytes.
     *
     * @returns -1 if no bytes can be read immediately upon entry; otherwise, returns
     * the number of bytes actually read, which may be less than len.
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (interruptRequested) {
            return -1;
        }

        int bytesToRead = len;

        // The subtraction is done in long so a remaining count larger than an int is never cast;
        // the cast happens only when the remainder is below len.
        if (maxBytes - bytesRead < len) {
            bytesToRead = (int)(maxBytes - bytesRead);
        }

        // Covers both the limit being reached and a request for zero bytes, each reported as -1.
        if (bytesToRead <= 0) {
            return -1;
        }

        int bytesActuallyRead = wrappedInputStream.read(b, off, bytesToRead);

        // A zero-byte result is passed through without touching the count or the checksum.
        if (bytesActuallyRead > 0) {
            bytesRead += bytesActuallyRead;
            if (checksum != null) {
                checksum.update(b, off, bytesActuallyRead);
            }
        }

        return bytesActuallyRead;
    }

    /**
     * @return true if an interrupt has been requested; otherwise returns false
     */
    @Override
    public boolean isInterruptRequested() {
        return interruptRequested;
    }

    /**
     * @param newInterruptRequestedValue the new value
     * @return previously set value of interrupt requested flag
     */
    @Override
    public boolean setInterruptRequested(boolean newInterruptRequestedValue) {
        // Does not propagate to any other object; it only gates this stream's reads.
        boolean oldValue = interruptRequested;
        interruptRequested = newInterruptRequestedValue;
        return oldValue;
    }


    private InputStream wrappedInputStream;
    private long maxBytes;
    private long bytesRead;
    private Checksum checksum;
    private boolean interruptRequested;
    private static final String COPYRIGHT = "Example Vendor Confidential OCO Source Materials \u00a9 Copyright Example Vendor 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";
}
