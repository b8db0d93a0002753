/*
 * A precision type that also reports a scale, and for DECIMAL and NUMERIC codes exposes decimal
 * settings built once in the constructor.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.sql.types;

import org.hsqldb.types.Types;

/**
 * A numeric type with precision and scale. DECIMAL and NUMERIC types carry decimal settings.
 */
public class ScaledSqlDataType extends PrecisionSqlDataType
{
    private final DecimalLimits limits;

    public ScaledSqlDataType(int typeCode, long precision, int scale, int userTypeId) {
        super(typeCode, precision, scale, userTypeId);
        // FLOAT, REAL and DOUBLE also arrive here from getDataType but get no settings, so for
        // them hasDecimalSettings is false and getDecimalSettings returns null.
        this.limits = (typeCode == Types.SQL_DECIMAL || typeCode == Types.SQL_NUMERIC)
                ? new DecimalLimits()
                : null;
    }

    @Override
    public boolean hasScale() {
        return true;
    }

    @Override
    public boolean hasDecimalSettings() {
        return limits != null;
    }

    @Override
    public DecimalLimits getDecimalSettings() {
        return limits;
    }
}
