package com.ibm.fluidquery.googlebigqueryphoenix.api.io;

import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.BindingMap;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.TableMetadata;

import java.util.ArrayList;

/**
 * <p>
 * data structure for fetching data from the database.
 * </p>
 * <p>
 * Holds the metadata of a result together with its rows, the key values
 * of each row and the nested results.
 * </p>
 */
public class Batch {

    static String footprint = "$Revision$";

    public static final int RESULT_TYPE_1= 1;

    public static final int RESULT_TYPE_2= 2;

    public static final int RESULT_TYPE_3= 3;

    public static final int RESULT_TYPE_4= 4;

    public static final int RESULT_TYPE_5= 5;

    /**
    * the result type, one of RESULT_TYPE_*.
    */
    public final int resultType;
    
    public final BindingMap filter;
    
    public final TableMetadata table;

    /** columns of each row */
    public final ColumnMetadata[] columns;

    /** rows, filled from index 0 */
    public final Object[][] rows;

    /** key values of each row */
    public final Object[][] keys;
    
    /**
     * key column metadata.
     */
    public final ColumnMetadata keyColumn;

    /** key columns of the table */
    public final ColumnMetadata[] keyColumns;

    public final int columnIndexes[];

    private ArrayList<BatchRowError> subResults;

    /** 0-based index of row to add */
    private int rowIndex;
    
    private int partition;

    /**
     * construct batch.
     * 
     * @param filterMetadata
     *            filter metadata
     */
    public Batch(final int resultType, final TableMetadata table, final ColumnMetadata[] columns,
    		          final BindingMap filterMetadata,
    		          final ColumnMetadata keyColumn,
    		          final int rowCount) {
        this.resultType = resultType;
        this.table = table;
        this.columns = columns;
        this.filter = filterMetadata;
        this.keyColumn= keyColumn;
        // Both arrays have a fixed size. Adding more than rowCount rows throws
        // ArrayIndexOutOfBoundsException.
        rows = new Object[rowCount][];
        keys = new Object[rowCount][];
        keyColumns= table.getKeyColumns();
        // Caches the ordinal of each key column, in the order of table.getKeyColumns().
        columnIndexes= new int[keyColumns.length];
        for (int i= 0; i < columnIndexes.length; ++i) {
        	columnIndexes[i]= keyColumns[i].getOrdinal();
        }
    }
    
    /**
     * <p>
     * Create array of batches by splitting this one.
     * </p>
     * <p>
     * Rows attached to the original batch are distributed over the new ones
     * starting from the first row and up to the last one.
     * </p>
     * 
     * @param increment maximum # of rows in each batch to be created
     * @return array of batches
     */
    public Batch[] split(final int increment) {
        // calculate the # of batches to create
        final int quantity= this.rows.length;
        // Rounds up. For example, 10 rows with increment 4 give 3 batches of 4, 4 and 2 rows.
        int nit= quantity / increment;
        if (quantity % increment > 0) {
        	++nit;
        }
        // create batches
        final Batch[] result= new Batch[nit];
        if (nit == 1) {
        	// This slot is overwritten by the loop below, so even one batch ends up as a new copy.
        	result[0]= this;
        }
        int q= quantity;
        int offset= 0; // row array start index
        for (int i= 0; i < nit; ++i) {
        	int rorc= q > increment ? increment : q;
        	Batch b= new Batch(this.resultType, this.table, this.columns,
        			this.filter, this.keyColumn, rorc);
            b.setPartition(i);
        	for (int k= 0; k < rorc; ++k) { // k of N rows
        		// Rows and their keys are copied into the split batches. Sub results and the add
        		// index are not carried over.
        		b.rows[k]= this.rows[offset+k];
        		b.keys[k]= this.keys[offset+k];
        	}
        	result[i]= b;
        	q-= rorc;
        	offset+= rorc;
        }
        return result;
    }
   
    public void setPartition(final int partition) {
        this.partition= partition;
    }
    
    public int getPartition() {
        return this.partition;
    }
    
    public void addSubResult(final BatchRowError lv) {
        if (this.subResults == null) {
            this.subResults = new ArrayList<BatchRowError>();
        }
        this.subResults.add(lv);    
    }

    public int getSubResultCount() {
        return this.subResults == null ? 0 : this.subResults.size();
    }

    public BatchRowError getSubResult(final int i) {
        return this.subResults.get(i);
    }

    public void addRow(final Object[] data) {
        int k= this.columns.length;
        Object[] ary= new Object[k];
        for (int j= 0; j < k; ++j) {   // k of N columns
            // The stored row follows the order of columns. data is indexed by each column's
            // ordinal.
            ary[j] = data[columns[j].getOrdinal()];
        }
		this.rows[rowIndex++]= ary;
    }

    public void addKeyedRow(final Object[] keyArray, final Object[] data) {
    	Object[] row= new Object[columns.length];
    	Object[] key= new Object[keyColumns.length];
    	for (int i= 0; i < keyColumns.length; ++i) {
    		// The key values come from keyArray by position.
    		key[i]= keyArray[keyColumns[i].getPosition()];
    	}
        for (int i= 0; i < columns.length; ++i) {
            // row holds only the column values; the key values are kept in key.
            row[i]= data[columns[i].getOrdinal()];
        }
		this.keys[rowIndex]= key;
		// keys and rows are filled at the same index, so they stay aligned.
		this.rows[rowIndex++]= row;
    }

    public void addRowDirect(final Object[] data) {
		// Stores the array as given, without reordering by ordinal. The caller must already use
		// the column order.
		this.rows[rowIndex++]= data;
    }

    public void addRowRaw(final Object[] data) {
        this.rows[rowIndex++]= data;
    }
    
}
