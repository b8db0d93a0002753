/*
 * Splits each transfer into delegate calls of at most chunkSize bytes, advancing the array and
 * blob offsets by the count each call reports. getMaxLength is fixed at 0 here rather than
 * forwarded.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.sql.SQLException;

public class ChunkedBlob extends ChainedBlob {
	private static String footprint = "$Revision$";

    private int chunkSize;

    public ChunkedBlob(int chunkSize, LobStorage delegate, BaseExceptions exceptions) {
        super(delegate, exceptions);
        this.chunkSize = chunkSize;
    }

    @Override
    public long getMaxLength() {
        return 0;
    }

    /**
     * With chunkSize 100 and 250 bytes requested, the delegate sees 100, 100 and 50. If the second
     * call returns 0, the result is 100. A failure on the very first call returns the delegate's
     * own value.
     */
    @Override
    public int writeBytes(byte[] bytes, int offset, long blobOffset, int numBytesToRead) throws SQLException {
        int total = numBytesToRead;
        // Advancing by the count that was actually returned lets a short transfer be continued. A
        // return of 0 or less ends the loop.
        while (numBytesToRead > 0) {
            int n = chunkSize;
            if (numBytesToRead < chunkSize) {
                n = numBytesToRead;
            }
            int bytesRead = delegate.writeBytes(bytes, offset, blobOffset, n);
            if (bytesRead <= 0) {
                if (numBytesToRead == total) {
                    return bytesRead;
                }
                break;
            }

            numBytesToRead -= bytesRead;
            offset += bytesRead;
            blobOffset += bytesRead;
        }
        return total - numBytesToRead;
    }

    /**
     * Returns the requested count rather than a sum of the delegate's returns.
     */
    @Override
    public int readBytes(long blobOffset, byte[] bytes, int offset, int numBytesToWrite) throws SQLException {
        int total = numBytesToWrite;
        while (numBytesToWrite > 0) {
            int n = chunkSize;
            if (numBytesToWrite < chunkSize) {
                n = numBytesToWrite;
            }
            int bytesWritten = delegate.readBytes(blobOffset, bytes, offset, n);

            numBytesToWrite -= bytesWritten;
            offset += bytesWritten;
            blobOffset += bytesWritten;
        }
        return total;
    }
}
