package com.ibm.fluidquery.googlebigqueryphoenix.api.data;

/**
 * A source of data associated with a request context.
 */
public interface DataSource {

    String getName();

    /**
     * Called when the context replaces this source with another one.
     */
    void reset();
}
