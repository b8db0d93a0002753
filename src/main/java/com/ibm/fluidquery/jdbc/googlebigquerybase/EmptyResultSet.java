/*
 * A result set with no rows: a row count of zero makes cursor moves fail and getData return null.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

public class EmptyResultSet extends ImplResultSet {

    private static String footprint = "$Revision$";

    public EmptyResultSet() {
        // starts before the first record
        this.currentRow = 0;
        this.maxRowIndex = 0;
    }

    @Override
    public void close() {
    }

    @Override
    public BaseData getData(int column, int sqlType) {
        return null;
    }
}
