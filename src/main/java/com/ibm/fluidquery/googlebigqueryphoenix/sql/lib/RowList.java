package com.ibm.fluidquery.googlebigqueryphoenix.sql.lib;

import java.util.ArrayList;

/**
 * The items of a row in order, such as the column references of a select list.
 */
public class RowList extends ArrayList<Object>
{
    /**
     * Fixed because ArrayList is Serializable.
     */
    private static final long serialVersionUID = 1L;
}
