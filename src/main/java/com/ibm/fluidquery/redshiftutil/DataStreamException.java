package com.ibm.fluidquery.redshiftutil;

/**
 * A failure of the data stream utilities (search strategies, temporary buffers).
 */
public class DataStreamException extends Exception {

    /**
     * Checked, so callers must catch or declare it.
     */
    public DataStreamException(String message) {
        super(message);
    }
}
