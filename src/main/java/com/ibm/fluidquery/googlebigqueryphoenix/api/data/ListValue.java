/*
 * Holds an ordered list of child values, some of which may be null, and serialises it as an 'L'
 * tag, the item count, and then each item in order, with null items written as the null marker.
 * readColumns and writeColumns walk a MetaPath one entry per nesting level. At each level the row
 * column matching that level holds the item's position, and the last key column holds the position
 * of the terminal value. New positions are written back into the batch row so that later columns
 * of the same row land in the same item. readColumnsFixed removes the item at the final path
 * position and drops nested lists it leaves empty.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.data;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ByteBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.Batch;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaPath;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.BinaryData;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.SqlType;

public class ListValue extends ArrayValue {
	public ListValue(String name) {
		super(name);
	}

	@Override
	public SqlType getType() {
		return SqlType.List;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(this.name).append(':').append(SqlType.List.name()).append(":[");
		boolean first = true;
		// Null items print as Null so that the positions of the other items stay visible in the
		// text.
		for (DataValue val : getItems()) {
			if (first) {
				first = false;
			} else {
				sb.append(',');
			}
			if (val == null) {
				sb.append("Null");
			} else {
				sb.append(val.toString());
			}
		}
		sb.append(']');
		return sb.toString();
	}

	@Override
	public void writeTo(ByteBuilder bb) {
		bb.appendByte((byte) 'L');
		bb.appendInt(this.size());
		for (DataValue dv : getItems()) {
			if (dv == null) {
				NullValue.writeNull(bb);
			} else {
				dv.writeTo(bb);
			}
		}
	}

	/**
	 * An index equal to the current size appends; any smaller index shifts the existing items one
	 * place to the right.
	 */
	public void insert(DataValue nv, int index) {
		if (index == items.size()) {
			items.add(nv);
			return;
		}
		items.add(index, nv);
	}

	/**
	 * A null pos appends and returns the new last index. Otherwise the list is padded with nulls
	 * up to pos, and the slot at pos is replaced; for example, size 2 and pos 4 adds nulls at 2, 3
	 * and 4, sets slot 4 and returns 4.
	 */
	public int addItem(DataValue nv, Integer pos) {
		if (pos == null) {
			items.add(nv);
			return items.size() - 1;
		}
		while (items.size() <= pos)
			items.add(null);
		items.set(pos, nv);
		return pos;
	}

	public void removeAt(int pos) {
		items.remove(pos);
	}

	/**
	 * Returns true only when no path entry from index onward is a List or a Map, meaning that
	 * everything below this level is a plain value.
	 */
	private boolean isScalarTail(MetaPath.MetaEntry[] path, int index) {
		boolean scalar = true;
		for (int k = index, len = path.length; k < len; k++) {
			SqlType st = path[k].type;
			if (st == SqlType.List || st == SqlType.Map) {
				scalar = false;
				break;
			}
		}
		return scalar;
	}

	/**
	 * Negative positions raise error 9979 and positions past the end raise 9980; a position equal
	 * to the size is accepted so that a value can be appended.
	 */
	private void checkIndex(ListValue lv, Integer idx) throws PhoenixException {
		if (idx < 0)
			throw PhoenixError.createErrorByCode(9979);
		if (idx > lv.items.size())
			throw PhoenixError.createErrorByCode(9980);
	}

	/**
	 * Places one column value of row inx into this list, creating intermediate containers as
	 * needed. Positional columns are skipped at the terminal level because they only carry item
	 * positions.
	 */
	@Override
	public boolean readColumns(MetaPath.MetaEntry[] path, int index, Batch batch, int inx, int col) {
		ListValue lv = this;
		boolean canWrite = true;
		Object ve = batch.rows[inx][col];
		MetaPath.MetaEntry me = path[index];
		ColumnMetadata col2 = batch.columns[col];
		index += 1;
		// A Position entry carries the item index itself, so the value is range-checked before it
		// is used.
		if (me.type == SqlType.Position)
			checkIndex(lv, (Integer)ve);
		if (index != path.length) {
			// Intermediate entry
			Integer idx = (Integer)batch.rows[inx][index - 1];
			DataValue dv2 = null;
			if (null != idx)
				checkIndex(lv, idx);
			if (null != idx && lv.items.size() > idx) {
				dv2 = lv.get(idx);
				// An existing item whose remaining path is scalar is cleared, so that a fresh
				// container replaces it below.
				if (isScalarTail(path, index - 1)) {
					// Even though path is not full "i.e. index != path.length" but data is scalar
					lv.items.set(idx, null);
					dv2 = null;
				}
			}
			// A container is created only for a non-null value; a null value leaves the slot empty
			// and nothing is descended into.
			if (null == dv2 && null != ve) {
				dv2 = ValueFactory.INSTANCE.createContainer(me);
				int nput = lv.addAt(dv2, true);
				if (null == idx) {
					// Null row number indicates the object is new => set row number
					batch.rows[inx][index - 1] = nput;
				}
			}
			if (null != dv2) {
				canWrite = dv2.readColumns(path, index, batch, inx, col);
			}
		} else { // Data arriving at terminal entry
			// The value is converted by column kind: binary columns keep their bytes, VARCHAR
			// columns keep their raw string, and other columns are forced to the column's SQL
			// type. It is then stored at the row's position, or appended when that position is
			// null.
			if (!col2.isPositional()) {
				Object value2 = batch.rows[inx][col];
				Integer idx = (Integer)batch.rows[inx][batch.keyColumns.length - 1];
				if (null == idx)
					idx = lv.items.size();
				checkIndex(lv, idx);
				if (null != value2) {
					DataValue dv2 = null;
					if (col2.isBinary())
						dv2 = ValueFactory.INSTANCE.binaryValue("", (BinaryData)value2);
					else {
						if (col2.isVarChar())
							dv2 = ValueFactory.INSTANCE.rawValue("", (String)value2);
						else
							dv2 = ValueFactory.INSTANCE.forceValue("", col2.getType(), value2);
					}
					int nput = lv.addItem(dv2, idx);
					// Set or replace position
					batch.rows[inx][batch.keyColumns.length - 1] = nput;
				}
			}
		}
		return canWrite;
	}

	/**
	 * Works like readColumns, but an intermediate level only descends into an item that already
	 * exists and never creates containers. The terminal level stores the converted value at the
	 * row's position and records that position back in the row.
	 */
	@Override
	public boolean writeColumns(MetaPath.MetaEntry[] path, int index, Batch batch, int inx, int col) {
		ListValue lv = this;
		boolean canWrite = true;
		index += 1;
		if (index != path.length) {
			// Intermediate entry
			Integer idx = (Integer)batch.rows[inx][index - 1];
			DataValue dv2 = null;
			if (null != idx && lv.items.size() > idx)
				dv2 = lv.get(idx);
			if (null != dv2) {
				canWrite = dv2.writeColumns(path, index, batch, inx, col);
			}
		} else {
			Object value2 = batch.rows[inx][col];
			ColumnMetadata col2 = batch.columns[col];
			Integer idx = (Integer)batch.rows[inx][batch.keyColumns.length - 1];
			if (null == idx)
				idx = lv.items.size();
			checkIndex(lv, idx);
			if (null != value2) {
				DataValue dv2 = null;
				if (col2.isBinary())
					dv2 = ValueFactory.INSTANCE.binaryValue("", (BinaryData)value2);
				else {
					if (col2.isVarChar())
						dv2 = ValueFactory.INSTANCE.rawValue("", (String)value2);
					else
						dv2 = ValueFactory.INSTANCE.forceValue("", col2.getType(), value2);
				}
				int nput = lv.addItem(dv2, idx);
				// Set or replaced position
				batch.rows[inx][batch.keyColumns.length - 1] = nput;
			}
		}
		return canWrite;
	}

	/**
	 * Deletes the value addressed by the row's positions. After the recursive removal, a nested
	 * list that has become empty is removed from this list as well.
	 */
	@Override
	public boolean readColumnsFixed(MetaPath.MetaEntry[] path, int index, Batch batch, int inx) {
		boolean canWrite = true;
		ListValue lv = this;
		index += 1;
		Integer idx = (Integer)batch.rows[inx][index - 1];
		if (index != path.length) {
			// Intermediate entry
			DataValue dv2 = null;
			dv2 = lv.get(idx);
			canWrite = dv2.readColumnsFixed(path, index, batch, inx);
			if (dv2.getType() == SqlType.List) {
				ListValue lv2 = (ListValue)dv2;
				if (lv2.items.isEmpty())
					lv.items.remove(lv2);
			}
		} else {
			// intValue() selects removal by index rather than removal of an equal object.
			lv.items.remove(idx.intValue());
		}
		return canWrite;
	}

}
