package com.ibm.fluidquery.googlebigqueryphoenix.sql.lib;

import java.util.ArrayList;

/**
 * Names in order, such as the aliases of a table's columns.
 */
public class NameList extends ArrayList<String>
{
    /**
     * Keeps order and duplicates, so a name may appear twice.
     */
    private static final long serialVersionUID = 1L;
}
