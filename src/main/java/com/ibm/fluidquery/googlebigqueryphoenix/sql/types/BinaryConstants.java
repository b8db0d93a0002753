package com.ibm.fluidquery.googlebigqueryphoenix.sql.types;

/**
 * The one-byte binary forms of the boolean values.
 */
public final class BinaryConstants
{
    /**
     * The arrays are made here and kept uncopied, so these shared values must never be changed.
     */
    public static final BinaryData TRUE_VALUE = new BinaryData(new byte[] {1}, false);
    public static final BinaryData FALSE_VALUE = new BinaryData(new byte[] {0}, false);

    private BinaryConstants() {
    }
}
