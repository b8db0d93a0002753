package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.googlebigqueryutil.AssertUtil;

import java.sql.SQLException;

/** Storage Engine interface for Lobs
 */
public abstract class LobStorage {
    /**
     * Base storage for Lobs: read-only by default, with no memory limit reported and no lock.
     */
    private static String footprint = "$Revision$";

    protected BaseExceptions exceptions;
    
    public LobStorage(BaseExceptions s) {
        // Fails right away without an exception generator, since the default setBytes depends on
        // it.
        AssertUtil.assertTrue("Must supply an exception generator", (s != null)); 
        exceptions = s;
    }

    /**
     * Lobs backed by this type of storage are writable if true
     */
    public boolean isWritable() {
        return false;
    }

    /**
     * This is only supported on a writable Lob.
     *
     * @param bytes
     * @param offset
     * @exception SQLException
     */
    public long setBytes(byte[] bytes, long offset) throws SQLException {
        // Read-only storage rejects writes with error 6003; writable subclasses override this.
        throw exceptions.createException(6003);
    }

    /**
     * Indicates how much memory could be used by this object. 
     */
    public long getMaxLength() {
        return 0;
    }
    
    /**
     * Write bytes to this Lob.
     */
    public abstract int writeBytes(byte[] buffer, int offset, long position, int length) throws SQLException;

    /**
     * Read bytes from this Lob.
     *
     * @param position
     * @param buffer
     * @param offset
     * @param length
     * @return
     *    Number of bytes read    
     */
    public abstract int readBytes(long position, byte[] buffer, int offset, int length) throws SQLException;

    /**
     * Get the length
     */
    public abstract long getLength() throws SQLException;

    /**
     * Truncate this object to the desired size.
     */
    public abstract void truncate(long length) throws SQLException;

    /**
     * This Lob cannot be modified if it is locked.
     */
    public boolean isLocked(){ 
        return false; 
    }

    /**
     * Close this Lob and cleanup any allocated temporary space.
     */
    public abstract void close() throws SQLException;
}
