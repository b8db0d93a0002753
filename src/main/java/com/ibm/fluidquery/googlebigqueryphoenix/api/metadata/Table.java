/*
 * Represents a table of a Database with its type, defaulting to TableType.TABLE, and loads its
 * column metadata lazily from a MetadataProvider. getFlatColumns builds on that list to produce a
 * depth-first list of every column and nested child column, cached after the first build. The
 * resolved flag changes only through markResolved.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.schematool.ColumnMetadata;

import java.util.ArrayList;
import java.util.List;

public class Table {
    private final Database database;
    private final String name;
    private final TableType type;
    private final boolean flagged;
    private ArrayList<ColumnMetadata> columns;
    private ArrayList<ColumnMetadata> flatColumns;
    private boolean resolved;

    public Table(Database database, String nativeName, boolean flagged) {
        this(database, nativeName, flagged, TableType.TABLE);
    }

    public Table(Database database, String nativeName, boolean flagged, TableType type) {
        this.database = database;
        this.name = nativeName;
        this.type = type;
        this.columns = null;
        this.flatColumns = null;
        this.resolved = false;
        this.flagged = flagged;
    }

    public String getName() {
        return this.name;
    }

    public void markResolved() {
        this.resolved = true;
    }

    public boolean isResolved() {
        return this.resolved;
    }

    public TableType getType() {
        return this.type;
    }

    public Database getDatabase() {
        return this.database;
    }

    public List<ColumnMetadata> getColumns(MetadataProvider metadataProvider) {
        if (columns != null) {
            return columns;
        }
        // A provider result, even an empty one, is kept; setColumns can replace it but does not
        // clear a flat list already built from the old one.
        columns = metadataProvider.getColumns(this);
        return columns;
    }

    public boolean isFlagged() {
        return flagged;
    }

    @Override
    public String toString() {
        return name + " (" + this.type.toString() + ')';
    }

	public void setFlatColumns(ArrayList<ColumnMetadata> flatColumns) {
		this.flatColumns = flatColumns;
	}

	public void setColumns(ArrayList<ColumnMetadata> columns) {
		this.columns = columns;
	}

	/**
	 * Parents come before their children. Example: top-level columns a and b, where b has children
	 * c and d and d has child e, give a, b, c, d, e.
	 */
	public ArrayList<ColumnMetadata> getFlatColumns(MetadataProvider provided)  throws PhoenixException {
		if (flatColumns != null) {
            return flatColumns;
        }
		if (null== columns) {
			// Called only for its side effect of filling the columns field; the returned list is
			// not used.
			this.getColumns(provided);
		}
		flatColumns = new ArrayList<ColumnMetadata>();
        for (ColumnMetadata cm: columns) {
			if (cm.ensureChildColumns().isEmpty()) {
				flatColumns.add(cm);
			} else {
				this.addColumnTree(cm);
			}
		}
		return flatColumns;
	}

	/**
	 * Adds cm first, then adds leaf children directly and recurses into children that have
	 * children of their own.
	 */
	private void addColumnTree(ColumnMetadata cm) {
		flatColumns.add(cm);
		for (ColumnMetadata c: cm.ensureChildColumns()) {
			if (c.ensureChildColumns().isEmpty()) {
				flatColumns.add(c);
			} else {
				this.addColumnTree(c);
			}
		}
	}
}
