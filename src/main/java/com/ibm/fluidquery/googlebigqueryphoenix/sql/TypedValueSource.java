package com.ibm.fluidquery.googlebigqueryphoenix.sql;

import com.ibm.fluidquery.googlebigqueryphoenix.api.query.ValueSource;

/**
 * A source of a value that already has an engine data type, so that a query converts it only
 * when the type it needs is another.
 */
public interface TypedValueSource extends ValueSource
{
}
