package com.ibm.fluidquery.googlebigqueryphoenix.sql;

import com.ibm.fluidquery.googlebigqueryphoenix.api.io.DataSourceType;

/**
 * Rules for writing identifiers in SQL.
 */
public final class SqlIdentifiers
{
    private SqlIdentifiers() {
    }

    /**
     * True unless the name is a regular identifier in upper case, which every dialect reads
     * unquoted as the name itself.
     */
    public static boolean needsQuoting(String name, DataSourceType dialect) {
        // An empty name, or one that starts with a digit or an underscore, always needs quotes.
        if (name.isEmpty() || !Character.isLetter(name.charAt(0))) {
            return true;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Letters must be upper case. Character.isLetter also admits non-ASCII letters, so
            // TOTAL_2 passes unquoted and Total fails.
            if (!(c == '_' || Character.isDigit(c) || (Character.isLetter(c) && Character.isUpperCase(c)))) {
                return true;
            }
        }
        return false;
    }
}
