package com.ibm.fluidquery.googlebigqueryphoenix.sql.navigator;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.Tuple;

import java.util.Iterator;
import java.util.List;

/**
 * The rows an index lookup found, in index order.
 */
public class IndexCursor
{
    private Iterator<Tuple> rows;

    public IndexCursor(List<Tuple> rows) {
        // The iterator is taken now, so the cursor reads the list it was given.
        this.rows = rows.iterator();
    }

    public boolean hasNext() {
        return rows != null && rows.hasNext();
    }

    /** The next row, or null after the last. */
    public Tuple nextTuple() {
        return hasNext() ? rows.next() : null;
    }

    public void close() {
        // After close, hasNext is false and nextTuple returns null; closing twice is harmless.
        rows = null;
    }
}
