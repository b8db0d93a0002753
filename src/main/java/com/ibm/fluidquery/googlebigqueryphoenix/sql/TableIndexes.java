package com.ibm.fluidquery.googlebigqueryphoenix.sql;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.error.ErrorFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.index.Index;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.lib.ArrayUtil;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.navigator.IndexCursor;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.persist.IndexStore;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.SqlDataType;

/**
 * Implements table level data access methods and data.
 */
public class TableIndexes {

    public static final int KIND_0 = 0;
    public static final int KIND_1 = 1;
    public static final int KIND_2 = 2;
    public static final int KIND_3 = 3;
    public static final int KIND_4 = 4;
    public static final int KIND_5 = 5;
    public static final int KIND_6 = 6;
    public static final int KIND_7 = 7;
    public static final int KIND_8 = 8;
    public static final int KIND_9 = 9;
    public static final int KIND_10 = 10;
    public static final int KIND_11 = 11;
    public static final int KIND_12 = 12;
    public static final int KIND_13 = 13;
    public static final int KIND_14 = 14;
    public static final int KIND_20 = 20;
    public static final int KIND_21 = 21;
    public static final int KIND_22 = 22;
    public static final int KIND_23 = 23;
    public static final int KIND_24 = 24;
    public IndexStore store;
    public int kind;
    public long stamp;
    int priority = 7;
    int[] keyColumns;
    SqlDataType[] outputTypes;
    int[] sortOrder;
    Index[] indexes;
    public Table table;
    int[] usableIndexColumns;
    boolean firstIndexUsable;
    int[] indexByColumn; // per column: position of the index starting with it, or -1
    Index scanIndex;
    Index defaultIndex;
    boolean[] fixedColumns;
    SqlDataType[] columnTypes;
    protected int columnCount;
    int typeId;
    protected boolean readOnly;
    protected boolean dirty;
    protected boolean modified;
    protected boolean deleted;
    boolean temporary;
    protected boolean cached;
    public boolean valid;
    protected boolean bulk;
    protected boolean locked;
    private boolean enabled = true;
    boolean pending;
    
    TableIndexes() {
    }
    
    /**
     * Creates a table description with no key columns and a single
     * initial index.
     */
    public TableIndexes(Connection2 session, Table table, int kind, int typeId, SqlDataType[] columnTypes) {
        this.kind = kind;
        this.typeId = typeId;
        this.valid = true;
        this.stamp = table.clock.now();
        this.table = table;
        this.columnTypes = columnTypes;
        this.columnCount = columnTypes.length;
        // Starts with no key columns, so the initial index added below has no columns.
        this.keyColumns = new int[0];
        this.outputTypes = SqlDataType.EMPTY_ARRAY;
        indexes = Index.EMPTY_ARRAY;
        // addIndexEntry can only throw through the store, which is still null here, so this leaves
        // exactly one index. rebuildIndexMetadata returns early because fixedColumns is null.
        addIndex(keyColumns, outputTypes, null);
    }
    
    /**
     * Returns a copy sharing this instance's columns and indexes, with a
     * fresh stamp.
     */
    public TableIndexes copy() {
        
        // Fields not set here keep their defaults: store, fixedColumns and the derived metadata
        // are null, and priority is 7.
        TableIndexes obj = new TableIndexes();
        
        obj.typeId = this.typeId;
        obj.kind = this.kind;
        obj.valid = this.valid;
        
        obj.stamp = this.table.clock.now();
        obj.table = this.table;
        
        obj.columnTypes = this.columnTypes;
        obj.columnCount = this.columnCount;
        
        obj.keyColumns = this.keyColumns;
        obj.outputTypes = this.outputTypes;
        
        // The indexes array and its Index objects are shared, so setPosition through either
        // instance affects both.
        obj.indexes = this.indexes;
        
        return obj;
    }
    
    public final int getTypeId() {
        return typeId;
    }
    
    public long getStamp() {
        return stamp;
    }
    
    public int getPriority() {
        return priority;
    }
    
    public void setPriority(int priority) {
        this.priority = priority;
    }
    
    int defaultKind() {
        return KIND_0;
    }
    
    public final boolean isSpecialKind() {
        return (kind == KIND_23);
    }
    
    /**
     * Opens a cursor over the primary index in the session's store.
     */
    public final IndexCursor openScan(Connection2 session) {
        
        IndexStore ps = getStore(session);
        Index pi = getPrimaryIndex();
        return pi.openCursor(session, ps, 0);
    }
    
    /**
     * Opens a scan of the primary index in the given store.
     */
    public final IndexCursor openScanAt(IndexStore ps) {
        Index pi = getPrimaryIndex();
        return pi.scan(ps);
    }
    
    /**
     * Getter for the number of indexes.
     */
    public final int getIndexCount() {
        return indexes.length;
    }
    
    /**
     * Getter for the primary index, or null when there are no indexes.
     */
    public final Index getPrimaryIndex()
    {
        if (indexes.length > 0) {
            return indexes[0];
        }
        else {
            return null;
        }      
    }
    
    /**
     * Returns outputTypes; getTypes returns the per-column types.
     */
    public final SqlDataType[] getColumnTypes() {
        return outputTypes;
    }
    
    public final boolean hasKeyColumns() {
        return (keyColumns.length != 0);
    }
    
    public final int[] getKeyColumns() {
        return keyColumns;
    }
    
    public final SqlDataType[] getTypes() {
        return columnTypes;
    }
    
    public Index getDefaultIndex() {
        return defaultIndex;
    }
    
    public final Index getIndex(int position) {
        return indexes[position];
    }
    
    public final Index[] getIndexes() {
        return indexes;
    }
    
    /**
     * New array of false flags, one per column.
     */
    public final boolean[] newFixedFlags() {
        return new boolean[getColumnCount()];
    }
    
    /**
     * Returns the columnCount.
     * @return int
     */
    public int getColumnCount() {
        return columnCount;
    }
    
    public final int getTypeCount() {
        return columnTypes.length;
    }
    
    public boolean isEnabled() {
        return enabled;
    }
    
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    /**
     * Recomputes the per-column index lookup, the scan index and the key
     * columns usable for lookups from the current indexes and fixed columns.
     */
    public final void rebuildIndexMetadata() {
        
        int[] qsc = null;
        int qsf = 0;
        boolean heap_first = false;
        int fc = 0;
        // Until fixedColumns is set, the derived fields keep their previous values, which are null
        // after construction.
        if (fixedColumns == null) {
            return;
        }
        scanIndex = null;
        indexByColumn = new int[columnTypes.length];
        ArrayUtil.fill(indexByColumn, -1);
        for (int i = 0; i < indexes.length; i++) {
            Index pi = indexes[i];
            int[] dc = pi.getColumns();
            int osc = pi.getColumnCount();
            // Indexes with no columns never take part in lookups.
            if (osc == 0) {
                continue;
            }
            // firstIndexUsable becomes true whenever index 0 has columns.
            if (i == 0) {
                heap_first = true;
            }
            // Each leading column keeps the index with the most columns. On a tie, the earlier
            // index stays.
            if (indexByColumn[dc[0]] == -1) {
                indexByColumn[dc[0]] = i;
            } else if (osc > indexes[indexByColumn[dc[0]]].getColumns().length) {
                // prefer the index covering more columns
                indexByColumn[dc[0]] = i;
            }
            // The first non-unique index becomes the scan index, and non-unique indexes never
            // supply usable key columns.
            if (!pi.isUnique())
            {
                if (scanIndex == null) {
                    scanIndex = pi;
                }
                continue;
            }
            /*
             * Count the number of fixed columns in the index.
             */
            int nfc = 0;
            for (int s = 0; s < osc; s++) {
                if (fixedColumns[dc[s]]) {
                    nfc++;
                }
            }
            if (scanIndex != null) {
                scanIndex = pi;
            }
            // A unique index whose columns are all fixed wins. After one is chosen, qsf equals fc,
            // so only a shorter fully fixed index replaces it, and heap_first blocks partial
            // matches from then on.
            if ((nfc == osc)) {
                if (qsc == null || qsf != fc || osc < qsf) {
                    qsc = dc;
                    qsf = osc;
                    fc = osc;
                    heap_first = true;
                }
            } else if (!heap_first && ((qsc == null) || (osc < qsf) || (nfc > fc))) {
                qsc = dc;
                qsf = osc;
                fc = nfc;
            }
        }
        // Trims the chosen columns to qsf only when the lengths differ.
        if ((qsc == null) || (qsc.length == qsf)) {
            usableIndexColumns = qsc;
        } else {
            usableIndexColumns = ArrayUtil.copyRange(qsc, 0, qsf);
        }
        firstIndexUsable = heap_first;
        // Requires at least one index. Index 0 overrides the scan index whenever it has columns.
        if (indexes[0].getColumnCount() > 0) {
            scanIndex = indexes[0];
        }
    }
    
    public boolean[] getFixedFlags() {
        return fixedColumns;
    }
    
    /**
     * Adds an index over the given columns; failures while registering it
     * are ignored.
     */
    public final void addIndex(int[] columns, SqlDataType[] types, NameRegistry.IndexSpec spec) {
        
        long now = table.clock.now();
        // With an empty column list, the two flags derived from columns.length are false.
        Index pi = table.indexFactory.newIndex(spec, now, this, columns, null, null, types, true, (columns.length > 0), (columns.length > 0), false);
        try {
            // A failure from the store is swallowed, so the index may be missing after this call.
            addIndexEntry(null, pi);
        } catch (ProtocolException re) {
        }
    }
    
    /**
     * Builds an index and adds it to this table.
     */
    public final Index createIndex(Connection2 session, NameRegistry.IndexSpec spec, int[] columns, boolean[] order, boolean[] modes, boolean flag1,
            boolean flag2, boolean flag3) {
        
        Index pi = buildIndex(spec, columns, order, modes, flag1, flag2, flag3);
        addIndexEntry(session, pi);
        return pi;
    }
    
    /**
     * Prepares an index over the given columns of this table.
     */
    final Index buildIndex(NameRegistry.IndexSpec spec, int[] columns, boolean[] order, boolean[] modes, boolean flag1, boolean flag2,
            boolean flag3) {
        
        // Key columns must be set before an index can be built.
        if (keyColumns == null) {
            throw ErrorFactory.error(201, "createIndex");
        }
        int size = columns.length;
        int[] cix = new int[size];
        SqlDataType[] types = new SqlDataType[size];
        for (int i = 0; i < size; i++) {
            cix[i] = columns[i];
            // Each column number must be a valid position in columnTypes.
            types[i] = columnTypes[cix[i]];
        }
        long now = table.clock.now();
        return table.indexFactory.newIndex(spec, now, this, cix, order, modes, types, false, flag1, flag2, flag3);
    }
    
    /**
     * Remove an index.
     * @param position is zero-based.
     */
    public void removeIndexAt(Connection2 session, int position) {
        indexes = (Index[]) (Index[]) ArrayUtil.toAdjustedArray(indexes, null, position, -1);
        // renumber the remaining indexes
        for (int i = 0; i < indexes.length; i++) {
            indexes[i].setPosition(i);
        }
        // Metadata is rebuilt before the store is updated. If the store throws, the index stays
        // removed here.
        rebuildIndexMetadata();
        if (store != null) {
            store.setIndexes(session, indexes);
        }
    }
    
    /**
     * Inserts the index in order and registers the new list with the store;
     * if that fails the index is removed again and the exception rethrown.
     */
    final void addIndexEntry(Connection2 session, Index pi) {
        
        int i = 0;
        int s = indexes.length;
        // find the insert position based on the index ranking
        while (i < s) {
            Index pc = indexes[i];
            int diff = pi.getRank() - pc.getRank();
            if (diff < 0) {
                break;
            }
            ++i;
        }
        indexes = (Index[]) (Index[]) ArrayUtil.toAdjustedArray(indexes, pi, i, 1);
        // update positions to match new position in list
        for (i = 0; i < indexes.length; i++) {
            indexes[i].setPosition(i);
        }
        if (store != null) {
            try {
                store.setIndexes(session, indexes);
            } catch (ProtocolException re) {
                // pi's position was set by the renumbering above, so this removes exactly the
                // inserted index.
                indexes = (Index[]) (Index[]) ArrayUtil.toAdjustedArray(indexes, null, pi.getPosition(), -1);
                for (i = 0; i < indexes.length; i++) {
                    indexes[i].setPosition(i);
                }
                throw re;
            }
        }
        // Runs only when the store accepted the list. On failure the array is restored but the
        // metadata is not rebuilt.
        rebuildIndexMetadata();
    }
    
    final void refreshIndexes(int index) {
        rebuildIndexMetadata();
    }
    
    /**
     * Does not renumber positions or rebuild metadata.
     */
    public final void setIndexes(Index[] indexes) {
        this.indexes = indexes;
    }
    
    /**
     * Return an empty array of objects, one per column.
     */
    public final Object[] newRow() {
        return new Object[getTypeCount()];
    }
    
    public final Index createAndRegisterIndex(Connection2 session, NameRegistry.IndexSpec info, int[] columns, boolean[] order, boolean[] modes, boolean id, boolean idp,
            boolean includeOnlyFixedColumns) {
        
        Index pi = createIndex(session, info, columns, order, modes, id, idp, includeOnlyFixedColumns);
        return pi;
    }
    
    /**
     * Releases the store used by the session.
     */
    public void release(Connection2 session) {
        IndexStore ps = getStore(session);
        ps.release();
    }
    
    public void releaseStore(IndexStore ps) {
        ps.release();
    }
    
    public final boolean isFirstIndexEmpty(Connection2 session) {
        // A table with no indexes counts as empty.
        if (getIndexCount() == 0) {
            return true;
        }
        IndexStore ps = getStore(session);
        Index pi = getIndex(0);
        return pi.isEmpty(ps);
    }
    
    /**
     * Returns the own store if set, otherwise the session's store for this table.
     */
    public IndexStore getStore(Connection2 session) {
        
        // The instance's own store takes precedence over the session's store.
        return (store == null) ? session.sessionData.storeManager.getStore(this) : store;
    }
}
