/*
 * Keeps named child values under keys in a LinkedHashMap, so JSON output, binary output and
 * getEntry indexes all follow insertion order. The binary form is an 'M' tag and the entry count,
 * followed for each entry by the key length, the key text, and the value or the null marker.
 * Row-based updates take the map key from the last key column of a batch row. writeColumns
 * compares the key in batch.rows with the one in batch.keys, so that an entry can be moved to a
 * new key.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.data;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ByteBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.Batch;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaPath;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.SqlType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.TypeUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MapValue extends DataValue implements Iterable<Map.Entry<Object, DataValue>> {
	public static final String KEY_NAME = "KEY";
	public static final String VALUE_NAME = "VALUE";
	public static final int KEY_INDEX = 0;
	public static final int VALUE_INDEX = 1;

	protected Map<Object, DataValue> entries;

	public MapValue(String name) {
		super(name);
		entries = new LinkedHashMap<Object, DataValue>();
	}

	/**
	 * Array snapshot of the entries, built on the first getEntry call; put and remove do not
	 * rebuild it.
	 */
	Map.Entry<Object, DataValue>[] entryCache;

	/**
	 * Gives positional access to entries in insertion order; for example, with keys a then b,
	 * index 1 returns the b entry.
	 */
	public Map.Entry<Object, DataValue>  getEntry(int index) {
		if (null == entryCache) {
			entryCache = new Map.Entry[entries.size()];
			int inx = 0;
			for (Map.Entry<Object, DataValue> v: entries.entrySet()) {
				entryCache[inx++] = v;
			}
		}
		return entryCache[index];
	}

	@Override
	public SqlType getType() {
		return SqlType.Map;
	}

	public void put(Object key, DataValue dv) {
		entries.put(key, dv);
	}

	@Override
	public int size() {
		return entries.size();
	}

	@Override
	public Iterator<Map.Entry<Object, DataValue>> iterator() {
		return entries.entrySet().iterator();
	}

	@Override
	public StringBuilder appendJson(StringBuilder sb, boolean f) {
		if (f) { this.appendNamedJson(sb); }
		sb.append('{');
		boolean first = true;
		for (Map.Entry<Object, DataValue> e : entries.entrySet()) {
			if (!first) {
				sb.append(',');
			}
			first = false;
			// Keys are stringified and quoted, because JSON object keys must be strings.
			TypeUtil.appendString(sb, e.getKey().toString());
			sb.append(':');
			if (e.getValue() == null) {
				sb.append("null");
			} else {
				e.getValue().appendJson(sb, false);
			}
		}
		sb.append('}');
		return sb;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(this.name).append(':').append(SqlType.Map.name()).append(":[");
		int inx = 0;
		for (;;) {
			if (inx >= entries.size())
				break;
			if (inx > 0) {
				sb.append(',');
			}
			inx++;
		}
		sb.append(']');
		return sb.toString();
	}

	@Override
	public void writeTo(ByteBuilder bb) {
		bb.appendByte((byte) 'M');
		bb.appendInt(this.entries.size());
		for (Map.Entry<Object, DataValue> e : entries.entrySet()) {
			// The key length is written before its text so the text can be delimited when read
			// back.
			String skey = e.getKey().toString();
			bb.appendInt(skey.length());
			bb.appendText(skey);
			DataValue dv = e.getValue();
			if (dv == null) {
				NullValue.writeNull(bb);
			} else {
				dv.writeTo(bb);
			}
		}
	}

	protected DataValue get(Object key) {
		return entries.get(key);
	}

	protected boolean remove(Object ve) {
		return null != entries.remove(ve);
	}

	private Object readKey(Batch batch, int inx, boolean force) {
		return batch.rows[inx][batch.keyColumns.length - 1];
	}

	/**
	 * With rows true, or when batch.keys has no first row, the key is read from batch.rows;
	 * otherwise it is read from batch.keys at the same row index. In both cases it comes from the
	 * last key column.
	 */
	private Object readValue(Batch batch, int inx, boolean force, boolean rows) {
		Object[] oo = null;
		if (!rows && null != batch.keys[0])
			oo = batch.keys[inx];
		else
			oo = batch.rows[inx];
		return oo[batch.keyColumns.length - 1];
	}

	/**
	 * Places one column of row inx under the key taken from the row's last key column, creating an
	 * intermediate container when the key has none.
	 */
	@Override
	public boolean readColumns(MetaPath.MetaEntry[] path, int index, Batch batch, int inx, int col) {
		boolean canWrite = true;
		Object ve = batch.rows[inx][col];
		Object ke = readKey(batch, inx, false);
		DataValue dv2 = get(ke);
		// Writing a key column whose new value differs from the current key and already names
		// another entry raises 9984, so two entries never share a key.
		if (col < batch.keyColumns.length) {
			if (!ke.equals(ve) && null != get(ve)) {
				throw PhoenixError.createErrorByCode(9984);
			}

		}
		index += 1;
		if (index != path.length) {
			// Intermediate entry
			MetaPath.MetaEntry me = path[index - 1];
			if (null == dv2) {
				dv2 = ValueFactory.INSTANCE.createContainer(me);
				entries.put(ke, dv2);
			}
			canWrite = dv2.writeColumns(path, index, batch, inx, col);
		} else {
			// A key column at the terminal level only registers the key with a null value; a value
			// column replaces the entry with the value forced to the column's type and named
			// VALUE.
			if (col < batch.keyColumns.length) {
				entries.put(ke, null);
			}
			else {
				SqlType st = batch.columns[col].getType();
				dv2 = ValueFactory.INSTANCE.forceValue(VALUE_NAME, st, batch.rows[inx][col]);
				entries.put(ke, dv2);
			}
		}
		return canWrite;
	}

	/**
	 * vov is the key in the row and vok is the key in batch.keys. An intermediate level descends
	 * into the entry found under vov, falling back to the one under vok.
	 */
	@Override
	public boolean writeColumns(MetaPath.MetaEntry[] path, int index, Batch batch, int inx, int col) {
		boolean canWrite = true;
		Object vov = readValue(batch, inx, true, true);
		Object vok = readValue(batch, inx, true, false);
		index += 1;
		if (index != path.length) {
			// Intermediate entry
			DataValue dv2 = null;
			dv2 = get(vov);
			if (dv2 == null) {
				dv2 = get(vok);
			}
			canWrite = dv2.writeColumns(path, index, batch, inx, col);
		} else {
			// Terminal entry
			if (col >= batch.keyColumns.length) {
				SqlType st = batch.columns[col].getType();
				DataValue dv2 = ValueFactory.INSTANCE.forceValue(VALUE_NAME, st, batch.rows[inx][col]);
				// When the key has changed, the entry under the old key is dropped, so that the
				// value ends up only under the new key.
				if (!vov.equals(vok))
					entries.remove(vok);
				entries.put(vov, dv2);
			} else {
				// A key-only change moves the existing value to the new key, unless the new key is
				// already present.
				boolean sk = entries.containsKey(vov);
				if (!sk && entries.containsKey(vok)) {
					DataValue key = entries.remove(vok);
					entries.put(vov, key);
				}
			}
		}
		return canWrite;
	}

	/**
	 * Descends along the path under the row's key, and at the last level removes that key and its
	 * value.
	 */
	@Override
	public boolean readColumnsFixed(MetaPath.MetaEntry[] path, int index, Batch batch, int inx) {
		boolean canWrite = true;
		Object ke = readKey(batch, inx, false);
		DataValue dv2 = get(ke);
		index += 1;
		if (index < path.length) {
			// Intermediate entry
			canWrite = dv2.readColumnsFixed(path, index, batch, inx);
		} else {
			remove(ke);
		}
		return canWrite;
	}

}
