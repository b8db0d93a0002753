/*
 * Turns a batch of rows held in lists into arrays. The field indexes are unboxed into an int
 * array, and the row value arrays and extra rows are copied into arrays in list order.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.data;

import java.util.List;

public class RowBatch {
    public final int[] fieldIndexes;
    public final Object[][] values;
    public final Row[] extras;
    public final StructType type;
    public final int rowCount;

    /**
     * The lists are copied into new arrays, but each row's Object[] is the same array object, so
     * later changes to a row array show through. rowCount is stored as given, not derived from
     * values.size(). A null element in fieldIndexes throws NullPointerException on unboxing.
     */
    public RowBatch(StructType type, int rowCount, List<Integer> fieldIndexes, List<Object[]> values, List<Row> extras) {
        this.type = type;
        this.rowCount = rowCount;
        this.fieldIndexes = new int[fieldIndexes.size()];
        for (int i = 0; i < this.fieldIndexes.length; i++) {
            this.fieldIndexes[i] = fieldIndexes.get(i).intValue();
        }
        this.values = values.toArray(new Object[values.size()][]);
        this.extras = extras.toArray(new Row[extras.size()]);
    }
}
