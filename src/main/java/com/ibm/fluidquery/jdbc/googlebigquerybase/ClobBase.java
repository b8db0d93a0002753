/*
 * Abstract character LOB that leaves the core read, write, truncate, length and close operations
 * to subclasses. It supplies defaults: default support on, not local, searchString failing with
 * exception 6003, and base offset 0.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.googlebigqueryutil.AssertUtil;

import java.sql.SQLException;

public abstract class ClobBase {
  private static String footprint = "$Revision$";

    protected BaseExceptions exceptions;

    public ClobBase(BaseExceptions exceptions) {
        // Subclasses report errors through exceptions, so a null generator is rejected here.
        AssertUtil.check("Must supply an exception generator", exceptions != null);
        this.exceptions = exceptions;
    }

    public boolean isDefaultSupported() {
        return true;
    }


    public abstract int readChars(char[]charArray, int offset, long clobOffset, int numCharsToRead) throws SQLException;
    public abstract int writeChars(long clobOffset, char[]charArray, int offset, int numCharsToWrite) throws SQLException;
    public abstract void truncate(long desiredChars) throws SQLException;
    public abstract long getLength() throws SQLException;
    public abstract void close() throws SQLException;

    // Overridable operations
    
    public boolean isLocal() {
        return false;
    }

    public long searchString(String s, long offset) throws SQLException {
        throw exceptions.createException(6003);
    }

    public long getBaseOffset() {
        return 0;
    }
}
