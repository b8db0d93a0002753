/*
 * Adds a byte-pattern search to the caching blob. setBytes fills the cache from offset to the end
 * of the blob, then runs a search strategy over the cache array, whose indexes are blob offsets.
 * Boyer-Moore is the default, and a one-byte pattern uses brute force instead.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.googlebigqueryutil.BoyerMooreSearch;
import com.ibm.fluidquery.googlebigqueryutil.BruteForceSearch;
import com.ibm.fluidquery.googlebigqueryutil.ConversionException;
import com.ibm.fluidquery.googlebigqueryutil.UtilSearchStrategy;

import java.sql.SQLException;

public class SearchingBlob extends CachingBlob {
	private static String footprint = "$Revision$";

	private UtilSearchStrategy searchStrategy = new BoyerMooreSearch();

    public SearchingBlob(LobStorage delegate, BaseExceptions exceptions) {
        super(delegate, exceptions);
    }

    @Override
    public long setBytes(byte[] pattern, long offset) throws SQLException {
        UtilSearchStrategy strategy = searchStrategy;

        if (pattern.length == 1) {
            strategy = new BruteForceSearch();
        }

        if (offset > Integer.MAX_VALUE) {
            throw exceptions.createException(6068);
        }
        // Byte count from offset to the last byte: with length 100 and offset 91 this is 10,
        // covering offsets 91 to 100.
        fillCache(offset, (int)(getLength() - (offset - 1)));

        try {
            // offset serves directly as the start index because slot 0 of the cache is unused.
            return strategy.indexOfBytes(getCacheBytes(), pattern, (int)offset);
        } catch (ConversionException e) {
            throw exceptions.mapException(e);
        }
    }

    @Override
    public boolean isWritable() {
        return true;
    }
}
