package com.ibm.fluidquery.googlebigqueryutil;

/**
 * The pool or cache that makes, holds or drops an item; handed to Factory.create and to the
 * Cacheable callbacks.
 */
public interface PoolContext {
}
