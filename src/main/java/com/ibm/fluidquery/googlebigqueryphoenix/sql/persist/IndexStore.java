package com.ibm.fluidquery.googlebigqueryphoenix.sql.persist;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.Connection2;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.QueryPlan;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.Tuple;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a table held in memory, in the order they were inserted.
 */
public class IndexStore
{
    private final QueryPlan table;
    private final List<Tuple> rows = new ArrayList<Tuple>();

    public IndexStore(QueryPlan table) {
        this.table = table;
    }

    /** A row of the store's table with the given values, not yet inserted. */
    public Tuple newRow(Connection2 session, Object[] values, boolean copy) {
        // With copy set, a shallow clone keeps the caller's later changes to the array out of the
        // row.
        Tuple row = new Tuple(table, copy ? values.clone() : values);
        // The number is the count at creation time. It equals the row's index only if the row is
        // inserted next and no other row is made in between.
        row.setRowNumber(rows.size());
        return row;
    }

    public void insert(Connection2 session, Tuple row) {
        // Appended as given: no check of duplicates or of the row number.
        rows.add(row);
    }

    public List<Tuple> rows() {
        // The live list: changes to it change the store.
        return rows;
    }

    public void clear() {
        rows.clear();
    }
}
