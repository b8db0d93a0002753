package com.ibm.fluidquery.googlebigqueryphoenix.sql.navigator;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.Tuple;

/**
 * A cursor over the rows of a scanned table while a statement runs.
 */
public interface RowCursor2
{
    /** Moves to the next row that meets the scan's conditions; false after the last. */
    boolean next();

    Object[] getRow();

    Tuple getTuple();

    Object getValue(int column);

    void setRow(Object[] values);

    Tuple nextTuple();

    Object[] nextRow();

    boolean hasNext();

    /** Reads ahead, for cursors that fetch rows in advance. */
    void prefetch();

    /** Limits the columns read to those flagged; false if the cursor reads them all anyway. */
    boolean project(boolean[] flags);

    /** True while the cursor has not yet read its first row. */
    boolean isPending();

    long getRowId();

    Object getRowIdObject();

    /** Moves back before the first row. */
    void reset();

    int getCursorId();

    /** Returns every row read, without testing the scan's conditions. */
    void disableFilters();

    void close();
}
