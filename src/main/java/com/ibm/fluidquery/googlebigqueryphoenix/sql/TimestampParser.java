package com.ibm.fluidquery.googlebigqueryphoenix.sql;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.error.ErrorFactory;

/**
 * Parses date and timestamp text in the driver's time zone.
 */
public final class TimestampParser
{
    private TimestampParser() {
    }

    /**
     * The milliseconds of a date {@code yyyy-mm-dd} or timestamp {@code yyyy-mm-dd hh:mm:ss[.f]}
     * in the default time zone.
     */
    public static long parseMillis(String text) {
        String s = text.trim();
        try {
            // Ten characters or fewer are read as yyyy-mm-dd, anything longer as a timestamp. Both
            // use the JVM's default time zone. The error reports the text as given, before
            // trimming.
            return s.length() <= 10 ? java.sql.Date.valueOf(s).getTime() : java.sql.Timestamp.valueOf(s).getTime();
        } catch (IllegalArgumentException e) {
            // HSQLDB's code of an invalid datetime format
            throw ErrorFactory.create(3407, text);
        }
    }
}
