package com.ibm.fluidquery.redshiftutil;

/**
 * Interface UtilDataConsumer
 * marker for objects that consume data
 */
public interface UtilDataConsumer {
    /**
     * Implicitly public static final, so implementing classes inherit this constant.
     */
    String footprint = "$Revision$";

}
