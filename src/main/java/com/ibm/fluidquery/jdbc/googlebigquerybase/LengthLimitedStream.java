package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

// wrapper for a stream that throws an IOException if the
// number of read bytes is not equal to the expected length
// (a length of -1 means unknown length)

public class LengthLimitedStream extends InputStream implements StateChecked {

    private static String footprint = "$Revision$"; //$NON-NLS-1$

    InputStream stream; // the stream being wrapped

    BaseExceptions exceptions;

    /**
     * Reads are synchronized on the connection when there is one, so stream access is serialized
     * with other work on that connection.
     */
    Object lock; // connection or this stream

    long totalLength; // total length of the stream (or as much as we know) 

    long position = 0; // position on the stream (bytes read)

    long markPosition; // position at the last mark

    public long limit = Long.MAX_VALUE; // no bytes are read beyond this position

    boolean checksEnabled = true; // checks on usability. Can be

    // turned off in low-level calls using disableChecks().

    boolean closed = false;

    BaseConnection connection;

    // buffer used if we buffer the entire stream
    com.ibm.fluidquery.googlebigqueryutil.BlockTempBuffer buffer;

    // parameter is expected length. -1 means unknown length, in which case
    // the number of bytes produced by the stream is not checked.
    public LengthLimitedStream(InputStream stream, long length, BaseConnection connection, BaseExceptions exceptions) {
        this.stream = stream;
        this.exceptions = exceptions;
        this.totalLength = length; // this may change if the length is unknown
        this.connection = connection;
        this.markPosition = 0; // this is not yet set
        if (connection != null) {
            this.lock = connection;
        } else {
            this.lock = this;
        }
    }

    // allow for performance optimizations when performing low level reads
    void disableChecks() {
        checksEnabled = false;
    }

    // common test for whether the stream can be used
    void checkUsable() throws IOException {
        // Reading fails with an IOException once the stream is closed, the connection is detached,
        // or the connection's isolation level is 1.
        if (closed) {
            throw new IOException(exceptions.createException(6009).getMessage());
        }

        if (connection != null) {
            if (connection.implConnection == null || connection.implConnection.isolationLevel == 1) {
                throw new IOException(exceptions.createException(6009).getMessage());
            }
        }
    }

    public int available() throws IOException {
        synchronized (lock) {
            if (checksEnabled) {
                checkUsable();
            }

            return stream.available();
        }
    }

    public void close() throws IOException {
        synchronized (lock) {
            if (!closed) {
                stream.close();
                closed = true;

                // Switching the temporary buffer to commit mode releases it. A conversion failure
                // here is ignored so that close() always completes.
                if (buffer != null) {
                    try {
                        buffer.setCommitMode(true);
                        buffer = null;
                    } catch (com.ibm.fluidquery.googlebigqueryutil.ConversionException ce) {
                        // ignored
                    }
                }
            }
        }
    }

    public void ensureOpen() throws SQLException {
    }

    public synchronized void mark(int readlimit) {
        synchronized (lock) {
            if (!closed) {
                stream.mark(readlimit);
                markPosition = position;
            }
        }
    }

    public boolean markSupported() {
        synchronized (lock) {
            if (!closed) {
                return stream.markSupported();
            } else {
                return false;
            }
        }
    }

    public int read() throws IOException {
        int ch;

        synchronized (lock) {
            if (checksEnabled) {
                checkUsable();
            }

            // check the length limit
            if (position == limit) {
                return -1;
            }

            ch = stream.read();

            // With a known length, a short stream or a long stream raises error 6031. For example,
            // totalLength 10 with EOF at position 9 fails.
            if (totalLength != -1) {
                boolean bad = false;

                if (ch != -1) {
                    position++;

                    if (position > totalLength) {
                        // too much data read (or length wrong)
                        bad = true;
                    }
                } else if (position != totalLength) {
                    // too little data read (or length wrong)
                    bad = true;
                }

                if (bad) {
                    throw new IOException(exceptions.messages.getGlobalMessages().getString(6031, null));
                }
            } else {
                if (ch > -1) {
                    ++position;
                }
            }

            return ch;
        }
    }

    public int read(byte[] data) throws IOException {
        synchronized (lock) {
            return read(data, 0, data.length);
        }
    }

    public int read(byte[] data, int offset, int length) throws IOException {
        int numberRead;

        synchronized (lock) {

            if (checksEnabled) {
                checkUsable();
            }

            // check the length limit
            if (position >= limit) {
                return -1;
            }

            // check the buffer length
            if ((data.length - offset) < length) {
                throw new IOException(exceptions.createException(6065).getMessage());
            }

            // check the limit before the read
            if ((position + length) > limit) {
                length = (int) (limit - position);
            }

            numberRead = stream.read(data, offset, length);

            if (totalLength != -1) {
                boolean bad = false;
                if (numberRead != -1) {
                    position += numberRead;
                    if (position > totalLength) {
                        // too much data read (or length wrong)
                        bad = true;
                    }
                } else if (position != totalLength) {
                    // too little data read (or length wrong)
                    bad = true;
                }

                if (bad) {
                    throw new IOException(exceptions.messages.getGlobalMessages().getString(6031, null));
                }
            } else {
                if (numberRead > -1) {
                    position += numberRead;
                }
            }

            return numberRead;
        }
    }

    public synchronized void reset() throws IOException {
        synchronized (lock) {
            if (checksEnabled) {
                checkUsable();
            }

            stream.reset();
            // Position returns to the last mark, or to 0 if mark was never called.
            position = markPosition;
        }
    }

    public long skip(long length) throws IOException {
        long skipped;
        synchronized (lock) {
            if (checksEnabled) {
                checkUsable();
            }
            // Position advances by the count actually skipped, which stays within the limit.
            if (length > limit - position) {
                length = limit - position;
            }
            skipped = stream.skip(length);
            position += skipped;
        }

        return skipped;
    }

    // return the length of the stream object or -1 if the stream length is
    // unknown
    public long length() {
        return totalLength;
    }

    /**
     * An unknown length (-1) forces the whole stream to be read into a buffer so it can be
     * counted.
     */
    public long getKnownLength() throws SQLException {
        if (totalLength == -1) {
            bufferStream();
        }

        return totalLength;
    }

    public long bufferStream() throws SQLException {
        try {
            buffer = new com.ibm.fluidquery.googlebigqueryutil.BlockTempBuffer(2048);
            totalLength = 0;
            int count = 0;
            byte[] buf = new byte[1024];
            while (count != -1) {
                count = stream.read(buf);
                if (count != -1) {
                    buffer.writeRangeAt(totalLength, buf, 0, count);
                    totalLength = totalLength + count;
                }
            }

            // The original stream has been fully read, so it is replaced with one over the
            // buffered copy. Reads after this point come from the buffer, and totalLength then
            // gives the exact length.
            stream.close(); //close the original stream
            stream = buffer.getInputStream(); //replace that stream with a stream from the buffer
        } catch (IOException ioe) {
            throw exceptions.mapException(ioe);
        } catch (com.ibm.fluidquery.googlebigqueryutil.ConversionException conv) {
            throw exceptions.mapException(conv);
        }

        return totalLength;
    }

}
