package com.ibm.fluidquery.googlebigqueryphoenix.api.io;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.ProtocolException;

/**
 * methods for handling max rows and actual row count.
 */
public class RowCounter {

    static String footprint = "$Revision$";

    /**
     * Shared by all counters and never reset. It counts only rows that passed the max-rows check.
     */
    private static int totalRows;
    int maxRows = Integer.MAX_VALUE;
    int rowCount;
    /**
     * The default fetch size is 2 until setFetchSize changes it.
     */
    int fetchSize = 2;

    /**
     * set max rows, 0 meaning no limit; resets the row count
     *
     * @param maxRows max rows
     */
    public void setMaxRows(int maxRows) {
        if (maxRows == 0) {
            // Zero means no limit, so the value is replaced by Integer.MAX_VALUE.
            maxRows= Integer.MAX_VALUE;
        }
        this.maxRows= maxRows;
        this.rowCount = 0;
    }

    /**
     * increment row count, throw error if exceeded max rows.
     *
     * @throws ProtocolException max row exception
     */
    public void incrementRow() throws ProtocolException {
        ++rowCount;
        // The count is incremented before the check, so the row over the limit is counted and then
        // rejected. With maxRows 5, the sixth call throws.
        if (rowCount > maxRows) {
            throw PhoenixError.errorForCode(9088);
        }
        ++totalRows;
    }

    public void checkRows(final int more) throws ProtocolException {
        // Checks a block of rows before they are added. With rowCount 3, more 3 and maxRows 5, it
        // throws; nothing is counted either way.
        if (rowCount+ more > maxRows) {
            throw PhoenixError.errorForCode(9088);
        }
    }
    
    /**
     * set fetch size
     * @param fetchSize  new fetch size
     */
    public void setFetchSize(final int fetchSize) {
        this.fetchSize= fetchSize;
    }

    /**
     * get row count
     * @return the row count
     */
    public int getRowCount() {
        return rowCount;
    }

    /**
     * set row count
     * @param rowCount  new row count
     */
    public void setRowCount(final int rowCount) {
        this.rowCount= rowCount;
    }

}
