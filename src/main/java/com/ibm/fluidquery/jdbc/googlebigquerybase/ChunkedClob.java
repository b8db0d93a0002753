/*
 * Character counterpart of chunked blob access: reads and writes to the wrapped clob go out in
 * pieces of at most chunkSize chars, and the array and clob offsets move on by each call's
 * reported count. getBaseOffset returns 0.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.sql.SQLException;

public class ChunkedClob extends ChainedClob {
	   private static String footprint = "$Revision$";
	
	   private int chunkSize;

    public ChunkedClob(int chunkSize, ClobBase clob, BaseExceptions exceptions) {
        super(clob, exceptions);
        this.chunkSize = chunkSize;
    }


    /**
     * A failed first call returns the wrapped value unchanged; a later failure returns the chars
     * read so far. For example, with chunkSize 64 and 150 chars requested, a third call returning
     * 0 gives 128.
     */
    @Override
    public int readChars(char[] cbuf, int off, long clobOffset, int numCharsToRead) throws SQLException {
        int total = numCharsToRead;
        while (numCharsToRead > 0) {
            int n = chunkSize;
            if (numCharsToRead < chunkSize) {
                n = numCharsToRead;
            }
            // Advancing by the count actually read lets short reads be continued. A return of 0
            // or less ends the loop.
            int actNumCharsRead = wrapped.readChars(cbuf, off, clobOffset, n);
            if (actNumCharsRead <= 0) {
                if (numCharsToRead == total) {
                    return actNumCharsRead;
                }
                break;
            }

            numCharsToRead -= actNumCharsRead;
            off += actNumCharsRead;
            clobOffset += actNumCharsRead;
        }
        return total - numCharsToRead;
    }

    @Override
    public int writeChars(long clobOffset, char[] cbuf, int off, int numCharsToWrite) throws SQLException {
        int total = numCharsToWrite;
        // Set once before the loop and lowered only when the remainder drops below chunkSize.
        int n = chunkSize;
        while (numCharsToWrite > 0) {
            if (numCharsToWrite < chunkSize) {
                n = numCharsToWrite;
            }

            int actNumCharsWritten = wrapped.writeChars(clobOffset, cbuf, off, n);
            numCharsToWrite -= actNumCharsWritten;
            off += actNumCharsWritten;
            clobOffset += actNumCharsWritten;
        }
        // The requested count is returned, not a sum of the wrapped returns.
        return total;
    }

    @Override
    public long getBaseOffset() {
        return 0;
    }
}
