/*
 * Mutable description of one result column. Its public fields are read directly by other classes
 * and also through accessors. reset restores the flags and text fields to defaults. setType fills
 * display size, precision, scale and data kind from BaseData.getTypeInfo, leaving a field
 * unchanged wherever the table gives -1. createValue picks the converter for the column's data: an
 * assigned transliterator first, otherwise one built from encodingName.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Properties;

import com.ibm.fluidquery.googlebigqueryutil.BaseConverter;
import com.ibm.fluidquery.googlebigqueryutil.ConversionException;

public class ColumnInfo implements ColumnType {
private static String footprint =
    "$Revision$";

    public String catalogName;
    public String label;
    public String name;
    public int type;
    public int displaySize;
    public int precision;
    public int scale;
    public String typeName;

    public String tableName;
    public String schemaName;
    public boolean key;
    public boolean autoIncrement = false;
    public boolean currency;
    public boolean caseSensitive;
    public boolean searchable;
    public boolean signed;
    public int nullable;
    public boolean isReadOnly;
    public boolean writable;
    public int searchability;
    /**
     * These values are compared against searchability; ColumnDescriptors.applyColumnRules marks
     * visible, non-LOB columns of kind 3 or 4 as unsupported.
     */
    public static final int KIND_ONE = 1;
    public static final int KIND_TWO = 2;
    public static final int KIND_THREE = 3;
    public static final int KIND_FOUR = 4;

    public boolean hidden;
    public boolean selectable;
    public boolean unsupported;
    public int dataKind;

    public BaseConverter transliterator;
    public String encodingName;

    /**
     * boolean flag to indicate if fields in this object have been
     * resolved to a final value.
     */
    public boolean resolved;


    public ColumnInfo(int type) {
        // reset runs first so that any field for which getTypeInfo gives -1 keeps reset's default
        // of 0.
        reset();
        setType(type);
    }

    public ColumnInfo() {
	reset();
    }

    /**
     * type, dataKind, autoIncrement, currency, transliterator and encodingName are not touched
     * here, so they keep earlier values across a reset.
     */
    public void reset() {
	this.catalogName = "";
	this.label = null;
	this.name = null;
	this.typeName = "";
	this.schemaName = "";
	this.tableName = "";

	this.key = false;
	this.caseSensitive = false;
	this.searchable = false;
	this.signed = false;
	this.writable = true;
	this.isReadOnly = false;
	this.nullable = ResultSetMetaData.columnNullableUnknown;
	// The default of 4 equals KIND_FOUR, so a column whose searchability is never set is marked
	// unsupported by applyColumnRules unless it is hidden or a LOB type.
	this.searchability = 4;

	this.hidden = false;
	this.displaySize = 0;
	this.precision = 0;
	this.scale = 0;
	this.selectable = true;
	this.unsupported = false;

	this.resolved = false;
    }

    public boolean isCaseSensitive() throws SQLException {
        return this.caseSensitive;
    }

    public void setType(int type) {
	this.type = type;
	// The info array holds display size, precision, scale and data kind at indexes 0 to 3, and -1
	// means no value.
	int[] info = BaseData.getTypeInfo(this.type);
	if (info[0] != -1) this.displaySize = info[0];  // Column display size
	if (info[1] != -1) this.precision = info[1];  // Column precision
	if (info[2] != -1) this.scale = info[2];  // Column scale
	if (info[3] != -1) this.dataKind = info[3];  // Data kind
    }

    @Override
    public BaseConverter createValue(Properties props) {
        BaseConverter xlit = null;

        if (this.transliterator != null)
            xlit = this.transliterator;

        else if (this.encodingName != null) {
            // A ConversionException is swallowed, so a failed lookup returns null, just as when
            // neither a transliterator nor an encoding is set.
            try {
                xlit = BaseConverter.getConverter(this.encodingName, props);
            }
            catch (ConversionException e) {
            }
        }

        return xlit;
    }

    /**
     * return code page for Export options; not known here
     */
    public String getExportColumnCodePage() {
        return "unknown";
    }

    public int getRadix() {
        return 0;
    }

    @Override
    public int getScale() {
	return this.scale;
    }

    @Override
    public int getSqlType() {
	return this.type;
    }

    @Override
    public int getPrecision() {
	return this.precision;
    }

    /**
     * Column size is the precision itself.
     */
    public int getColumnSize() {
	return this.precision;
    }

    public String getTypeName() {
	return this.typeName;
    }

    public int getDisplaySize() {
	return this.displaySize;
    }

    public int getType() {
	return this.type;
    }

    public boolean isKey() {
	return this.key;
    }

    public void setKey(boolean key) {
	this.key = key;
    }

    public boolean isSearchable() {
	return this.searchable;
    }

    public boolean isSigned() {
	return this.signed;
    }

    public int getNullable() {
	return this.nullable;
    }

    public boolean isReadOnly() {
	return this.isReadOnly;
    }

    public boolean isWritable() {
	return this.writable;
    }

    public int getSearchable() {
	return this.searchability;
    }

    public boolean isSelectable() {
        return this.selectable;
    }

}
