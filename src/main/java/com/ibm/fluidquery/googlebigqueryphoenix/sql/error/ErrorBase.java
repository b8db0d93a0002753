package com.ibm.fluidquery.googlebigqueryphoenix.sql.error;

/**
 * Root of the interfaces that hold the error codes of a layer of the engine (IoErrorCodes).
 */
public interface ErrorBase {
}
