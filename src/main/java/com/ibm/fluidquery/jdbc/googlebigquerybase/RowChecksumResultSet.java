/*
 * Wraps a delegate result set and, after each successful cursor move, records an Adler-32 checksum
 * of the row's column data and, for scrollable cursors, the row's position. beginUpdate must run
 * first, because it creates the checksum object and the list of per-row checksums and passes any
 * maxRowIndex limit to the delegate. The movement methods call the delegate, then recordPosition
 * when the delegate reports a row. The other operations forward directly. close and closeResultSet
 * reset the checksum and drop the list.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.zip.Adler32;
import java.util.zip.Checksum;

/**
 * Keeps track of a checksum value for each row read.
 */
public final class RowChecksumResultSet extends DelegatingResultSet {

    private static String footprint = "$Revision$"; //$NON-NLS-1$

    /**
     * Holds one entry per recorded row, in visit order; it is null after close, and then
     * recordChecksum still computes a value but stores nothing.
     */
    LinkedList rowChecksums;

    Checksum checksum;

    /**
     * Running value passed through each column's computeChecksum; after a row it holds that row's
     * checksum.
     */
    long checksumValue;

    private com.ibm.fluidquery.googlebigqueryutil.BlockTempBuffer buffer;

    public void beginUpdate() throws SQLException {
        // The inherited maxRowIndex uses -1 for no limit, so the delegate receives a limit only
        // when one is set.
        if (maxRowIndex != -1) {
            delegate.setMaxRows(maxRowIndex);
        }

        delegate.beginUpdate();
        // A fresh Adler32 and list are created for each update, so checksums from an earlier pass
        // are not mixed in.
        checksum = new Adler32();
        rowChecksums = new LinkedList();
    }

    public void close() throws SQLException {
        delegate.close();

        // checksum is created only in beginUpdate, so closing relies on beginUpdate having run.
        checksum.reset();
        rowChecksums = null;
    }

    public void closeResultSet() throws SQLException {
        delegate.closeResultSet();

        checksum.reset();
        rowChecksums = null;
    }

    public boolean fetchAtPosition(int row) throws SQLException {
        boolean ok = delegate.fetchAtPosition(row);
        if (ok) {
            recordPosition(row);
        }

        return ok;
    }

    private void recordPosition(int row) throws SQLException {
        BaseConnection conn;

        conn = connectionSource.connection.connection;

        // A failoverGranularity of 3 skips the checksum, but positions are still tracked below.
        if (conn.failoverGranularity != 3) {
            recordChecksum();
        }
        
        // since forward-only statements cannot be re-positioned they do not need to keep track of position
        if (!conn.replaying && delegate.getScrollType() != ResultSet.TYPE_FORWARD_ONLY) {

            // Positions are appended to the owning statement's rowPositions, except while the
            // connection is replaying.
            connectionSource.rowPositions.add(new Integer(row));
        }
    }

    private void recordChecksum() throws SQLException {
        ColumnInfo ci;
        int nCols;

        // The insert row is given a placeholder checksum of 0 instead of its column data, keeping
        // one list entry per recorded move.
        if (delegate.isOnInsertRow() && rowChecksums != null) {
            rowChecksums.add(new Long(0));
        } else {

            checksum.reset();
            // After reset, Adler32 reports its initial value of 1, which seeds the running value
            // for the column loop.
            checksumValue = checksum.getValue(); // initialize

            nCols = metadata.getCount(1);
            // Columns are numbered from 1; with 3 columns the value folds in columns 1, 2 and 3 in
            // that order, so the same data in a different column order gives a different checksum.
            for (int i = 1; i <= nCols; i++) {
                ci = metadata.getColumn(i);

                // Each column's data is fetched with its dataKind and takes the previous value,
                // returning the value with this column added.
                checksumValue = delegate.getData(i, ci.dataKind).computeChecksum(ci, checksum, checksumValue);
            }

            if (rowChecksums != null) {
                rowChecksums.add(new Long(checksumValue));
            }
        }
    }

    public BaseData getData(int columnIndex, int type) throws SQLException {
        return delegate.getData(columnIndex, type);
    }

    /**
     * next, previous, absolute, relative, first and last record only when the delegate lands on a
     * row, and they use the delegate's current row index, not their argument. For example,
     * relative(2) from row 5 records row 7.
     */
    protected boolean next() throws SQLException {
        boolean more = delegate.next();

        if (more) {
            recordPosition(getCurrentRowIndex());
        }

        return more;
    }

    protected boolean previous() throws SQLException {
        boolean more = delegate.previous();

        if (more) {
            recordPosition(getCurrentRowIndex());
        }

        return more;
    }

    protected boolean absolute(int index) throws SQLException {
        boolean ok = delegate.absolute(index);

        if (ok) {
            recordPosition(getCurrentRowIndex());
        }

        return ok;
    }

    protected boolean relative(int count) throws SQLException {
        boolean more = delegate.relative(count);

        if (more) {
            recordPosition(getCurrentRowIndex());
        }

        return more;
    }

    protected void refreshRow() throws SQLException {
        delegate.refreshRow();
    }

    protected boolean first() throws SQLException {
        boolean first = delegate.first();

        if (first) {
            recordPosition(getCurrentRowIndex());
        }

        return first;
    }

    protected boolean last() throws SQLException {
        boolean last = delegate.last();

        if (last) {
            recordPosition(getCurrentRowIndex());
        }

        return last;
    }

    /**
     * Moving before the first row or after the last records nothing, since no row is current.
     */
    protected void beforeFirst() throws SQLException {
        delegate.beforeFirst();
    }

    protected void afterLast() throws SQLException {
        delegate.afterLast();
    }

    protected boolean isBeforeFirst() throws SQLException {
        return delegate.isBeforeFirst();
    }

    protected boolean isAfterLast() throws SQLException {
        return delegate.isAfterLast();
    }

    protected boolean isFirst() throws SQLException {
        return delegate.isFirst();
    }

    protected boolean isLast() throws SQLException {
        return delegate.isLast();
    }

    protected int getRow() throws SQLException {
        return delegate.getRow();
    }

    protected boolean hasCurrentRow() throws SQLException {
        return delegate.hasCurrentRow();
    }

    /**
     * Insert-row and update operations forward without recording anything; checksums are taken
     * only on cursor moves and fetchAtPosition.
     */
    public void moveToInsertRow() throws SQLException {
        delegate.moveToInsertRow();
    }

    public void insertRow() throws SQLException {
        delegate.insertRow();
    }

    public void moveToCurrentRow() throws SQLException {
        delegate.moveToCurrentRow();
    }

    public void deleteRow() throws SQLException {
        delegate.deleteRow();
    }

    public String getCursorName() throws SQLException {
        return delegate.getCursorName();
    }

    public void cancelRowUpdates() throws SQLException {
        delegate.cancelRowUpdates();
    }

    public void updateColumn(int columnIndex, BaseData value) throws SQLException {
        delegate.updateColumn(columnIndex, value);
    }

    public void updateRow() throws SQLException {
        delegate.updateRow();
    }

    /**
     * Returns the current row index
     */
    protected int getCurrentRowIndex() throws SQLException {
        // Each movement method calls this after a successful move to find the row number it
        // records.
        return delegate.getCurrentRowIndex();
    }
}
