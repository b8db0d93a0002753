package com.ibm.fluidquery.redshiftutil;

/**
 * Interface UtilTempBuffer
 * provides a set of methods for temporary buffering
 * large chunks of data.
 */
public interface UtilTempBuffer {

    String footprint = "$Revision$";

    /**
     * write a single byte
     */
    public int writeByte (long pos, byte b) throws DataStreamException;
    /**
     * write a set of bytes
     */
    public int writeBytes(long pos, byte[]buff, int offset, int to)
        throws DataStreamException;

    /**
     * read a single byte
     */
     public byte readByte (long pos) throws DataStreamException;

    /**
     * read a set of bytes
     */
    public int readBytes(long pos, byte [] buff, int offset, int to)
        throws DataStreamException;

    /**
     * set buffer capacity
     */
    public void setCapacity (int capacity) throws DataStreamException;

    /**
     * reset record pointer
     */
    public void seek(long pos) throws DataStreamException;

    /**
     * Toggles whether the buffer accepts writes; implementations may throw DataStreamException on
     * failure.
     */
    public void setWritable (boolean canWrite) throws DataStreamException ;

    /**
     * Positions are long while setCapacity takes an int, so size may exceed any single capacity
     * setting.
     */
    public long size();
}
