package com.ibm.fluidquery.googlebigqueryphoenix.api.io;

import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.AbstractField;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaObject;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.DataType;

/**
 * Reads the rows of an adapter query one at a time: the engine's scans and the query clauses
 * step through it with nextRow and take the column values with getValue.
 */
public interface RowReader extends ResultRow {

    /**
     * Moves to the next row.
     *
     * @return false when there are no more rows
     */
    boolean nextRow();

    /**
     * @return the value of the column at the ordinal, converted to the given type
     */
    Object getValue(int ordinal, DataType type);

    /**
     * @return the id of the current row
     */
    long getRowId();

    /**
     * @return true when the current row was read without its values
     */
    boolean isFlagged();

    /**
     * @return true when values of the last record are still to be read
     */
    boolean hasPending();

    int getColumnCount();

    int getRowCount();

    int getChildCount();

    int getAvailableCount();

    RowReader getReader(int ordinal);

    RowNode getColumnCursor(int ordinal);

    MetaObject getMetadata();

    AbstractField getFieldAt(int ordinal);

    boolean isStreamed();

    long getTotalSize();

    /**
     * After close, isClosed is true and the reader's rows are no longer read.
     */
    boolean isClosed();

    void close();
}
