package com.ibm.fluidquery.googlebigqueryphoenix.sql;

/**
 * A row of a table: its values and its number in the order it was read.
 */
public class Tuple
{
    public final QueryPlan table;
    public final Object[] values;
    /**
     * Zero until setRowNumber is called, since the constructor leaves it unset.
     */
    private long rowNumber;

    public Tuple(QueryPlan table, Object[] values) {
        this.table = table;
        this.values = values;
    }

    public long getRowNumber() {
        return rowNumber;
    }

    public void setRowNumber(long rowNumber) {
        this.rowNumber = rowNumber;
    }
}
