package com.ibm.fluidquery.googlebigqueryphoenix.sql.navigator;

import java.util.Arrays;

/**
 * The rows of a result, held in memory, and a position among them: before the first row until
 * {@link #next()} moves to it.
 */
public class RowCursor
{
    /**
     * Shared by all empty cursors; its length 0 forces a new array on the first add.
     */
    private static final Object[][] NO_ROWS = new Object[0][];

    protected Object[][] rows = NO_ROWS;
    protected int size;
    protected int position = -1;

    public void addRow(Object[] row) {
        if (size == rows.length) {
            // Capacity goes 8, 16, 32, and so on; doubling keeps adding rows cheap on average.
            rows = Arrays.copyOf(rows, Math.max(8, size * 2));
        }
        rows[size++] = row;
    }

    /** Moves to the next row; false after the last one. */
    public boolean next() {
        // The position stops at size, so calling next again after the end still returns false.
        if (position < size) {
            position++;
        }
        return position < size;
    }

    public boolean hasNext() {
        // Counts only rows held in memory.
        return position + 1 < size;
    }

    /** The row at the position, or null before the first and after the last row. */
    public Object[] getRow() {
        return position >= 0 && position < size ? rows[position] : null;
    }

    /** The row at the position. */
    public Object[] currentRow() {
        return getRow();
    }

    /** Moves to the next row and returns it; null after the last one. */
    public Object[] nextRow() {
        // Null at the end, since next() then returns false.
        return next() ? rows[position] : null;
    }

    public int getRowCount() {
        return size;
    }

    public int rowCount() {
        return size;
    }

    /** Moves back before the first row. */
    public void reset() {
        position = -1;
    }

    /** Drops the rows. */
    public void clear() {
        // Releases the array; the position goes back before the first row.
        rows = NO_ROWS;
        size = 0;
        position = -1;
    }

    public void close() {
        clear();
    }

    /** Sets the metadata the rows are fetched with; rows held in memory need none. */
    public void setCursor(com.ibm.fluidquery.googlebigqueryphoenix.sql.result.ResultMetadata metadata) {
    }

    /** The id under which the engine holds more of these rows, or 0 when it holds none. */
    public long getHandle() {
        // 0 means the engine holds no more rows.
        return 0;
    }
}
