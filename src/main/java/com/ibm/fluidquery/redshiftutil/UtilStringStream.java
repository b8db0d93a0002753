package com.ibm.fluidquery.redshiftutil;

/**
 * Interface UtilStringStream
 * provides a sequence of chars or strings.
 */
public interface UtilStringStream {
    String footprint = "$Revision$";
    /**
     * pass the string on to the given target.
     */
    public void write(String in, DataStreamTarget target) throws Exception;
}
