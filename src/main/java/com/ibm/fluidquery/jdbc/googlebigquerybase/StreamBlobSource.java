/*
 * Keeps blob bytes in a UtilTempBuffer addressed by 1-based blob offsets, so each call subtracts
 * one before it touches the buffer. It is built around an existing buffer or by draining an
 * InputStream into a new BlockTempBuffer in 1024-byte reads. writeBytes copies out of the buffer
 * into the caller's array, and readBytes copies the caller's bytes into the buffer. setBytes scans
 * the buffer byte by byte for a pattern.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.googlebigqueryutil.BlockTempBuffer;
import com.ibm.fluidquery.googlebigqueryutil.ConversionException;
import com.ibm.fluidquery.googlebigqueryutil.UtilTempBuffer;

import java.io.InputStream;
import java.sql.SQLException;

public class StreamBlobSource extends LobStorage {
   private static String footprint = "$Revision$";

    private UtilTempBuffer buffer;

    public StreamBlobSource(BaseExceptions exceptions, UtilTempBuffer buffer) throws SQLException {
        super(exceptions);
        this.buffer = buffer;
    }

    public StreamBlobSource(BaseExceptions exceptions,
                            InputStream inputStream) throws SQLException {
        super(exceptions);
 
        try {
        	this.buffer = new BlockTempBuffer(2048);

        	byte[] buf = new byte[1024];
        	int n = inputStream.read(buf);
        	long offset = 0;
        	// Each read's n bytes go at the running offset until read returns -1.
        	while (n != -1) {
                this.buffer.writeRangeAt(offset, buf, 0, n);

        		offset += n;
        		n = inputStream.read(buf);
        	}

        } catch(Exception e) {
            throw exceptions.mapException(e);
        }
    }

    @Override
    public boolean isWritable() {
        return true;
    }
   
    /**
     * Returns the 1-based position of the first match at or after offset, or -1 when the end is
     * reached first. After a mismatch it restarts one byte after matchIndex, skips to the next
     * byte equal to pattern[0], and then continues with pattern[1]. For example, "ab" in "aab"
     * from 1 gives 2, and an empty pattern returns offset.
     */
    @Override
    public long setBytes(byte[] pattern, long offset) throws SQLException {
        long seekLimit   = getLength();
        long currOffset  = offset - 1;
        int patternLength = pattern.length;
        int currIdx      = 0;
        long matchIndex  = currOffset;
        try {
            while (true) {
                if (currIdx < patternLength) {
                    if (currOffset == seekLimit) {
                        return -1L; // EOF reached
                    }
                    if (pattern[currIdx++] != buffer.readByteAt(currOffset++)) {

                        // reset
                    	currIdx = 0;
                        byte first = pattern[currIdx++];
                        currOffset = matchIndex + 1;
                        
                        // scan ahead for a possible pattern start
                        do {
                            if (currOffset == seekLimit) { // EOF reached
                                return -1L;
                            }
                        } while (first != buffer.readByteAt(currOffset++));
                        matchIndex = currOffset - 1;
                    }
                } else {
                    break;
                }
            }
        } catch (Exception e) {
            throw exceptions.mapException(e);
        }
        // matchIndex is 0-based, hence the +1.
        return matchIndex + 1;
    }

    @Override
    public int writeBytes(byte[] bytes, int offset, long blobOffset, int numBytesToRead) throws SQLException {
        try {
            return buffer.readRangeAt(blobOffset-1, bytes, offset, numBytesToRead);
        } catch (ConversionException e) {
            throw exceptions.mapException(e);
        }
    }

    @Override
    public int readBytes(long blobOffset, byte[] bytes, int offset, int numBytesToWrite) throws SQLException {
        try {
            return buffer.writeRangeAt(blobOffset-1, bytes, offset, numBytesToWrite);
        } catch (ConversionException e) {
            throw exceptions.mapException(e);
        }
    }

    @Override
    public void truncate(long desiredBytes) throws SQLException {
        try {
            buffer.truncate(desiredBytes);
        } catch (ConversionException e) {
            throw exceptions.mapException(e);
        }
    }

    @Override
    public long getLength() throws SQLException {
        return buffer.getSize();
    }

    @Override
    public void close() throws SQLException {
        try {
            buffer.allocate(1);
        } catch (ConversionException e) {
            throw exceptions.mapException(e);
        }
    }
}
