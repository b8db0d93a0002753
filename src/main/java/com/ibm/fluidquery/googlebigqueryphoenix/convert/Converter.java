package com.ibm.fluidquery.googlebigqueryphoenix.convert;

import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.DataValue;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata;

/**
 * Converts a retrieved value to the result type T. Implementations are shared singletons.
 */
public interface Converter<T> {

    /**
     * Converts an input data value to the requested result type.
     *
     * @param ctx session context
     * @param fromColumn column specification that this value was retrieved from,
     *  or null if this value does not have a specific column source
     * @param value the value that needs to be
     *  converted to the requested result type
     * @param maxLength max length to be converted
     * @param options conversion options
     * @return the converted value
     */
    T convertValue(RequestContext ctx, ColumnMetadata fromColumn, DataValue value, long maxLength, int options);

}
