package com.ibm.fluidquery.redshiftutil;

/**
 * Interface UtilCipher
 * marker for cipher objects
 *
 */
public interface UtilCipher {

    /**
     * Interface constants are implicitly public static final, so every implementing class inherits
     * this footprint field.
     */
    String footprint = "$Revision$";

}
