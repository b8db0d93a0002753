package com.ibm.fluidquery.googlebigqueryphoenix.sql.types;

/**
 * DATE, TIME and TIMESTAMP types, with or without time zone. The mask is the JDBC type whose
 * fields the values hold: TIMESTAMP for dates and timestamps, TIME for times.
 */
public class DateTimeSqlDataType extends SqlDataType
{
    public final int typeMask;

    public DateTimeSqlDataType(int typeMask, int typeCode, int scale, int userTypeId) {
        // Length 0, so the precision comes from the HSQLDB type of the code; the scale is the
        // digits of fractional seconds.
        super(typeCode, 0, scale, userTypeId);
        this.typeMask = typeMask;
    }

    @Override
    public boolean isDateTime() {
        return true;
    }
}
