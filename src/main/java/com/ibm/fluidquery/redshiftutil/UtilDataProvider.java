package com.ibm.fluidquery.redshiftutil;

/**
 * Interface UtilDataProvider
 * marker for objects that provide data streams
 *
 *
 */
public interface UtilDataProvider {

    /**
     * Implicitly public static final; implementing classes see it as their own footprint.
     */
    String footprint = "$Revision$";

}
