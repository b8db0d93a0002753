/*
 * Keeps a row's named child values with three status bits and moves data between them and a Batch.
 * readColumns and writeColumns use up one MetaEntry per call. While entries remain, they descend
 * into a child container, creating it or swapping in a copy of a UDT. At the last entry they
 * convert one batch cell into a value and store it. readColumnsFixed walks the same kind of path
 * but removes a value instead, and writeTo and toString render the children in the order that
 * entries gives them.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.data;

import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ByteBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.Batch;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaPath.MetaEntry;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.FieldKey;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.BinaryValue;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.SqlType;

/**
 * A row of named values, with cached, dirty and deleted flags.
 */
public class Row extends ObjectValue {

	/**
	 * Bit set with 1 for cached, 2 for dirty and 4 for deleted; each setter changes only its own
	 * bit, so flags 3 followed by setDirty(false) gives 3 & ~2 = 1, still cached.
	 */
	private int flags;
	
	public Row() {
		super(null);
		flags = 0;
	}

	@Override
    public SqlType getType() {
	    return SqlType.Row;
    }
	
	
	public void setCached(boolean cached)
	{
		flags = cached ? flags | 1 : flags & ~1;
	}
	
	public boolean isCached()
	{
		return (flags & 1) != 0;
	}
	
	public void setDirty(boolean dirty)
	{
		flags = dirty ? flags | 2 : flags & ~2;
	}
	
	public boolean isDirty()
	{
		return (flags & 2) != 0;
	}
	
	public void setDeleted(boolean deleted)
	{
		flags = deleted ? flags | 4 : flags & ~4;
	}
	
	public boolean isDeleted()
	{
		return (flags & 4) != 0;
	}

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(name).append(":Row:{");

        boolean first = true;
        for(DataValue value: entries.values()) {
            if (first) {
                first = false;
            } else {
                sb.append(',');
            }
            // Null children are printed as null, giving for example name:Row:{a,null}.
            sb.append(value == null ? "null" : value.toString());
        }
        sb.append('}');
        return sb.toString();
    }

    @Override
    public void writeTo(ByteBuilder builder) {
        // Encoding is the tag 'R', the entry count, then for each entry the name's
        // String.length(), the name text and the value's own encoding.
        builder.appendByte((byte)'R');
        builder.appendInt(entries.size());
        for(DataValue value: entries.values()) {
            builder.appendInt(value.name.length());
            builder.appendText(value.name);
            value.writeTo(builder);
        }
    }

    @Override
    public boolean readColumns(MetaEntry[] path, int pathIndex, Batch batch, int i, final int columnCount) {
        boolean result = true;
        
        MetaEntry pme= path[pathIndex];  // parent map entry
        ++pathIndex;
        // pathIndex has already been advanced, so equality with path.length means pme is the last
        // entry and the step stores a field.
        if (pathIndex != path.length) {
            // next is a map 
            DataValue dv= this.get(pme.name);
            if (dv == null) {
                dv= ValueFactory.INSTANCE.createContainer(pme);
                this.put(dv);
            }
            else if (dv.getType () == SqlType.UDT
                     && pme.type == SqlType.Map) {
                // An existing UDT reached through a Map entry is replaced by its copy before
                // descending, so the recursive call writes into the copy now held by this row, not
                // into the instance found there.
                UdtData u= (UdtData) dv;
                dv= u.copy();
                this.putOrRemove(dv);
            }
            // Only this branch can change result; the field branch always returns true.
            result= dv.readColumns(path, pathIndex, batch, i, columnCount);
        }
        else {
            // next is a field
            Object value= batch.rows[i][columnCount];
            ColumnMetadata mde= batch.columns[columnCount];
            String fldname= mde.getColumnSpec().getName ();
            // A generated column-spec name is replaced by the column metadata name; the field name
            // never comes from pme.
            if (FieldKey.isGeneratedName(fldname)) {
                fldname= mde.getName ();
            }
            DataValue dv;

            // Conversion follows the column kind: binary cells are cast to BinaryValue, VARCHAR
            // cells to String, and any other cell is forced to the column's SQL type.
            if (mde.isBinary()) {
                dv= ValueFactory.INSTANCE.binaryValue(fldname, (BinaryValue) value);
            }
            else if (mde.isVarChar()) {
                dv= ValueFactory.INSTANCE.rawValue(fldname, (String)value);
            }
            else {
                dv= ValueFactory.INSTANCE.forceValue(fldname, mde.getType(), value);
            }
            this.putOrRemove(dv);
        }
        return result;
    }

    @Override
    public boolean writeColumns(final MetaEntry[] path, final int pathIndex, final Batch batch, final int modifiedColumnIndex, final int originalColumnIndex) {

        boolean result= true;
        Row v= this;
        MetaEntry pme= path[pathIndex];  // parent map entry
        // Unlike readColumns, pathIndex stays unchanged and the next level receives pathIndex + 1.
        final int nextIndex = pathIndex + 1;
        if (nextIndex != path.length) {
            // next is a map 
            DataValue dv= v.get(pme.name);
            if (dv == null) {
                dv= ValueFactory.INSTANCE.createContainer(pme);
                v.put(dv);
            }
            else if (dv.getType () == SqlType.UDT
                     && pme.type == SqlType.Map) {
                UdtData u= (UdtData) dv;
                dv= u.copy();
                v.putOrRemove(dv);
            }
            result= dv.writeColumns(path, nextIndex, batch, modifiedColumnIndex, originalColumnIndex);
        }
        else {
            // next is a field
            Object value= batch.rows[modifiedColumnIndex][originalColumnIndex];
            ColumnMetadata mde= batch.columns[originalColumnIndex];
            String fldname= mde.getColumnSpec().getName();
            if (FieldKey.isGeneratedName(fldname)) {
                fldname= mde.getName();
            }
            DataValue dv;

            if (mde.isBinary()) {
                dv= ValueFactory.INSTANCE.binaryValue(fldname, (BinaryValue) value);
            }
            else if (mde.isVarChar()) {
                dv= ValueFactory.INSTANCE.rawValue(fldname, (String)value);
            }
            else {
                dv= ValueFactory.INSTANCE.forceValue(fldname, mde.getType(), value);
            }
            v.putOrRemove(dv);
        }
        return result;
    }

    @Override
    public boolean readColumnsFixed(MetaEntry[] path, final int pathIndex, Batch batch, int rowIndex) {

    	// Stays false when the non-leaf path reaches no existing value.
    	boolean result= false;
    	Row v= this;
        final MetaEntry pe= path[pathIndex];  // parent entry
        // Looked up before the branch: at a non-leaf entry it is the container to descend into,
        // and at the leaf it is the map or value to remove.
        DataValue dv= v.get(pe.name);
        final int nextIndex= pathIndex + 1;
        if (nextIndex != path.length) {
            // next is a collection, possibly within UDT
        	if (dv != null) {
	            if (dv.getType () == SqlType.UDT
	                && pe.type == SqlType.Map) {
	                UdtData u= (UdtData) dv;
	                dv= u.copy();
	                v.putOrRemove(dv); // put new copy
	            }
	            result= dv.readColumnsFixed(path, nextIndex, batch, rowIndex);
	            // A list left with no items after the nested removal is dropped from this row's
	            // entries.
	            if (dv.getType() == SqlType.List) {
	                ListValue lv= (ListValue)dv;
	                if (lv.items.isEmpty()) {
	                    v.entries.remove(dv.name); // remove if empty
	                }
	            }
        	}
        }
        else {
            // next is a field, possibly within UDT
            if (pe.type == SqlType.Map) {
            	// At a leaf map entry, the cell of the row at column nextIndex is the key removed
            	// from the map; an absent map yields false.
            	MapValue mv = (MapValue)dv;
                result= mv != null && mv.remove(batch.rows[rowIndex][nextIndex]);
            }
            else {
            	// An absent dv leaves the result false.
            	result= dv != null && v.entries.remove (dv.name) != null;
            }
        }
        return result;
    }

}
