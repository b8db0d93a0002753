/*
 * Serves rows from an in-memory array whose row count, data.length, bounds the cursor.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

public class ArrayResultSet extends ImplResultSet {

    private static String footprint = "$Revision$";
    private BaseData[][] data;

    // rows, columns
    public ArrayResultSet(BaseData[][] data) {
        this.data = data;
        this.maxRowIndex = data.length;
        this.currentRow = 0;
    }

    @Override
    public void close() {
    }

    @Override
    public BaseData getData(int column, int sqlType) {
        // Cursor row and column are both 1-based, hence the two minus-one shifts.
        return data[this.currentRow - 1][column - 1];
    }
}
