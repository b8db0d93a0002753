package com.ibm.fluidquery.googlebigqueryphoenix.sql;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.index.Index;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.persist.IndexStore;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A source of rows a scan reads: a table of the service or a table of rows the statement
 * materialized. Its rows, when it holds them, are in its store, indexed by its primary index.
 */
public abstract class QueryPlan
{
    /**
     * Shared by every plan, so ids are distinct within the JVM and start at 1.
     */
    private static final AtomicInteger IDS = new AtomicInteger();

    /**
     * Past Integer.MAX_VALUE plans the counter wraps to negative ids.
     */
    private final int id = IDS.incrementAndGet();
    public IndexStore store;
    private Index index;

    public int getId() {
        return id;
    }

    public abstract int columnCount();

    public abstract ColumnDef getColumn(int i);

    /** The columns by which the primary index orders the rows. */
    protected int[] keyColumns() {
        // By default every column, in order: three columns give {0, 1, 2}.
        int[] all = new int[columnCount()];
        for (int i = 0; i < all.length; i++) {
            all[i] = i;
        }
        return all;
    }

    /** The primary index of the rows. */
    public synchronized Index getIndex() {
        // Synchronized so that concurrent first callers build one index and all receive it.
        if (index == null) {
            // For a plan with id 7 the index is named "PK_7".
            index = new Index(new Storage.IndexSpec("PK_" + id), id, this, keyColumns(), null);
        }
        return index;
    }

    /** Drops the rows of the store. */
    public void dropStore(IndexStore rows) {
        // A null store is accepted and does nothing; the given store, not this.store, is cleared.
        if (rows != null) {
            rows.clear();
        }
    }
}
