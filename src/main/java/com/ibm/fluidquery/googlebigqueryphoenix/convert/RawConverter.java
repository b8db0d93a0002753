/*
 * Passthrough converter whose single shared instance returns the column's stored object exactly as
 * it is held, with no type conversion, scaling or logging.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.convert;

import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.ValueColumn;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.DataValue;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata;

public class RawConverter extends BaseConverter<Object> {
    private static final RawConverter INSTANCE = new RawConverter();

    private RawConverter() {
    }

    public static RawConverter getInstance() {
        return INSTANCE;
    }

    @Override
    public Object convertValue(RequestContext ctx, ColumnMetadata meta, DataValue value, long length, int scale) {
        // value must be a ValueColumn; any other DataValue fails here with ClassCastException.
        return ((ValueColumn) value).getValue();
    }
}
