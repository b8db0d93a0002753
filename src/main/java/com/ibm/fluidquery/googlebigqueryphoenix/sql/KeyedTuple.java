package com.ibm.fluidquery.googlebigqueryphoenix.sql;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.persist.IndexStore;

/**
 * A row of a table kept in a store, indexed by its row number.
 */
public class KeyedTuple extends Tuple
{
    public final IndexStore store;

    public KeyedTuple(QueryPlan table, Object[] values, long rowNumber, IndexStore store) {
        super(table, values);
        // The row number is set through the superclass, as the store indexes the row by it.
        setRowNumber(rowNumber);
        this.store = store;
    }
}
