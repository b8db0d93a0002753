package com.ibm.fluidquery.googlebigqueryutil;

/**
 * Shared constant values.
 */
public final class Constants {

    private static String footprint = "$Revision$";

    /** An empty byte array, shared instead of allocating a new one. */
    public static final byte[] EMPTY_BYTES = new byte[0];

    /** The payload used when none is given: empty. */
    public static final byte[] DEFAULT_BYTES = EMPTY_BYTES;

    /**
     * Private, so only the static constants are used.
     */
    private Constants() {
    }
}
