package com.ibm.fluidquery.googlebigqueryphoenix.api.io;

/**
 * A row whose column values are read by position.
 */
public interface ResultRow {

    /**
     * @return the value of the column at the zero-based ordinal
     */
    Object getValue(int ordinal);
}
