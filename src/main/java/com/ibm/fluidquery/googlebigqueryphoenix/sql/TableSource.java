package com.ibm.fluidquery.googlebigqueryphoenix.sql;

import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.AbstractMetaDatabase;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.TableMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.persist.IndexStore;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.SqlDataType;

import java.util.Arrays;

/**
 * A table of the service as the engine reads it: the adapter's metadata of the table and the
 * engine's columns for it.
 */
public class TableSource extends TableDefinition
{
    /** The adapter's metadata of the table. */
    public final TableMetadata metadata;
    /** The adapter's metadata of the table. */
    public final TableMetadata table;
    public SqlDataType[] columnTypes = new SqlDataType[0];
    /**
     * The number of columns added; after reserve the arrays can be longer than this.
     */
    public int columnCount;
    /** For each column its position in the adapter's metadata of the table. */
    public int[] columnIndexes = new int[0];
    /** The id of the table's store. */
    public final int storageId;
    /** The id of the last row read, for tables whose rows have ids. */
    long lastRowId;

    /** The table with the columns of the adapter's metadata. */
    public TableSource(TableMetadata table) {
        this.metadata = table;
        this.table = table;
        this.storageId = getId();
        // Sized once up front, so the adds below do not copy the arrays for every column.
        reserve(table.getColumnCount());
        for (int i = 0; i < table.getColumnCount(); i++) {
            addColumn(table.getColumn(i));
        }
    }

    /**
     * A table whose columns are added one by one, as the native metadata of a result is built.
     *
     * @param reader the native metadata the table belongs to
     * @param key the key of the table in that metadata
     * @param table the adapter's metadata of the table
     */
    public TableSource(AbstractMetaDatabase reader, KeyBuilder.Key key, TableMetadata table) {
        this.metadata = table;
        this.table = table;
        // This constructor adds no columns; the caller adds them through addColumn as it builds
        // the metadata.
        this.storageId = getId();
    }

    /** Makes room for the given number of columns. */
    public void reserve(int count) {
        // Only grows; a smaller count leaves the arrays as they are. Entries past columnCount are
        // unused.
        if (columnTypes.length < count) {
            columnTypes = Arrays.copyOf(columnTypes, count);
            columnIndexes = Arrays.copyOf(columnIndexes, count);
        }
    }

    /** Adds a column of the native metadata of a result. */
    public void addColumn(AbstractMetaDatabase reader, KeyBuilder.Key key, ColumnMetadata column) {
        addColumn(column);
    }

    private void addColumn(ColumnMetadata column) {
        // The type comes from the column's type code and SQL width only.
        SqlDataType type = SqlDataType.getDataType(column.getType().getTypeCode(), column.getSqlWidth(), 0, -1);
        reserve(columnCount + 1);
        columnTypes[columnCount] = type;
        // Columns are added in metadata order, so each column's index is its own position.
        columnIndexes[columnCount] = columnCount;
        columns.add(new ColumnDef(column.getName(), type));
        columnCount++;
    }

    public ColumnDef getColumnDef(int i) {
        return getColumn(i);
    }

    public Storage.IndexSpec getIndexSpec() {
        return new Storage.IndexSpec(metadata.getName());
    }

    /** The store of the table's rows. */
    public synchronized IndexStore openStore(Connection2 session) {
        // The first call makes the store and later calls return the same one. The session argument
        // does not pick the store.
        if (store == null) {
            store = new IndexStore(this);
        }
        return store;
    }

    /** Counts a row read from the service as one the statement produced. */
    public void checkRow(Connection2 session, Object[] row) {
        // Counts against the given session's state; the row itself is not looked at.
        session.state.rowCount++;
    }

    public void trackRowId(long rowId) {
        this.lastRowId = rowId;
    }
}
