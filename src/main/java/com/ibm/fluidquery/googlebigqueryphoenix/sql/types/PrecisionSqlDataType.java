package com.ibm.fluidquery.googlebigqueryphoenix.sql.types;

import org.hsqldb.types.Types;

/**
 * A numeric type with a precision: integral types of a given digit count and the approximate
 * types. DECIMAL and NUMERIC, which also carry a scale, are made as {@link ScaledSqlDataType}.
 */
public class PrecisionSqlDataType extends SqlDataType
{
    /**
     * Package-private: other code goes through create, which picks the subclass.
     */
    PrecisionSqlDataType(int typeCode, long precision, int scale, int userTypeId) {
        super(typeCode, precision, scale, userTypeId);
    }

    @Override
    public boolean hasPrecision() {
        return true;
    }

    public static PrecisionSqlDataType create(int typeCode, long precision, int scale, int userTypeId) {
        // DECIMAL and NUMERIC need the scale settings of the subclass; getDataType sends them
        // there directly, so this matters for direct callers.
        if (typeCode == Types.SQL_DECIMAL || typeCode == Types.SQL_NUMERIC) {
            return new ScaledSqlDataType(typeCode, precision, scale, userTypeId);
        }
        return new PrecisionSqlDataType(typeCode, precision, scale, userTypeId);
    }
}
