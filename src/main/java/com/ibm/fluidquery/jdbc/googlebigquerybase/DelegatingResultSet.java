/*
 * Forwards result-set operations to a wrapped ImplResultSet held in delegate, so a subclass can
 * override some calls and pass the rest through. Callers install the delegate with setDelegate and
 * the column descriptors with setMetadata. Most calls check for a null delegate and fall back to a
 * neutral value (0, false, null, or HOLD_CURSORS_OVER_COMMIT for holdability). The row-buffer,
 * LOB, CLOB and fetch-direction calls forward with no check, so they need the delegate set first.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Abstract result set that forwards its calls to a delegate result set.
 */
public abstract class DelegatingResultSet extends ImplResultSet {

    private static String footprint = "$Revision$"; //$NON-NLS-1$

    /**
     * Receives every forwarded call; while it is null, the guarded methods return their defaults
     * instead.
     */
    protected ImplResultSet delegate;

    /**
     * Not used by the forwarding methods here; subclasses such as RowChecksumResultSet walk these
     * descriptors to reach each column of a row.
     */
    protected ColumnDescriptors metadata; // column descriptors

    public void setDelegate(ImplResultSet rs) {
        delegate = rs;
    }

    public void setMetadata(ColumnDescriptors metadata) {
        this.metadata = metadata;
    }

    /**
     * Empty hook: it takes a row index and does nothing at this level.
     */
    void noteRow(int index) {
    }

    public void beginUpdate() throws SQLException {
        if (delegate != null) {
            delegate.beginUpdate();
        }
    }

    /**
     * Stores the collector in the inherited rowBuffer field and also hands it to the delegate, so
     * both layers report to the same collector; a null delegate fails here.
     */
    public void setRowSetBuffer(WarningCollector warningCollector) {
        this.rowBuffer = warningCollector;
        delegate.setRowSetBuffer(warningCollector);
    }

    public void close() throws SQLException {
        if (delegate != null) {
            delegate.close();
        }
    }

    public void closeResultSet() throws SQLException {
        if (delegate != null) {
            delegate.closeResultSet();
        }
    }

    public int getColumnAccess() {
        if (delegate != null) {
            return delegate.getColumnAccess();
        } else {
            return 0;
        }
    }

    public int getConcurrency() {
        if (delegate != null) {
            return delegate.getConcurrency();
        } else {
            return 0;
        }
    }

    public int getHoldability() {
        if (delegate != null) {
            return delegate.getHoldability();
        } else {
            // With no delegate, holdability defaults to keeping cursors open across commit rather
            // than to 0 like the other getters.
            return ResultSet.HOLD_CURSORS_OVER_COMMIT;
        }
    }

    public int getScrollType() {
        if (delegate != null) {
            return delegate.getScrollType();
        } else {
            return 0;
        }
    }

    public void setFetchSize(int size) {
        if (delegate != null) {
            delegate.setFetchSize(size);
        }
    }

    public boolean fetchAtPosition(int row) throws SQLException {
        if (delegate != null) {
            return delegate.fetchAtPosition(row);
        } else {
            return false;
        }
    }

    public boolean isOnInsertRow() throws SQLException {
        if (delegate != null) {
            return delegate.isOnInsertRow();
        } else {
            return false;
        }
    }

    public BaseData getData(int columnIndex, int columnType) throws SQLException {
        if (delegate != null) {
            return delegate.getData(columnIndex, columnType);
        } else {
            return null;

        }
    }

    /**
     * The LOB and CLOB transfers below, and supportsFetchDirection, go straight to the delegate
     * with no null check.
     */
    public void setLob(RandomAccessFile file, LobStorage lobs) throws SQLException, IOException {
        delegate.setLob(file, lobs);
    }

    public LobStorage getLob(RandomAccessFile file) throws SQLException, IOException {
        return delegate.getLob(file);
    }

    public void setClob(RandomAccessFile file, ClobBase lob) throws SQLException, IOException {
        delegate.setClob(file, lob);
    }

    public ClobBase getClob(RandomAccessFile file) throws SQLException, IOException {
        return delegate.getClob(file);
    }

    protected boolean supportsFetchDirection(int direction) throws SQLException {
        return delegate.supportsFetchDirection(direction);
    }

}
