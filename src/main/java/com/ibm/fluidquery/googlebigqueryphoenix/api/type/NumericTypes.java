package com.ibm.fluidquery.googlebigqueryphoenix.api.type;

import java.sql.Types;

/**
 * Numeric facts about type codes.
 */
public final class NumericTypes {

    private NumericTypes() {
    }

    /**
     * The radix of the precision of a numeric or date-time type: 2 for bits, 10 otherwise.
     */
    public static Integer radix(int typeCode) {
        // Checks both the JDBC bit code and the engine's own bit code.
        return typeCode == Types.BIT || typeCode == SqlType.Bit.getTypeCode() ? 2 : 10;
    }
}
