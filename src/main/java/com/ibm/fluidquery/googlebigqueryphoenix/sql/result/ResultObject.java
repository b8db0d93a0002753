package com.ibm.fluidquery.googlebigqueryphoenix.sql.result;

/**
 * Root of the objects a result holds as column values (TypedResult).
 */
public interface ResultObject {
}
