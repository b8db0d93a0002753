package com.ibm.fluidquery.googlebigqueryphoenix.api.io;

/**
 * The result of loading objects from the adapted data source.
 */
public interface ResultHandle {
}
