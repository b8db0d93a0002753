package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.googlebigqueryutil.BigEndianCharReader;
import com.ibm.fluidquery.googlebigqueryutil.BlockTempBuffer;
import com.ibm.fluidquery.googlebigqueryutil.CharPairInputStream;
import com.ibm.fluidquery.googlebigqueryutil.ConversionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

/**
 * This Reader subclass abstracts out the support for length limited 
 * blobs/clobs during streaming. This validates if the actual length is equal to
 * the declared length, and raises an exception based on that.
 * Moreover, it provides a way to calculate the actual length of the data if 
 * the user doesn't provide it.
 * There is support for temporarily disabling the check performed before every
 * read. This is to support our internal code.
 */
public class LengthLimitedReader extends Reader {

    private static String footprint = 
        "$Revision$";
    
    Reader reader;

    /** Set once the wrapped reader has been closed. */ 
    boolean closed;
    
    /** Declared length is the length passed in by the user. */
    long declaredLength;
    
    /** The position in the stream. */
    long position;

    /** The position at which the last mark was taken. */
    long markPosition;
    
    /** Optional position limit imposed. */
    public long limit = Long.MAX_VALUE;

    /** Object used for locking: the connection if any, otherwise this reader. */
    Object lock;

    BaseConnection connection;

    /** Exception generator. */
    BaseExceptions exceptions;
    
    /** 
     * Flag that enables/disables checking before each method call. 
     * This can be set to false for internal use.
     */
    boolean checkEnabled = true;
    
    /** 
     * Temporary buffer stash used during length determination.
     * This buffer will need to be kept until the object has been closed.
     */
    BlockTempBuffer buffer;

    /**
     * Instantiate a length limited reader.
     *
     * @param reader the reader to limit.
     * @param length the declared length of the reader to limit.
     * @param connection the connection managing the reader.
     * @param exceptions the exception generator.
     */
    public LengthLimitedReader(Reader reader, long length,
            BaseConnection connection, BaseExceptions exceptions) {
        this.reader = reader;
        this.exceptions = exceptions;
        this.declaredLength = length;
        this.position = 0;
        this.closed = false;
        this.connection = connection;
        if (connection != null) {
            // Reader operations lock on the connection when there is one, so they are serialized
            // with the connection's other work.
            this.lock = connection;
        } else {
            this.lock = this;
        }
    }

    /**
     * Turn off length checks during operations.
     */
    void disableChecks() {
        this.checkEnabled = false;
    }
    
    /**
     * Check if the instance is usable.
     *
     * @throws IOException if the instance isn't usable.
     */
    void checkUsable() throws IOException {
        // a missing implementation connection or a state of 1 makes the
        // reader unusable
        if (this.closed ||
                connection != null && (connection.implConnection == null ||
                connection.implConnection.isolationLevel == 1)) {
            throw new IOException(
                    exceptions.createException(6009).getMessage());
        }
    }
    
    void setConnection(BaseConnection connection) {
        this.connection = connection;
        // From here on, operations lock on the new connection. A thread still inside a block on
        // the previous lock is not excluded by it.
        this.lock = connection;
    }
    
    public void close() throws IOException {
        synchronized (lock) {
            if (!closed) {
                reader.close();
                closed = true;
                //Free the stash if it is present
                if (buffer != null) {
                    try {
                        // Commit mode releases the length-computation stash. A ConversionException
                        // is ignored so that close still completes once the wrapped reader is
                        // closed.
                        buffer.setCommitMode(true);
                        buffer = null;
                    } catch (ConversionException ce) {
                        //ignored
                    }
                }
            }
        }
    }

    public synchronized void mark(int readAheadLimit) throws IOException {
        //ignore if the instance is closed
        synchronized (lock) {
            if (!closed) {
                reader.mark(readAheadLimit);
                markPosition = position;
            }
        }
    }

    public boolean markSupported() {
        //if the instance is closed, might as well return false
        synchronized (lock) {
            if (!closed) {
                return reader.markSupported();
            }
            return false;
        }
    }

    public int read() throws IOException {
        synchronized (lock) {
            if (checkEnabled) {
                checkUsable();
            }
            // Once the optional limit is reached, -1 is returned without touching the wrapped
            // reader and without the declared-length check.
            if (position == limit) {
                return -1;
            }
            int retVal = reader.read();
            if (retVal != -1) {
                position++;
            }
            // A declared length of -1 means unknown, and then no length validation is done.
            if (declaredLength != -1) {
                boolean exceptionThrow = false;
                if (retVal != -1) { //data available
                    // With a declared length of 10, a stream of 12 chars fails on the 11th read. A
                    // stream of 8 chars fails when end of data is seen at position 8. Both cases
                    // raise message 6031.
                    if (position > declaredLength) { //beyond the limit
                        exceptionThrow = true;
                    }
                } else { //no more data, but on the desired position?
                    if (position != declaredLength) { //nope, throw an exception
                        exceptionThrow = true;
                    }
                }
                if (exceptionThrow) {
                    throw new IOException(
                      exceptions.messages.getGlobalMessages().getString(6031, null));
                }
            }
            return retVal;
        }
    }

    public int read(char[] cbuf, int off, int len) throws IOException {
        synchronized (lock) {
            if (this.checkEnabled) {
                checkUsable();
            }
            if (this.position == this.limit) {
                return -1;
            }
            // Rejects a request that would run past the end of cbuf before anything is read.
            if (cbuf.length - off < len) {
                throw new IOException(
                        exceptions.createException(6065).getMessage());
            }
            // check if we are about to read more than we're allowed to
            if (this.position + len > this.limit) {
                len = (int) (this.limit - this.position);
            }
            int retVal = reader.read(cbuf, off, len);
            if (retVal != -1) {
                // position advances by the count actually returned, which may be less than
                // len.
                position += retVal;
            }
            if (declaredLength != -1) {
                boolean exceptionThrow = false;
                if (retVal != -1) { //data available
                    if (position > declaredLength) { //beyond the limit
                        exceptionThrow = true;
                    }
                } else { //no more data, but on the desired position?
                    if (position != declaredLength) { //nope, throw an exception
                        exceptionThrow = true;
                    }
                }
                if (exceptionThrow) {
                    throw new IOException(
                      exceptions.messages.getGlobalMessages().getString(6031, null));
                }
            }
            return retVal;
        }
    }

    public int read(char[] cbuf) throws IOException {
        synchronized (lock) {
            return this.read(cbuf, 0, cbuf.length);
        }
    }

    public synchronized void reset() throws IOException {
        synchronized (lock) {
            if (this.checkEnabled) {
                checkUsable();
            }
            reader.reset();
            // position is set back to the point the mark was taken at.
            this.position = markPosition;
        }
    }
    
    public long skip(long n) throws IOException {
        synchronized (lock) {
            if (this.checkEnabled) {
                checkUsable();
            }
            // Skipped characters advance position, so they are counted against the
            // limit and the declared length.
            if (n > this.limit - this.position) {
                n = this.limit - this.position;
            }
            long skipped = reader.skip(n);
            position += skipped;
            return skipped;
        }
    }
    
    /**
     * Returns the declared length of this reader.
     *
     * @return the length in characters
     */
    public long length() {
        return declaredLength;
    }
    
    /**
     * Returns the length specified by the setter, or, if no length was given,
     * the value returned by {@link #computeLength()}.
     *
     * @return the length in characters
     * @throws SQLException if an exception occurs obtaining the length (when
     *      needed)
     * @see #computeLength()
     */
    public long fetchLength() throws SQLException {
        // When the length is unknown, it is computed, which consumes the wrapped reader and
        // replaces it.
        if (declaredLength == -1) {
            computeLength();
        }
        return declaredLength;
    }
    
    /**
     * Obtains the length of the data represented by this reader in characters.
     * <p>
     * All errors from the underlying reader or backing store are translated to
     * <code>SQLExceptions</code> before rethrow.
     *
     * @return the number of characters read from the underlying reader
     * @throws SQLException if the process of finding the length triggered an
     *      exception
     */
    public long computeLength() throws SQLException {
        try {
            // CharPairInputStream yields two bytes per char, so the byte total halves to the char
            // count. For example, 4100 bytes give 2050 chars.
            InputStream toByteCountingStream = new CharPairInputStream(
                reader);
            buffer =
                new BlockTempBuffer(2048);
            long length = 0;
            byte[] bytes = new byte[1024];
            int readCount = 0;
            while (readCount != -1) {
                readCount = toByteCountingStream.read(bytes);
                if (readCount != -1) {
                    // The whole content is stashed so it can be read again after the original
                    // reader has been drained.
                    buffer.writeRangeAt(length, bytes, 0, readCount);
                    length += readCount;
                }
            }
            toByteCountingStream.close();
            reader.close();
            // The replacement reader reads back from the stash, which is why the buffer must live
            // until close.
            reader = new BigEndianCharReader(buffer.getInputStream());
            // position is not reset here; reading then continues from the position held before the
            // computation.
            declaredLength = length / 2;
        } catch (IOException ioe) {
            throw exceptions.mapException(ioe);
        } catch (ConversionException ce) {
            throw exceptions.mapException(ce);
        }
        return declaredLength;
    }
}
