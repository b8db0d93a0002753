/*
 * Makes the BOOLEAN engine type, which answers true to isBoolean.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.sql.types;

import org.hsqldb.types.Types;

/**
 * The BOOLEAN type.
 */
public class BooleanSqlDataType extends SqlDataType
{
    public BooleanSqlDataType(int userTypeId) {
        // Precision 0 makes the base class take the HSQLDB boolean type's own precision.
        super(Types.SQL_BOOLEAN, 0, 0, userTypeId);
    }

    @Override
    public boolean isBoolean() {
        return true;
    }
}
