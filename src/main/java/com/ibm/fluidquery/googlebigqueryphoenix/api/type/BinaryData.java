package com.ibm.fluidquery.googlebigqueryphoenix.api.type;

/**
 * Binary value that can carry a null flag and a byte length that may differ from the array length.
 */
public interface BinaryData {
    /** Returns the array content. */
    byte[] getBytes();

    /** Returns true if the underlying data is null. */
    boolean isNull();

    /** Returns the length in bytes. */
    long getLength();

    /** Returns true for a bit value, whose first byte alone tells 0 or 1. */
    default boolean isSingleBit() {
        return false;
    }
}
