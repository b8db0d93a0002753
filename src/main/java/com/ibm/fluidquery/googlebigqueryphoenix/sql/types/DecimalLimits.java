package com.ibm.fluidquery.googlebigqueryphoenix.sql.types;

import java.math.BigDecimal;

/**
 * Limits of exact numeric values: the bounds of the integral types as decimals, and the decimal
 * settings of DECIMAL and NUMERIC types.
 */
public final class DecimalLimits
{
    /**
     * The bounds as BigDecimal, so a decimal value can be compared with compareTo before it is
     * narrowed to int or long.
     */
    public static final BigDecimal INTEGER_MAX = BigDecimal.valueOf(Integer.MAX_VALUE);
    public static final BigDecimal INTEGER_MIN = BigDecimal.valueOf(Integer.MIN_VALUE);
    public static final BigDecimal LONG_MAX = BigDecimal.valueOf(Long.MAX_VALUE);
    public static final BigDecimal LONG_MIN = BigDecimal.valueOf(Long.MIN_VALUE);

    /**
     * Package-private: ScaledSqlDataType makes one for each DECIMAL or NUMERIC type.
     */
    DecimalLimits() {
    }

    /** DECIMAL and NUMERIC values are exact decimals. */
    public boolean isEnabled() {
        return true;
    }
}
