package com.ibm.fluidquery.googlebigqueryphoenix.sql;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.lib.ColumnMap;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.SqlDataType;

/**
 * A table of rows a statement materialized, held in its store while the statement runs.
 */
public class TempTable extends TableDefinition
{
    private final Storage.IndexSpec name;
    private int[] keys;

    /**
     * @param database the database of the session
     * @param name the name of the table
     * @param indexType the kind of its primary index
     * @param types the types of its columns
     * @param columns its columns by name, in order
     * @param keys the columns of its primary index
     */
    public TempTable(Connection2.Database database, Storage.IndexSpec name, int indexType, SqlDataType[] types,
            ColumnMap columns, int[] keys) {
        this.name = name;
        this.keys = keys;
        // Columns are copied in the map's order, and each entry must be a ColumnDef or the cast
        // fails.
        for (int i = 0; i < columns.size(); i++) {
            this.columns.add((ColumnDef) columns.get(i));
        }
    }

    /** Orders the rows of the table by the given columns. */
    public void setSortColumns(Connection2 session, int[] sortColumns) {
        // The sort columns replace the primary index columns as the table's key.
        this.keys = sortColumns;
    }

    @Override
    protected int[] keyColumns() {
        // With no keys, the definition's own key columns apply.
        return keys == null ? super.keyColumns() : keys;
    }

    @Override
    public String toString() {
        return name.name;
    }
}
