/*
 * Describes a column's position, name, type and kind, links it to a field reference and a nested
 * table type, and reads its value from a DataValue within a request context.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.data;

import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.SqlType;

public interface Column {
    int getPosition();

    String getName();

    boolean isPositional();

    boolean isVarChar();

    boolean isBinary();

    FieldRef getFieldRef();

    Object readValue(RequestContext requestContext, DataValue dataValue);

    SqlType getType();

    TableType getNestedType();
}
