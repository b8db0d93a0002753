package com.ibm.fluidquery.googlebigqueryphoenix.sql.lib;

import org.hsqldb.lib.StringUtil;

/**
 * Lists of strings written as text.
 */
public final class StringLists
{
    private StringLists() {
    }

    /**
     * The values, each between the quote, joined by the separator: {"A","B"}, ",", "" gives A,B.
     */
    public static String join(String[] values, String separator, String quote) {
        // Each value is wrapped in the quote string before joining; an empty quote leaves the
        // values bare.
        return StringUtil.getList(values, separator, quote);
    }
}
