/*
 * Applies the blob caching scheme to characters: a char array one longer than the clob, indexed by
 * 1-based clob offset, holds one contiguous inclusive range from cacheStart to cacheEnd. readChars
 * fills any missing part of the request from wrapped and then copies from the array. writeChars
 * empties the range and forwards to wrapped. The array is sized from this object's own getLength
 * on the first fill.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.googlebigqueryutil.AssertUtil;

import java.sql.SQLException;

public class CachingClob extends ChainedClob {
   private static String footprint = "$Revision$";

    /**
     * Inclusive array indexes of the cached chars; -1 in both means empty, and fillCache asserts
     * that they are never -1 singly.
     */
    private int cacheStart  = -1;
    private int cacheEnd    = -1;

    private char[] cacheChars = null;

    public CachingClob(ClobBase clob, BaseExceptions exceptions) {
        super(clob, exceptions);
    }

    @Override
    public int readChars(char[] cbuf, int off, long clobOffset, int numCharsToRead) throws SQLException {
        fillCache(clobOffset, numCharsToRead);
        // The array index equals the clob offset, since slot 0 is left unused.
        System.arraycopy(cacheChars, (int)clobOffset, cbuf, off, numCharsToRead);

        return numCharsToRead;
    }

    @Override
    public int writeChars(long clobOffset, char[] cbuf, int off, int numCharsToWrite) throws SQLException {
        cacheStart = -1; // a write invalidates the cache
        cacheEnd   = -1;
        return wrapped.writeChars(clobOffset, cbuf, off, numCharsToWrite);
    }

 
    protected char[] getCacheChars() {
        return cacheChars;
    }

    /**
     * Reads from wrapped only the parts of [clobOffset, clobOffset + numCharsToRead) not already
     * held, first below cacheStart and then above cacheEnd. For example, with [10,19] cached,
     * offset 8 for 15 chars fetches 8..9 and 20..22, giving [8,22].
     */
    protected void fillCache(long clobOffset, int numCharsToRead) throws SQLException {
        AssertUtil.check("clobOffset must be positive", clobOffset > 0);
        AssertUtil.check("numCharsToRead must be non-negative", numCharsToRead >= 0);

        ensureCacheAllocated();
        // The limit here is half of Integer.MAX_VALUE, lower than the one used for blobs.
        if ((clobOffset + numCharsToRead) > Integer.MAX_VALUE/2) {
            throw exceptions.createException(6066); 
        }
        int tmp             = (int)clobOffset;
        int cacheStartTarget = tmp;
        int cacheEndTarget   = tmp + numCharsToRead;

        int delegateOffset, delegateLength;

        if ((cacheStart == -1) || (cacheEnd == -1)) {

            AssertUtil.check("Invalid Cache State", (cacheStart == -1) && (cacheEnd == -1));

            // fill the range requested
            
            delegateLength = cacheEndTarget - cacheStartTarget;
            if (delegateLength > 0) {
                wrapped.readChars(cacheChars, cacheStartTarget, cacheStartTarget, delegateLength);

                cacheStart = cacheStartTarget;              // cache is non-empty, adjust internal state
                cacheEnd   = cacheEndTarget-1;              // (inclusive)
            }
            return;
        }

        if (cacheStartTarget < cacheStart) {

            // fill in the low range
            
            delegateLength = cacheStart - cacheStartTarget;
            if (delegateLength > 0) {
                wrapped.readChars(cacheChars, cacheStartTarget, cacheStartTarget, delegateLength);
                cacheStart = cacheStartTarget;
            }
        }

        if (cacheEndTarget > cacheEnd) {

            // fill in the high range
            
            delegateOffset = cacheEnd + 1;
            delegateLength = cacheEndTarget - delegateOffset;

            if (delegateLength > 0) {
                wrapped.readChars(cacheChars, delegateOffset, delegateOffset, delegateLength);

                cacheEnd   = cacheEndTarget-1;  
            }
        }

    }
    
    private void ensureCacheAllocated() throws SQLException {
        if (cacheChars == null) {  // if we need to allocate

            int clobLength;
            try {
                // getLength is called on this object rather than on wrapped directly.
                clobLength = (int)getLength();
            } catch (Exception e) {
                throw exceptions.createException(6066);
            }

            cacheChars = new char[clobLength + 1]; // offsets are 1-based and index the array directly
        }
    }
}
