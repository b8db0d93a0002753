package com.ibm.fluidquery.googlebigqueryphoenix.api.io;

import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.BindingMap;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.TableMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.ProtocolException;

import java.util.ArrayList;

/**
 * A source of rows, fetched according to an access plan.
 */
public abstract class RowSource {

    static String footprint = "$Revision$";

    /**
     * Returned by getRowCount when the count is not known.
     */
    public static final int NO_ROW = -1;

    protected final BaseAdapter rowSource;
    protected boolean finished;
    public final AccessPlan plan;

    protected RowSource(final BaseAdapter ctxt, final AccessPlan plan) {
        // The adapter is kept under the name rowSource. The field named rowSource is the
        // BaseAdapter, not this object.
        this.rowSource = ctxt;
        this.plan= plan;
    }

    /**
     * open query.
     * @throws ProtocolException - sql exception
     */
    public abstract void open() throws ProtocolException;

    /**
     * fetch a batch of rows.
     *
     * @param batch   result set
     * @throws ProtocolException - database error.
     */
    public abstract void fetch(final Batch batch) throws ProtocolException;
    
    /**
     * <p>
     * Collect nested rows and append them to the given {@code ArrayList}.
     * </p>
     * 
     * @param targetIndex row index at which nested rows should be appended to
     * @param results array list to append rows to
     * @return the number of nested rows appended to {@code results}.
     */
    public abstract int collect(final int targetIndex, final ArrayList<BatchRowError> results) throws ProtocolException;

    /**
     * <p>
     * Tells if the rows were completely read.
     * </p>
     * 
     * @return true if it was completely accessed, false otherwise.
     */
    public boolean isFinished() {
        // Set by subclasses once all rows have been read.
        return this.finished;
    }
    
    /**
     * returns the row count
     *
     * @return the row count or {@link #NO_ROW}
     */
    public abstract int getRowCount();

    /**
     * @return the name, or null if not implemented.
     */
    public String getName() {
        return null;
    }

    /**
     * @return the parameters or null, if not implemented.
     */

    public Object [] getParams() {
        return null;
    }

    /**
     * Immutable description of one fetch: table, columns, filter, key, mode, limit, offset and
     * sort. Only the dirty flag can change.
     */
    public static class AccessPlan {
    	public AccessPlan(final TableMetadata table,
    			           final ColumnMetadata[] columns,
    			           final BindingMap filter,
    			           final ColumnMetadata key,
    			           final int mode,
    			           final int limit,
    			           final boolean sorted,
    			           final int offset) {
    		this.table= table;
    		this.columns= columns;
    		this.filter= filter;
    		this.keyColumn= key;
    		this.mode= mode;
    		this.limit= limit;
    		this.sorted= sorted;
    		this.offset= offset;
    		// in mode 3, the key index is the first column with a position
    		int x= -1;
    		if (mode == 3) {
    			for (int i= 0; i < columns.length; ++i) {
    				if (columns[i].getPosition() >= 0) {
    					x= i;
    					break;
    				}
    			}
    		}
    		this.keyIndex= x;
    	}
        public final TableMetadata table;
        public final ColumnMetadata[] columns;
        public final BindingMap filter;
        public final int mode;
        public final int limit;
        public final int offset;
        public final boolean sorted;
        public final ColumnMetadata keyColumn;
        public final int keyIndex;
        private boolean dirty;
		/**
		 * @return the dirty
		 */
		public boolean isDirty() {
			return dirty;
		}
		/**
		 * @param dirty the dirty to set
		 */
		public void setDirty(boolean dirty) {
			this.dirty = dirty;
		}
    }

}
