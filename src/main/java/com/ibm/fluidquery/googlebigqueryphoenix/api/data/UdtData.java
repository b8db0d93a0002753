/*
 * Represents a named structured value whose fields live in the inherited entries map, keyed by
 * field name. It renders the fields as a name=value string, or as a tagged, count-prefixed byte
 * form with each field's name before its encoding. readColumns and writeColumns walk a metadata
 * path one entry per call, creating missing containers on the way and storing a value built from
 * one batch cell at the last entry. readColumnsFixed walks the same kind of path but removes the
 * field at its end. At each step, a UDT found where the metadata expects a Map is replaced by its
 * copy before the walk continues.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.data;

import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ByteBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.Batch;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaPath;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.SqlType;

public class UdtData extends ObjectValue {
    /**
     * These are the positions picked by getFirstField and getSecondField.
     */
    protected static final int INDEX_FIRST = 0;
    protected static final int INDEX_SECOND = 1;

    public UdtData(String name) {
        super(name);
    }

    public UdtData(String name, int capacity) {
        super(name, capacity);
    }

    @Override
    public SqlType getType() {
        return SqlType.UDT;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        // A field a holding the double 1.0 prints as u:UDT:{a=a:Double:1.0}. The name appears
        // twice because each child's toString starts with its own name, and null entries print as
        // Null.
        b.append(this.name).append(":UDT:{");
        boolean first = true;
        for (DataValue item : this.entries.values()) {
            if (first) {
                first = false;
            } else {
                b.append(',');
            }
            if (item == null) {
                b.append("Null");
            } else {
                b.append(item.name).append('=').append(item.toString());
            }
        }
        b.append('}');
        return b.toString();
    }

    @Override
    public void writeTo(ByteBuilder b) {
        // The layout is the tag byte, the entry count, then for each field the name length, the
        // name text and the field's own encoding. Unlike toString, this loop needs every entry to
        // be non-null.
        b.appendByte((byte) 85);
        b.appendInt(this.entries.size());
        for (DataValue item : this.entries.values()) {
            b.appendInt(item.name.length());
            b.appendText(item.name);
            item.writeTo(b);
        }
    }

    protected DataValue getFirstField() {
        // These take the entries at positions 0 and 1 in insertion order, or null if there are fewer.
        return this.entries.size() > INDEX_FIRST ? this.entries.values().toArray(new DataValue[0])[INDEX_FIRST] : null;
    }

    /**
     * Each call copies all the values into a new array just to pick one, so its cost grows with
     * the number of fields.
     */
    protected DataValue getSecondField() {
        return this.entries.size() > INDEX_SECOND ? this.entries.values().toArray(new DataValue[0])[INDEX_SECOND] : null;
    }

    public void putField(DataValue value) {
        this.entries.remove(1);
        // The key is the value's own name, so a field with an existing name replaces the previous
        // one.
        this.entries.put(value.name, value);
    }

    /**
     * Handles one step of the path: pos names the entry for this level, and the leaf value comes
     * from batch.rows[rowIndex][columnIndex]. For a two-entry path called with pos 0, entry 0
     * selects or creates the child, and the call with pos 1 on that child reaches the leaf branch.
     */
    @Override
    public boolean readColumns(MetaPath.MetaEntry[] metaEntries, int pos, Batch batch, int rowIndex, int columnIndex) {
        MetaPath.MetaEntry m;
        DataValue value;
        boolean updating = true;
        UdtData current = this;
        Object last = null;
        m = metaEntries[pos];
        int pos2 = pos + 1;
        if (pos2 != metaEntries.length) {
            value = current.get(m.name);
            // A missing intermediate field is created from the path entry's metadata and stored
            // before descending, so the walk never stops at an absent level.
            if (value == null) {
                value = ValueFactory.INSTANCE.createContainer(m);
                current.put(value);
            } else if (value.getType() == SqlType.UDT && m.type == SqlType.Map) {
                value = ((UdtData) value).copy();
                current.putOrRemove(value);
            }
            updating = value.readColumns(metaEntries, pos2, batch, rowIndex, columnIndex);
        } else {
            // The leaf value is named after the column spec, not the path entry, and the column
            // metadata picks its builder. Binary cells go to binaryValue, varchar cells go to
            // rawValue as the string, and all others go to forceValue with the metadata's type.
            ColumnMetadata columnMetadata = batch.columns[columnIndex];
            String val = columnMetadata.getColumnSpec().getName();
            Object columnValue = batch.rows[rowIndex][columnIndex];
            if (columnMetadata.isBinary()) {
                value = ValueFactory.INSTANCE.binaryValue(val, (com.ibm.fluidquery.googlebigqueryphoenix.api.type.BinaryData) columnValue);
            } else if (columnMetadata.isVarChar()) {
                value = ValueFactory.INSTANCE.rawValue(val, (String) columnValue);
            } else {
                value = ValueFactory.INSTANCE.forceValue(val, columnMetadata.getType(), columnValue);
            }
            current.putOrRemove(value);
        }
        // The leaf branch returns true; otherwise the result is whatever the child's call
        // returned.
        return updating;
    }

    /**
     * The walk is the same as in readColumns, except that the Map check is a separate if. A
     * container just created for a missing field is therefore also copied when it is a UDT under
     * Map metadata.
     */
    @Override
    public boolean writeColumns(MetaPath.MetaEntry[] metaEntries, int pos, Batch batch, int rowIndex, int columnIndex) {
        MetaPath.MetaEntry m;
        DataValue value;
        boolean updating = true;
        UdtData current = this;
        Object last = null;
        m = metaEntries[pos];
        int pos2 = pos + 1;
        if (pos2 != metaEntries.length) {
            value = current.get(m.name);
            if (value == null) {
                value = ValueFactory.INSTANCE.createContainer(m);
                current.put(value);
            }
            if (value.getType() == SqlType.UDT && m.type == SqlType.Map) {
                value = ((UdtData) value).copy();
                current.putOrRemove(value);
            }
            updating = value.writeColumns(metaEntries, pos2, batch, rowIndex, columnIndex);
        } else {
            ColumnMetadata columnMetadata = batch.columns[columnIndex];
            String val = columnMetadata.getColumnSpec().getName();
            Object columnValue = batch.rows[rowIndex][columnIndex];
            if (columnMetadata.isBinary()) {
                value = ValueFactory.INSTANCE.binaryValue(val, (com.ibm.fluidquery.googlebigqueryphoenix.api.type.BinaryData) columnValue);
            } else if (columnMetadata.isVarChar()) {
                value = ValueFactory.INSTANCE.rawValue(val, (String) columnValue);
            } else {
                value = ValueFactory.INSTANCE.forceValue(val, columnMetadata.getType(), columnValue);
            }
            current.putOrRemove(value);
        }
        return updating;
    }

    /**
     * Walks the path like readColumns but never creates fields or reads the batch cell; batch and
     * rowIndex are only passed down to the children.
     */
    @Override
    public boolean readColumnsFixed(MetaPath.MetaEntry[] metaEntries, int pos, Batch batch, int rowIndex) {
        int offset = 0;
        UdtData current = this;
        MetaPath.MetaEntry m = metaEntries[pos];
        int pos2 = pos + 1;
        DataValue value = current.get(m.name);
        // An absent field ends the walk with false and leaves this object unchanged.
        if (value == null) {
            return false;
        }
        boolean updating;
        // at the end of the path a non-map field is removed instead of descended into
        if (pos2 == metaEntries.length && value.getType() != SqlType.Map) {
            // Returns true only when a field with that name was present and so was removed.
            updating = current.entries.remove(value.name) != null;
        } else {
            // A UDT under Map metadata is swapped for its copy before descending, as in the other
            // walks.
            if (value.getType() == SqlType.UDT && m.type == SqlType.Map) {
                value = ((UdtData) value).copy();
                current.putOrRemove(value);
            }
            updating = value.readColumnsFixed(metaEntries, pos2, batch, rowIndex);
        }
        return updating;
    }
}
