package com.ibm.fluidquery.googlebigqueryphoenix.sql;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.CharacterType;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.SqlDataType;

/**
 * Describes a column of a result: where it comes from, its data type and whether it takes nulls
 * and can be written.
 */
public class ColumnInfo
{
    private final String catalogName;
    private final String schemaName;
    private final String tableName;
    private final String columnName;
    private SqlDataType sqlType;
    /** The engine type code of the column's data type. */
    public int dataType;
    /**
     * New columns take nulls until setNullable(false), and writable starts false.
     */
    private boolean nullable = true;
    private boolean writable;

    public ColumnInfo(String catalogName, String schemaName, String tableName, String columnName) {
        this.catalogName = catalogName;
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.columnName = columnName;
    }

    public String getCatalogName() {
        return catalogName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public SqlDataType getSqlType() {
        return sqlType;
    }

    public void setSqlType(SqlDataType sqlType) {
        this.sqlType = sqlType;
        // dataType follows every call here, and a null type gives code 0. Assigning the public
        // field directly leaves it out of step with sqlType.
        this.dataType = sqlType == null ? 0 : sqlType.typeCode;
    }

    public boolean isNullable() {
        return nullable;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    public boolean isWritable() {
        return writable;
    }

    public void setWritable(boolean writable) {
        this.writable = writable;
    }

    /** Only character columns compared case-sensitively are case sensitive. */
    public boolean isCaseSensitive() {
        // A null or non-character type is reported as not case sensitive.
        return sqlType instanceof CharacterType && ((CharacterType) sqlType).getCollation().isCaseSensitive();
    }

    /** Every column but one of a large object type can be used in a WHERE clause. */
    public boolean isSearchable() {
        // A column whose type is null counts as searchable.
        return sqlType == null || !sqlType.isLarge();
    }
}
