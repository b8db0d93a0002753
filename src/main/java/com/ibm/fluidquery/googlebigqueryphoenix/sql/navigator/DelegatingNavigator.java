package com.ibm.fluidquery.googlebigqueryphoenix.sql.navigator;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.SessionInterface;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.result.ResultMetadata;

/**
 * The navigator of a result whose rows the engine sends in blocks, driven through the session: it
 * binds the rows to the session, which fetches the next block as they are read, and passes every
 * call on to them.
 */
public class DelegatingNavigator extends RowCursor
{
    /**
     * All rows live here; this navigator's own inherited row array is never filled.
     */
    private final RowCursor rows;

    public DelegatingNavigator(SessionInterface session, RowCursor rows) {
        this.rows = rows;
        // Only a RowBuffer fetches blocks. When it does not stream, binding it fetches all the
        // remaining blocks here, in the constructor.
        if (rows instanceof RowBuffer) {
            ((RowBuffer) rows).setSession(session);
        }
    }

    @Override
    public void addRow(Object[] row) {
        rows.addRow(row);
    }

    @Override
    public boolean next() {
        return rows.next();
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Object[] getRow() {
        return rows.getRow();
    }

    @Override
    public int getRowCount() {
        return rows.getRowCount();
    }

    @Override
    public void reset() {
        rows.reset();
    }

    @Override
    public void clear() {
        rows.clear();
    }

    @Override
    public void setCursor(ResultMetadata metadata) {
        rows.setCursor(metadata);
    }

    @Override
    public long getHandle() {
        return rows.getHandle();
    }
}
