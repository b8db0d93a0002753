/*
 * Wraps one constant and its engine type as a typed value source for an adapter: readValue
 * converts the constant to a requested type using the session parameters, while the row and column
 * reads return it unconverted.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.sql;

import com.ibm.fluidquery.googlebigqueryphoenix.api.io.BaseAdapter;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.DataType;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.SqlDataType;

/**
 * A constant of an engine data type in a query, such as a key value a lookup compares with.
 */
public class SqlValue implements TypedValueSource
{
    private final Object value;
    private final SqlDataType type;

    public SqlValue(Object value, SqlDataType type) {
        this.value = value;
        this.type = type;
    }

    @Override
    public Object readValue(BaseAdapter reader, DataType dataType) {
        // A null value or a null target type returns the value as stored; otherwise the stored
        // type converts it, so the target must be an SqlDataType or the cast fails.
        return value == null || dataType == null ? value
                : type.convertValue(reader.getSessionParams(), value, (SqlDataType) dataType);
    }

    @Override
    public Object readRowValue(BaseAdapter reader) {
        return value;
    }

    @Override
    public DataType getType() {
        // The cast means the stored SqlDataType must also be a DataType.
        return (DataType) type;
    }

    @Override
    public Object[] readRowValues(BaseAdapter reader, DataType dataType) {
        // A one-element array holding the constant converted as readValue converts it.
        return new Object[] {readValue(reader, dataType)};
    }

    @Override
    public Object[] readColumns(BaseAdapter reader) {
        return new Object[] {value};
    }

    @Override
    public boolean isNullable(int columnIndex) {
        // A column is nullable exactly when the constant is null, whatever index is given.
        return value == null;
    }
}
