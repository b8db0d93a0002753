package com.ibm.fluidquery.googlebigqueryphoenix.sql;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.map.SqlValueMapper;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.SqlDataType;

/**
 * Makes the bindings that turn the values an adapter reads into the engine's values of a
 * result's columns.
 */
public final class BindingFactory
{
    private BindingFactory() {
    }

    /** How the columns of a table bind: their values as read, or converted to their types. */
    public enum Mode
    {
        RAW,
        CONVERTED
    }

    /**
     * @param column the column of the result
     * @param convert true to convert values to the column's type, false to take them as read
     */
    public static Binding create(ColumnInfo column, boolean convert) {
        // Without convert the type is null, so bind only maps the value to its engine form.
        return new Binding(convert ? column.getSqlType() : null);
    }

    /** Turns a value read into the engine's value of a column. */
    public static final class Binding
    {
        private final SqlDataType type;

        Binding(SqlDataType type) {
            this.type = type;
        }

        public Object bind(Object value) {
            Object v = SqlValueMapper.toEngine(value);
            // A null value skips conversion and stays null whatever the column type.
            return type == null || v == null ? v : type.convertValue(null, v, type);
        }
    }
}
