package com.ibm.fluidquery.googlebigqueryphoenix.sql.result;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.ColumnInfo;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.rowio.RowReader;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.rowio.RowWriter;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.SqlDataType;

import java.io.IOException;

/**
 * The columns of a result, or the parameters of a statement: their data types, names, labels and
 * descriptions, and for parameters whether they take nulls and their modes.
 */
public final class ResultMetadata
{
    public SqlDataType[] columnTypes;
    public String[] columnNames;
    public String[] columnLabels;
    public ColumnInfo[] columns;
    /** For each column, its position in the row it was taken from. */
    public int[] columnIndexes;
    public byte[] nullableFlags;
    public byte[] searchableFlags;
    /** Parameter modes, as in {@link java.sql.ParameterMetaData}. */
    public byte[] paramModes;

    private int columnCount;
    /** Columns past the visible ones, kept in rows for the engine's own use. */
    private int extendedColumnCount;

    /**
     * Types and base indexes are sized for every column, the extended ones too. Names, labels,
     * descriptions and flags cover only the visible ones.
     */
    private ResultMetadata(int columnCount, int extendedColumnCount) {
        this.columnCount = columnCount;
        this.extendedColumnCount = extendedColumnCount;
        this.columnTypes = new SqlDataType[extendedColumnCount];
        this.columnNames = new String[columnCount];
        this.columnLabels = new String[columnCount];
        this.columns = new ColumnInfo[columnCount];
        this.columnIndexes = new int[extendedColumnCount];
        this.nullableFlags = new byte[columnCount];
        this.searchableFlags = new byte[columnCount];
        this.paramModes = new byte[columnCount];
    }

    /** Metadata of the given number of columns, to be filled in. */
    public static ResultMetadata create(int columnCount) {
        // With no extended columns, both counts are the same.
        return new ResultMetadata(columnCount, columnCount);
    }

    /** Metadata of the given number of columns and no names: that of update counts. */
    public static ResultMetadata empty(int columnCount) {
        return create(columnCount);
    }

    /**
     * Metadata of columns of the given types.
     *
     * @param types the data types, of all columns, the extended ones last
     * @param baseColumnIndexes for each column its position in the rows it comes from, or null
     * @param columnCount the number of visible columns
     * @param extendedColumnCount the number of all columns
     */
    public static ResultMetadata create(SqlDataType[] types, int[] baseColumnIndexes, int columnCount,
            int extendedColumnCount) {
        ResultMetadata md = new ResultMetadata(columnCount, extendedColumnCount);
        // types must hold at least extendedColumnCount entries. With null baseColumnIndexes every
        // index stays 0.
        System.arraycopy(types, 0, md.columnTypes, 0, extendedColumnCount);
        if (baseColumnIndexes != null) {
            System.arraycopy(baseColumnIndexes, 0, md.columnIndexes, 0, extendedColumnCount);
        }
        return md;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public int columnCount() {
        return columnCount;
    }

    /**
     * Returns the array itself, so changes made by the caller show in this metadata.
     */
    public SqlDataType[] getColumnTypes() {
        return columnTypes;
    }

    /**
     * Completes what its maker left out: column descriptions from the names and types, names from
     * the descriptions, labels from the names, and nullability from the descriptions.
     */
    public void prepareData() {
        for (int i = 0; i < columnCount; i++) {
            if (columns[i] == null) {
                // A column with no description gets one built from its name, type and nullable
                // flag. One given without a type takes the column's type below.
                columns[i] = new ColumnInfo(null, null, null, columnNames[i]);
                columns[i].setSqlType(columnTypes[i]);
                columns[i].setNullable(nullableFlags[i] != 0);
            }
            if (columns[i].getSqlType() == null) {
                columns[i].setSqlType(columnTypes[i]);
            }
            // Names are taken from descriptions before labels fall back to names, so a column
            // given only a description still gets a label.
            if (columnNames[i] == null) {
                columnNames[i] = columns[i].getColumnName();
            }
            if (columnLabels[i] == null) {
                columnLabels[i] = columnNames[i];
            }
        }
    }

    void write(RowWriter out) {
        // Fills in descriptions, names and labels first, so the loop below finds every description
        // non-null.
        prepareData();
        out.writeInt(columnCount);
        out.writeInt(extendedColumnCount);
        // The order of fields here must match read exactly. Types go out for all columns,
        // descriptions only for visible ones.
        for (int i = 0; i < extendedColumnCount; i++) {
            SqlDataType type = columnTypes[i];
            out.writeInt(type.typeCode);
            out.writeLong(type.precision);
            out.writeInt(type.scale);
            out.writeInt(type.getUserTypeId());
            out.writeInt(columnIndexes[i]);
        }
        for (int i = 0; i < columnCount; i++) {
            ColumnInfo c = columns[i];
            out.writeString(columnLabels[i]);
            out.writeString(columnNames[i]);
            out.writeString(c.getCatalogName());
            out.writeString(c.getSchemaName());
            out.writeString(c.getTableName());
            // Bit 1 is nullable and bit 2 writable; read unpacks the same bits.
            out.writeByte((c.isNullable() ? 1 : 0) | (c.isWritable() ? 2 : 0));
            out.writeByte(nullableFlags[i]);
            out.writeByte(searchableFlags[i]);
            out.writeByte(paramModes[i]);
        }
    }

    static ResultMetadata read(RowReader in) throws IOException {
        int count = in.readInt();
        // Java evaluates arguments left to right, so the visible count is read before the extended
        // count, in the order write sent them.
        ResultMetadata md = new ResultMetadata(count, in.readInt());
        for (int i = 0; i < md.extendedColumnCount; i++) {
            int typeCode = in.readInt();
            long precision = in.readLong();
            int scale = in.readInt();
            // The fourth int, the user type id, is read last among the arguments, matching its
            // place after scale in write.
            md.columnTypes[i] = SqlDataType.getDataType(typeCode, precision, scale, in.readInt());
            md.columnIndexes[i] = in.readInt();
        }
        for (int i = 0; i < count; i++) {
            md.columnLabels[i] = in.readString();
            md.columnNames[i] = in.readString();
            String catalog = in.readString();
            String schema = in.readString();
            // The table name is read here, after catalog and schema, which keeps to the write
            // order.
            ColumnInfo c = new ColumnInfo(catalog, schema, in.readString(), md.columnNames[i]);
            int flags = in.readByte();
            c.setNullable((flags & 1) != 0);
            c.setWritable((flags & 2) != 0);
            c.setSqlType(md.columnTypes[i]);
            md.columns[i] = c;
            md.nullableFlags[i] = (byte) in.readByte();
            md.searchableFlags[i] = (byte) in.readByte();
            md.paramModes[i] = (byte) in.readByte();
        }
        return md;
    }
}
