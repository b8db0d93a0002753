/*
 * Holds a clob in a UtilTempBuffer as two bytes per char, high byte first, so the 1-based char
 * position p starts at byte offset (p - 1) * 2. It is built either around an existing buffer or by
 * draining a Reader into a new BlockTempBuffer. readChars, writeChars, truncate and getLength
 * convert between char and byte units by that factor of two. searchString scans the buffer char by
 * char, and close switches the buffer to commit mode.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.googlebigqueryutil.BlockTempBuffer;
import com.ibm.fluidquery.googlebigqueryutil.ByteArrays;
import com.ibm.fluidquery.googlebigqueryutil.ConversionException;
import com.ibm.fluidquery.googlebigqueryutil.UtilTempBuffer;

import java.io.Reader;
import java.sql.SQLException;

public class ReaderClobSource extends ClobBase {
	   private static String footprint = "$Revision$";
	
	private UtilTempBuffer buffer;

    public ReaderClobSource(BaseExceptions exceptions, UtilTempBuffer buffer) throws SQLException {
        super(exceptions);
        this.buffer = buffer;
    }

    public ReaderClobSource(BaseExceptions exceptions,
                            Reader reader) throws SQLException {
        super(exceptions);
        
        try {
            buffer = new BlockTempBuffer(2, 16);
        
            int numChars = 1024;
            char[] bufChars = new char[numChars];
            byte[] bufBytes = new byte[numChars*2];

            // Reads blocks of up to 1024 chars; each block becomes n * 2 bytes, written at the
            // running byte offset until read returns -1.
            int n = reader.read(bufChars);
            long offset = 0;

            while (n != -1) {
            	int j = 0, i = 0;
            	while (i < n) {
                    // High byte first, then low byte; readCharAt and readChars decode in the same
                    // order.
                    bufBytes[j++] = (byte)((bufChars[i] >>> 8) & 0xFF);
                    bufBytes[j++] = (byte)((bufChars[i++] >>> 0) & 0xFF);
            	}
                buffer.writeRangeAt(offset, bufBytes, 0, j);

                offset += j;
            	n = reader.read(bufChars);
            }

        } catch (Exception e) {
            throw exceptions.mapException(e);
        }
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    /**
     * Naive scan from offset for s, returning the 1-based char position of the first match or -1.
     * On a mismatch it restarts one char after the current anchor and skips ahead to the next char
     * equal to the first char of s. For example, s = "ab" in "aab" from 1: 'a' matches, 'a' !=
     * 'b', and the rescan from byte 2 finds 'a' as the new anchor. Then 'b' matches, giving 2/2 +
     * 1 = 2. An empty s returns offset.
     */
    @Override
    public long searchString(String s, long offset) throws SQLException {
        // Both limits are in bytes, while offset is a 1-based char position.
        long seekLimit        = getLength()*2;  // get length in bytes
        long currOffset       = (offset - 1)*2; // offset to bytes
        long patternLength    = (long)s.length();
        long currIdx          = 0;
        byte[] tmp            = new byte[2];  // byte buffer for reading from buffer
        long matchAnchorIndex = currOffset;

        try {
            while (true) {
                if (currIdx < patternLength) {
                    if (currOffset == seekLimit) {
                        return -1L; // EOF reached
                    }
                    char expected = s.charAt((int)currIdx++);
                    char actual = readCharAt(currOffset, tmp);
                    currOffset += 2;
                    if (expected != actual) {

                        // reset
                        currIdx = 0;
                        char first = s.charAt((int)currIdx++);
                        currOffset = matchAnchorIndex + 2;

                        // scan ahead for a possible pattern start
                        char found;
                        do {
                            if (currOffset >= seekLimit) { // EOF reached
                                return -1L;
                            }
                            found = readCharAt(currOffset, tmp);
                            currOffset += 2;
                        } while (first != found);
                        matchAnchorIndex = currOffset - 2;
                    }
                } else {
                    break;
                }
            }
        } catch (Exception e) {
            throw exceptions.mapException(e);
        }
        return matchAnchorIndex/2 + 1;
    }

    /**
     * Decodes one char from the two bytes at offsetInBytes, using buf as scratch space.
     */
    private char readCharAt(long offsetInBytes, byte[] buf) throws ConversionException {
    	buffer.readRangeAt(offsetInBytes, buf, 0,  2);
        return (char) (((buf[0] & 0xFF) << 8) + ((buf[1] & 0xFF) << 0));
    }
    
    @Override
    public int readChars(char[] cbuf, int off, long clobOffset, int numCharsToRead) throws SQLException {
        try {
            byte[] tmpBuf = new byte[2*(numCharsToRead)];
            // For example, clobOffset 3 with 4 chars reads 8 bytes from byte offset 4. The return
            // is the byte count halved, so a short read gives fewer chars.
            int bytesRead = buffer.readRangeAt((clobOffset-1)*2, tmpBuf, 0, 2*numCharsToRead);
            for (int i = 0; i < bytesRead; i += 2) {
              cbuf[off++] = (char)(((tmpBuf[i] & 0xFF) << 8) | (tmpBuf[i + 1] & 0xFF));
            }
            return bytesRead / 2; 
        } catch (Exception e) {
            throw exceptions.mapException(e);
        }

    }

    @Override
    public int writeChars(long clobOffset, char[] cbuf, int off, int numCharsToWrite) throws SQLException {
        try {
            byte[] bytes = ByteArrays.toBytes(cbuf, off, numCharsToWrite);
            // The byte offset comes from the 1-based char offset, and the buffer's byte count is
            // halved back to chars.
            return buffer.writeRangeAt((clobOffset-1)*2, bytes, 0, bytes.length)/2;
        } catch (ConversionException e) {
            throw exceptions.mapException(e);
        }
    }

    @Override
    public void truncate(long desiredChars) throws SQLException {
        try {
            // Truncation and getLength both work in the buffer's bytes, at two per char.
            buffer.truncate(desiredChars*2);
        } catch (ConversionException e) {
            throw exceptions.mapException(e);
        }
    }

    @Override
    public long getLength() throws SQLException {
        return buffer.getSize()/2;
    }

    @Override
    public void close() throws SQLException {
          try {
              buffer.setCommitMode(true);
          } catch (ConversionException e) {
              throw exceptions.mapException(e);
          }
    }
}
