package com.ibm.es.nuvo.backup;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * An InputStream that concatenates the bytes from a set of InputStreams
 * such that only one of the wrapped stream of bytes is consumed at a time.
 * So, bytes from one wrapped stream are read in before any of the bytes from
 * the next wrapped stream.
 *
 * @see LengthLimitedInputStream
 * @see ResultSetInputStreamIterator
 */
public class InputStreamConcatenator
    extends InputStream {

    /**
     * Create a InputStreamConcatenator that concatenates all wrapped input streams
     * that are returned by the iterator.
     *
     * @param inputStreamIterator an Iterator of InputStream that yields the sequence
     * of streams that are to appear concatenated together.
     */
    public InputStreamConcatenator (Iterator<InputStream> inputStreamIterator) {
        this.iterator = inputStreamIterator;
    }

    /**
     * Return an estimate of the number of bytes available; the value returned
     * is the number of bytes available on the first stream in the list of
     * concatenated streams until all of its bytes have been consumed.
     */
    @Override
    public int available() throws IOException {
        // The current stream starts as an empty stream, so the first call always advances to the
        // first wrapped stream before reporting.
        int avail = currentInputStream.available();

        // Only one advance is made per call, so an empty wrapped stream in the middle makes this
        // report 0 even though later streams still hold bytes.
        if (avail <= 0) {
            nextStream();
            avail = currentInputStream.available();
        }

        return avail;
    }

    /**
     * Return the next byte of data, or -1 if the end of all the concatenated
     * streams is reached.
     */
    @Override
    public int read() throws IOException {
        // Wrapped streams that are themselves empty are skipped, so -1 is only returned once
        // all of the concatenated streams are exhausted.
        int byteRead = currentInputStream.read();

        while (byteRead < 0 && (iterator.hasNext() || !(currentInputStream instanceof EmptyInputStream))) {
            nextStream();
            byteRead = currentInputStream.read();
        }

        return byteRead;
    }

    /**
     * Attempts to read enough bytes to completely fill b.
     *
     * @returns -1 if the end of all the concatenated streams is reached
     * immediately upon entry; otherwise, returns the number of bytes actually
     * read, which may be less than b.length.
     *
     * @throws IOException on read error
     */
    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    /**
     * Attempts to read up to len bytes.
     *
     * @returns -1 if the end of all the concatenated streams is reached
     * immediately upon entry; otherwise, returns the number of bytes actually
     * read, which may be less than len.
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // Empty wrapped streams are skipped as in read(), and a read never mixes bytes from two
        // wrapped streams.
        int numberOfBytesRead = currentInputStream.read(b, off, len);

        while (numberOfBytesRead < 0 && (iterator.hasNext() || !(currentInputStream instanceof EmptyInputStream))) {
            nextStream();
            numberOfBytesRead = currentInputStream.read(b, off, len);
        }

        return numberOfBytesRead;
    }

    /**
     * Closes the stream being left before moving on; once the iterator is exhausted every later
     * read returns -1 from a fresh empty stream.
     */
    private void nextStream() {
        BackupUtil.assuredClose(currentInputStream);
        currentInputStream = iterator.hasNext() ? iterator.next() : new EmptyInputStream();
    }

    private class EmptyInputStream
        extends InputStream {
        @Override
        public int read()
            throws IOException {
            return -1;
        }

        @Override
        public int read(byte[] b)
            throws IOException {
            return -1;
        }

        @Override
        public int read(byte[] b, int off, int len)
            throws IOException {
            return -1;
        }
    }

    private final Iterator<InputStream> iterator;
    /**
     * Starting empty means no wrapped stream is opened until the first read or available call.
     */
    private InputStream currentInputStream = new EmptyInputStream();
    private static final String COPYRIGHT = "Example Vendor Confidential OCO Source Materials \u00a9 Copyright Example Vendor 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";
}
