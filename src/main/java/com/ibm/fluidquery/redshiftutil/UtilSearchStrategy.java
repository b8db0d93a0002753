package com.ibm.fluidquery.redshiftutil;

/**
 * Interface UtilSearchStrategy
 * provides a set of methods for searching a source for a given input
 * with search implemented by implementing class
 */
public interface UtilSearchStrategy {

    String footprint = "$Revision$";

    /**
     * Byte and char overloads let one strategy search either raw data or text, and both may throw
     * DataStreamException.
     */
    int search(byte[] op, byte[] input, int last)
        throws DataStreamException;
    int search(char[] op, char[] input, int last)
        throws DataStreamException;
}
