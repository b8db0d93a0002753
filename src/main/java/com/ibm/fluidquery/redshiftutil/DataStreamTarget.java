package com.ibm.fluidquery.redshiftutil;

/**
 * Where a UtilStringStream writes its text.
 */
public interface DataStreamTarget {
}
