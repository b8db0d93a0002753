package com.ibm.fluidquery.googlebigqueryphoenix.sql.lib;

import org.hsqldb.lib.StringConverter;

/**
 * Writes values as SQL string literals for the commands the driver sends the engine.
 */
public final class SqlQuoting
{
    private SqlQuoting() {
    }

    /**
     * The value in single quotes, its quotes doubled; NULL for null, so that an absent name
     * stays apart from an empty one.
     */
    public static String quote(String value) {
        // Example: it's gives 'it''s'. NULL is written bare, as the SQL keyword.
        return value == null ? "NULL" : StringConverter.toQuotedString(value, '\'', true);
    }
}
