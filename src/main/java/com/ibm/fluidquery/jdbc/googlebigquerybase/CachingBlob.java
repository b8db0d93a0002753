/*
 * Keeps a 1-based copy of the delegate's bytes in one array that is one slot longer than the blob,
 * so a blob offset is also the array index. writeBytes first has fillCache pull any missing part
 * of the requested range from the delegate, then copies the bytes out of the array. readBytes
 * passes straight to the delegate and empties the cached range. The filled part is always one
 * contiguous inclusive range, cacheStart to cacheEnd, which only grows until it is emptied.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.googlebigqueryutil.AssertUtil;

import java.sql.SQLException;

public class CachingBlob extends ChainedBlob {
   private static String footprint = "$Revision$";

    /**
     * Inclusive bounds of the filled part of cacheBytes, as array indexes equal to 1-based blob
     * offsets; both are -1 when nothing is cached.
     */
    private int cacheStart  = -1;
    private int cacheEnd    = -1;

    /**
     * Allocated on the first fillCache and kept afterwards; emptying the cache resets only the
     * bounds, not the array.
     */
    private byte[] cacheBytes = null;

    public CachingBlob(LobStorage delegate, BaseExceptions exceptions) {
        super(delegate, exceptions);
    }

    @Override
    public int writeBytes(byte[] bytes, int offset, long blobOffset, int numBytesToRead) throws SQLException {
        fillCache(blobOffset, numBytesToRead);
        // The source index is the blob offset itself, because slot 0 of the array is left unused.
        System.arraycopy(cacheBytes, (int)blobOffset, bytes, offset, numBytesToRead);
        return numBytesToRead;
    }

    @Override
    public int readBytes(long blobOffset, byte[] bytes, int offset, int numBytesToWrite) throws SQLException {
        // Both bounds are set to -1, because fillCache expects them to be -1 together when the
        // cache is empty.
        cacheStart = -1; // a write invalidates the cache
        cacheEnd   = -1;
        return delegate.readBytes(blobOffset, bytes, offset, numBytesToWrite);
    }

  
    protected byte[] getCacheBytes() {
        return cacheBytes;
    }

    /**
     * Widens the cached range to cover blobOffset up to, but not including, blobOffset +
     * numBytesToRead, and asks the delegate only for bytes outside it. With [5,9] cached, a
     * request at 3 for 10 bytes fetches 3..4 and then 10..12, leaving [3,12]. A request at 20 for
     * 2 bytes fetches 10..21, so any gap is filled and the range stays contiguous.
     */
    protected void fillCache(long blobOffset, int numBytesToRead) throws SQLException {
        AssertUtil.check("blobOffset must be positive", blobOffset > 0);
        AssertUtil.check("numBytesToRead must be non-negative", numBytesToRead >= 0);

        ensureCacheAllocated();
        // Checked after allocation; the end offset has to fit in an int because it is cast and
        // used as an array index.
        if ((blobOffset + numBytesToRead) > Integer.MAX_VALUE) {
            throw exceptions.createException(6066); 
        }
        int cacheStartTarget = (int)blobOffset;
        int cacheEndTarget   = (int)(blobOffset + numBytesToRead);

        int delegateOffset, delegateLength;

        if ((cacheStart == -1) || (cacheEnd == -1)) {

            AssertUtil.check("Invalid Cache State", (cacheStart == -1) && (cacheEnd == -1));

            // fill the range requested
            
            delegateLength = cacheEndTarget - cacheStartTarget;
            // A zero-length request leaves the cache empty.
            if (delegateLength > 0) {
                delegate.writeBytes(cacheBytes, cacheStartTarget, cacheStartTarget, delegateLength);

                cacheStart = cacheStartTarget;              // cache is non-empty, adjust internal state
                cacheEnd   = cacheEndTarget-1;              // (inclusive)
            }
            return;
        }

        if (cacheStartTarget < cacheStart) {

            // fill in the low range
            
            delegateLength = cacheStart - cacheStartTarget;
            if (delegateLength > 0) {
                delegate.writeBytes(cacheBytes, cacheStartTarget, cacheStartTarget, delegateLength);
                cacheStart = cacheStartTarget;
            }
        }

        if (cacheEndTarget > cacheEnd) {

            // fill in the high range
            
            delegateOffset = cacheEnd + 1;
            delegateLength = cacheEndTarget - delegateOffset;

            if (delegateLength > 0) {
                delegate.writeBytes(cacheBytes, delegateOffset, delegateOffset, delegateLength);

                cacheEnd   = cacheEndTarget-1;  
            }
        }
    }
    


    private void ensureCacheAllocated() throws SQLException {
        if (cacheBytes == null) {  // if we need to allocate

            int blobLength;
            try {
                // The length is read only when the array is first allocated, so the array size is
                // fixed from then on.
                blobLength = (int)delegate.getLength();
            } catch (Exception e) {
                throw exceptions.createException(6066);
            }

            cacheBytes = new byte[blobLength + 1]; // offsets are 1-based and index the array directly
        }
    }
}
