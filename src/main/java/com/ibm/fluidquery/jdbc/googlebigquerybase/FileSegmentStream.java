package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.sql.SQLException;

/**
 * an InputStream class that reads from a defined portion of a RandomAccessFile
 */
class FileSegmentStream extends InputStream implements StateChecked {

    private static String footprint = "$Revision$"; //$NON-NLS-1$

    RandomAccessFile file;

    long length;

    long bytesRead;

    long offset;

    protected FileSegmentStream(RandomAccessFile data, long offset, long length) {
        file = data;
        this.offset = offset;
        this.length = length;
        bytesRead = 0;
    }

    /**
     * The cast truncates when more than Integer.MAX_VALUE bytes remain.
     */
    public int available() throws IOException {
        return (int) (length - bytesRead);
    }

    /**
     * The file belongs to the caller, so closing this stream leaves it open.
     */
    public void close() throws IOException {
        // don't do anything since this stream does not own the RandomAccessFile
    }

    public void ensureOpen() throws SQLException {
    }

    public synchronized void mark(int readlimit) {
    }

    public boolean markSupported() {
        return false;
    }

    public int read() throws IOException {
        int val;

        // The seek happens only before the first byte, so other users of the shared file must not
        // move its pointer between reads.
        if (bytesRead == 0) {
            file.seek(offset);
        }

        if (bytesRead == length) {
            val = -1;
        } else {
            val = file.readByte() & 0xFF;
            bytesRead++;
        }

        return val;
    }

    public int read(byte[] ba) throws IOException {
        int idx;
        int ch;
        int count;

        idx = 0;
        ch = 0;
        count = 0;

        // Once read() returns -1 the loop stops. Bytes read are stored in order from index 0.
        while (idx < ba.length && ch > -1) {
            ch = read();

            if (ch != -1) {
                ba[idx] = (byte) ch;
                count++;
            }

            idx++;
        }

        // A zero-length array also returns -1 here, not 0.
        if (count == 0) {
            return -1; // if nothing was read then return EOF
        } else {
            return count;
        }
    }

    public int read(byte[] ba, int offset, int length) throws IOException {
        int idx;
        int ch;
        int count;

        idx = 0;
        ch = 0;
        count = 0;

        while (idx < length && ch > -1) {
            ch = read();

            if (ch != -1) {
                ba[offset + idx] = (byte) ch;
                count++;
            }

            idx++;
        }

        if (count == 0) {
            return -1; // if nothing was read then return EOF
        } else {
            return count;
        }
    }

    public synchronized void reset() throws IOException {
    }

    /**
     * Advances the file pointer and bytesRead, so a later read() stops at the segment end.
     * If the skip comes before any read, the file is first positioned at the segment offset.
     */
    public long skip(long l) throws IOException {
        long remaining;

        remaining = length - bytesRead;

        if (l > remaining) {
            l = remaining;
        }

        if (bytesRead == 0) {
            file.seek(offset);
        }

        // consume the skip-length
        l = file.skipBytes((int) l);
        bytesRead += l;

        return l;
    }

}
