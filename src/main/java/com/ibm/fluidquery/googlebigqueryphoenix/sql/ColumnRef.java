package com.ibm.fluidquery.googlebigqueryphoenix.sql;

/**
 * A reference to a column of a scan in a statement's select list.
 */
public class ColumnRef
{
    public final BaseNode relation;
    /**
     * The column's position among the relation's columns; the constructor checks no range.
     */
    public final int index;

    public ColumnRef(BaseNode relation, int index) {
        this.relation = relation;
        this.index = index;
    }
}
