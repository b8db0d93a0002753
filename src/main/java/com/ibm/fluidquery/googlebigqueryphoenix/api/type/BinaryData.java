package com.ibm.fluidquery.googlebigqueryphoenix.api.type;

public interface BinaryData {
    /** Returns the array content. */
    byte[] getBytes();

    /** Returns true if the underlying data is null. */
    boolean isNull();

    /** Returns the length in bytes. */
    long getLength();
}
