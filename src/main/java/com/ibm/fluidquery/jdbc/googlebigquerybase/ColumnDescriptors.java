/*
 * Holds a result's column descriptions in a growable array with 1-based access, plus counts and
 * name lookups derived from it lazily. add appends a column and invalidates the cached counts.
 * getCount and isVisibleIndex recompute the counts on demand in one pass over the columns.
 * findColumn matches labels first and then names, ignoring case, and caches each hit under the
 * exact string asked for. reset empties the list logically but keeps the array; applyColumnRules
 * flags columns as unsupported or hidden and then forces a recount.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.util.HashMap;

public class ColumnDescriptors {

private static String footprint =
    "$Revision$";

    static final int INITIAL_CAPACITY = 16;

    private ColumnInfo[] columns;
    private int count = 0;

    public static final int COUNT_ALL = 0;
    public static final int COUNT_VISIBLE = 1;
    public static final int COUNT_HIDDEN = 2;
    public static final int COUNT_UNSUPPORTED = 3;
    public static final int COUNT_KEYS = 4;

    // cached counts
    private boolean countsValid = false;
    private int visibleCount;
    private int hiddenCount;
    private int totalCount;
    private int unsupportedCount;
    private int keyCount;


    // hashtables for column lookup by name and label
    private HashMap labelIndex;
    private HashMap nameIndex;

    public ColumnDescriptors() {
	this.columns = new ColumnInfo[INITIAL_CAPACITY];
    }

    public void add(ColumnInfo column) {
	//~ if we need more room, reallocate the table
	if (this.count == this.columns.length - 1) {
	    ColumnInfo[] oldColumns = this.columns;
	    this.columns = new ColumnInfo[this.columns.length * 2];
	    System.arraycopy(oldColumns, 0, this.columns, 0, oldColumns.length);
	}

	//~ add the column to the table
	this.columns[this.count++] = column;
        this.countsValid = false;
    }

    public int getCount(int option) {
	if (!this.countsValid)
	    computeCounts();

	switch (option) {
	case COUNT_VISIBLE:
	    return this.visibleCount;
	case COUNT_HIDDEN:
	    return this.hiddenCount;
	case COUNT_UNSUPPORTED:
	    return this.unsupportedCount;
	case COUNT_ALL:
	    return this.totalCount;
	case COUNT_KEYS:
	    return this.keyCount;
	}

	// An unknown option yields 0.
	return 0;
    }

    private void computeCounts() {
	this.totalCount = this.count;
	this.hiddenCount = 0;
	this.visibleCount = 0;
	this.unsupportedCount = 0;
	this.keyCount = 0;

	for (int i = 0; i < this.totalCount; i++) {
	    ColumnInfo column = this.columns[i];

	    // Hidden and visible counts split all columns between them. Unsupported columns are
	    // counted whether hidden or not, but keys only when visible.
	    if (column.hidden)
		this.hiddenCount++;

	    else 
		this.visibleCount++;

	    if (column.unsupported)
		this.unsupportedCount++;

	    if (column.isKey() && !column.hidden)
		this.keyCount++;
	}

	this.countsValid = true;
    }

    public ColumnInfo getColumn(int index) {
	// index is 1 based
	return this.columns[index - 1];
    }

    public ColumnInfo[] getColumns() {
        return(this.columns);
    }

    public void setColumns(ColumnInfo[] columns) {
        this.columns = columns;                                          

    }

    public boolean isVisibleIndex(int columnNumber) {
        if (!this.countsValid)
            computeCounts();

	// Only the range 1..visibleCount is checked: with 5 columns of which 2 are hidden, any index
	// above 3 is reported as not visible.
	if (columnNumber <= 0 || columnNumber > this.visibleCount)
	    return false;
        
	return true;
    }

    public int findColumn(String columnName) {
	if (columnName == null) return 0;

	int count = this.count;

	if (this.labelIndex == null) {
	    this.labelIndex = new HashMap(count);
	}

	else {
	    // Cache keys are the exact strings asked for, so "NAME" and "name" get separate entries
	    // even though both match the same column.
	    Object labelColumn = labelIndex.get(columnName);
	    if (labelColumn != null)
		return ((Integer) labelColumn).intValue();
	}

	for (int i = 0; i < count; i++) {
	    if (columnName.equalsIgnoreCase(this.columns[i].label)) {
		this.labelIndex.put(columnName, new Integer(i + 1));
		return (i + 1);
	    }
	}

	// Names are searched only after no label matched, so a label match wins over an earlier column
	// whose name matches.
	if (this.nameIndex == null) {
	    this.nameIndex = new HashMap(count);
	}

	else {
	    Object nameColumn = nameIndex.get(columnName);
	    if (nameColumn != null)
		return ((Integer) nameColumn).intValue();
	}

	for (int i = 0; i < count; i++) {
	    if (this.columns[i].name.equalsIgnoreCase(columnName)) {
		this.nameIndex.put(columnName, new Integer(i + 1));
		return (i + 1);
	    }
	}

	// not found: return 0 and leave it to the caller

        return 0;
    }

    /**
     * The count and the lookup caches are cleared; the array stays.
     */
    public void reset() {
	// Only the count drops to 0; the old entries stay in the array and are overwritten by later
	// adds.
	if (this.columns != null) {
	    this.count = 0;
	}

	this.labelIndex = null;
	this.nameIndex = null;

        this.countsValid = false;
    }

    public void invalidateCounts() {
        this.countsValid = false;
    }

    public void applyColumnRules(int start_column_visible, 
				 boolean hidden_flag, 
				 AbstractConnectionImpl conn) {
	int index;
	totalCount = this.count;

	// start_column_visible is 1-based, and every column from there to the end is processed. The
	// unsupported check runs before the hiding, so a column hidden in this same call can still be
	// marked unsupported.
	for (index = (start_column_visible - 1); index < totalCount; index++) {
	    ColumnInfo column = this.columns[index];

	    if ((column.getSearchable() == ColumnInfo.KIND_FOUR) || 
		(column.getSearchable() == ColumnInfo.KIND_THREE)) {
		if (!column.hidden && !conn.isLobType(column.dataKind)) {
		    column.unsupported = true;
		}
	    }

	    if (hidden_flag)
		column.hidden = true;
	}

	countsValid = false;
    }
}
