package com.ibm.fluidquery.googlebigqueryphoenix.sql.index;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.Connection2;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.KeyedTuple;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.QueryPlan;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.Storage;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.Tuple;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.persist.IndexStore;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.SqlDataType;

import java.util.ArrayList;
import java.util.List;

/**
 * An index a statement builds over rows it reads, holding the rows added to it.
 */
public class TempIndex extends Index
{
    private final List<Tuple> added = new ArrayList<Tuple>();

    /**
     * @param descending for each key column whether it orders downwards
     * @param nullsLast for each key column whether nulls come last
     * @param keyTypes the types of the key columns
     * @param primaryKey whether it is a primary key index
     * @param unique whether keys are unique
     * @param constraint whether it enforces a constraint
     * @param forward whether it is read forward only
     */
    public TempIndex(Storage.IndexSpec identifier, long id, QueryPlan table, int[] keyColumns, boolean[] descending,
            boolean[] nullsLast, SqlDataType[] keyTypes, boolean primaryKey, boolean unique, boolean constraint,
            boolean forward) {
        super(identifier, id, table, keyColumns, descending);
        this.nullsLast = nullsLast;
    }

    public void add(Connection2 session, IndexStore store, KeyedTuple row) {
        added.add(row);
    }

    @Override
    List<Tuple> rows(IndexStore store) {
        return added;
    }
}
