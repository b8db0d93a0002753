package com.ibm.fluidquery.googlebigqueryphoenix.sql.index;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.Connection2;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.QueryPlan;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.Storage;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.Tuple;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.navigator.IndexCursor;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.persist.IndexStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * An index of the rows of a store on some of their columns: it finds the rows with given key
 * values, and lists rows in key order.
 */
public class Index
{
    private final Storage.IndexSpec identifier;
    private final long id;
    final QueryPlan table;
    private final int[] columnIds;
    private final boolean[] descending;
    /** For each key column whether nulls come last, whichever the order; null for none. */
    boolean[] nullsLast;

    public Index(Storage.IndexSpec identifier, long id, QueryPlan table, int[] columnIds, boolean[] descending) {
        this.identifier = identifier;
        this.id = id;
        this.table = table;
        this.columnIds = columnIds;
        this.descending = descending;
    }

    public Storage.IndexSpec getIdentifier() {
        return identifier;
    }

    public long getId() {
        return id;
    }

    public int getColumnCount() {
        return columnIds.length;
    }

    public int[] getColumnIds() {
        return columnIds;
    }

    /** The rows the index orders: those of the store. */
    List<Tuple> rows(IndexStore store) {
        return store.rows();
    }

    /** The rows whose key columns hold the key columns' values of the given row. */
    public IndexCursor find(Connection2 session, IndexStore store, Object[] row) {
        List<Tuple> found = new ArrayList<Tuple>();
        for (Tuple t : rows(store)) {
            if (compare(t.values, row) == 0) {
                found.add(t);
            }
        }
        return new IndexCursor(found);
    }

    /** The rows in key order: all of them, or those with the key values of the bounds row. */
    public IndexCursor lookup(Connection2 session, IndexStore store, Object[] bounds) {
        List<Tuple> found;
        if (bounds == null) {
            found = new ArrayList<Tuple>(rows(store));
        } else {
            found = new ArrayList<Tuple>();
            for (Tuple t : rows(store)) {
                if (compare(t.values, bounds) == 0) {
                    found.add(t);
                }
            }
        }
        Collections.sort(found, new Comparator<Tuple>() {
            @Override
            public int compare(Tuple a, Tuple b) {
                return Index.this.compare(a.values, b.values);
            }
        });
        return new IndexCursor(found);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    int compare(Object[] a, Object[] b) {
        for (int i = 0; i < columnIds.length; i++) {
            Object x = a[columnIds[i]];
            Object y = b[columnIds[i]];
            int c;
            if (x == null || y == null) {
                c = x == y ? 0 : (x == null ? -1 : 1);
                if (c != 0 && nullsLast != null && i < nullsLast.length && nullsLast[i]) {
                    return -c;
                }
            } else if (x instanceof Comparable && x.getClass() == y.getClass()) {
                c = ((Comparable) x).compareTo(y);
            } else {
                c = x.toString().compareTo(y.toString());
            }
            if (c != 0) {
                return descending != null && i < descending.length && descending[i] ? -c : c;
            }
        }
        return 0;
    }
}
