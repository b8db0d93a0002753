package com.ibm.fluidquery.googlebigqueryutil;

/**
 * Makes new instances for a Pool.
 */
public interface Factory<T> {

    /**
     * Called each time the pool needs another instance.
     */
    T create(PoolContext context);
}
