package com.ibm.fluidquery.googlebigqueryphoenix.api;

/**
 * The result of a statement run by a service session.
 */
public interface QueryResult {
}
