/*
 * Buffers pending row changes per table and turns data-modification batches into change records.
 * Each table gets a TableBuffer, registered through addTable, that maps encoded key bytes to a Row
 * state. execute applies an insert, delete or update batch to those states, loading rows it does
 * not yet hold through a select on the table, and then collectChanges sweeps every buffer into a
 * RowBatch. The Row flags carry state between these steps: cached marks a row created by
 * prepareRow, and dirty marks one changed since the last sweep.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.data;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ByteBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.Batch;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.RowReader;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ComplexField;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaObject;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaPath;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.NestedMode;
import com.ibm.fluidquery.googlebigqueryphoenix.api.query.ColumnQuery;
import com.ibm.fluidquery.googlebigqueryphoenix.api.query.ColumnRef;
import com.ibm.fluidquery.googlebigqueryphoenix.api.query.QueryClause;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.SqlType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.TimestampValue;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.SqlConnection;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.SelectStatement;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.SqlOptions;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.SqlValue;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.TableSource;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.SqlDataType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RowChangeBuffer {
	/**
	 * Keyed by the table's StructType; execute looks its buffer up with obj.table.getInfo(), which
	 * therefore has to match the struct that addTable stored.
	 */
	Map<StructType, TableBuffer> tableBuffers = new HashMap<StructType, TableBuffer>();

	/**
	 * Registering the same struct twice keeps the first buffer and its row states.
	 */
	public void addTable(final TableType table) {
		if (this.tableBuffers.containsKey(table.getStruct())) {
			return;
		}
		this.tableBuffers.put(table.getStruct(), new TableBuffer(table));
	}

	public void reset() {
	}

	/**
	 * addTable must already have run for this struct, because the buffer is fetched without a null
	 * check; a row whose key encodes the same as a buffered one replaces that entry.
	 */
	public void addRow(final RequestContext ctx, final TableType table, final Row obj) {
		final TableBuffer tableBuffer = this.tableBuffers.get(table.getStruct());
		final RowKey objKey = new RowKey(ctx, tableBuffer, obj);
		tableBuffer.rowStates.put(objKey, obj);
	}

	// Walks the path into nested values; returns the reached value and its parent.
	static DataValue[] resolveChain(final DataValue obj, final Iterator<MetaPath.MetaEntry> iterator) {
		DataValue current = obj;
		DataValue previous = obj;
		// With an empty path the loop never runs, and both slots hold obj.
		boolean hasNext = iterator.hasNext();
		while (hasNext) {
			final MetaPath.MetaEntry part = iterator.next();
			// previousType names the container being stepped into: Row and UDT are read by name,
			// List and Tuple by index, and the first Simple entry ends the walk without moving, so
			// any later entries are ignored.
			switch (part.previousType) {
			case Simple: {
				hasNext = false;
				break;
			}
			case Row: {
				previous = current;
				current = ((Row) previous).get(part.name);
				break;
			}
			case UDT: {
				previous = current;
				current = ((UdtData) previous).get(part.name);
				break;
			}
			case List: {
				previous = current;
				current = ((ListValue) previous).get(part.index);
				break;
			}
			case Tuple: {
				previous = current;
				current = ((TupleData) previous).get(part.index);
				break;
			}
			default: {
				throw PhoenixError.createErrorByCodeWithArgs(9981, part.previousType.toString());
			}
			}
			hasNext = (hasNext && iterator.hasNext());
		}
		return new DataValue[] { current, previous };
	}

	public RowBatch execute(final RequestContext ctx, final Batch obj) {
		final MetaObject range = obj.table.getInfo();
		final TableBuffer tableBuffer = this.tableBuffers.get(range);
		int rowCount = 0;
		final StructType objectType = tableBuffer.table.getStruct();
		// The buffer's struct has to be the very object the batch names; a different one raises
		// error 9982.
		if (objectType != range) {
			throw PhoenixError.createErrorByCodeWithArgs(9982, objectType.getName(),
					tableBuffer.table.getStruct().getName());
		}
		switch (obj.resultType) {
		// Insert. With table metadata, a row the buffer lacks is loaded first, and it must then
		// exist when the table has key columns. Without metadata, a buffered row is accepted only
		// if it is flagged deleted, and it is revived. prepareRow never returns null, so every
		// batch row is counted.
		case 1: {
			for (int r = 0; r < obj.rows.length; ++r) {
				final RowKey objKey = new RowKey(tableBuffer, obj, r);
				Row row = tableBuffer.rowStates.get(objKey);
				if (obj.table.getMetadata() != null) {
					if (row == null) {
						this.loadExisting(ctx, tableBuffer, obj.rows[r]);
						row = tableBuffer.rowStates.get(objKey);
					}
					if (row == null && obj.table.getKeyColumns() != null) {
						throw PhoenixError.createErrorByCode(9983);
					}
				} else if (row != null) {
					if (!row.isDeleted()) {
						throw PhoenixError.createErrorByCode(9984);
					}
					row.setDeleted(false);
				}
				row = this.prepareRow(obj, r, tableBuffer, row, objKey);
				if (row != null) {
					row.setDirty(true);
					++rowCount;
				}
			}
			break;
		}
		// Delete, walked from the last batch row to the first. Without metadata, a row the buffer
		// lacks becomes a fresh tombstone (deleted and dirty, not cached), which collectChanges
		// reports as a type 2 change.
		case 2: {
			for (int r = obj.rows.length - 1; r >= 0; --r) {
				final RowKey objKey = new RowKey(tableBuffer, obj, r);
				Row row = tableBuffer.rowStates.get(objKey);
				if (row == null && obj.table.getMetadata() == null) {
					row = new Row();
					row.setDeleted(true);
					row.setDirty(true);
					tableBuffer.rowStates.put(objKey, row);
					++rowCount;
				} else {
					if (row == null) {
						this.loadExisting(ctx, tableBuffer, obj.rows[r]);
						row = tableBuffer.rowStates.get(objKey);
					}
					// Deleting a missing or already deleted row fails, and the error carries the
					// batch row index.
					if (row == null || row.isDeleted()) {
						throw PhoenixError.createErrorByCodeWithArgs(9985, "DELETE", r);
					}
					// On keyed tables a row counts only when writeDelete reports it visible; other
					// tables just flag the row.
					if (obj.table.isKeyed()) {
						if (!this.writeDelete(obj, r, row)) {
							continue;
						}
						++rowCount;
					} else {
						row.setDeleted(true);
						row.setDirty(true);
						++rowCount;
					}
				}
			}
			break;
		}
		// Update: the row has to be buffered or loadable, and it counts only when writeUpdate
		// reports all its columns visible.
		case 3: {
			for (int r = 0; r < obj.rows.length; ++r) {
				final RowKey objKey = new RowKey(tableBuffer, obj, r);
				Row row = tableBuffer.rowStates.get(objKey);
				if (row == null) {
					this.loadExisting(ctx, tableBuffer, obj.rows[r]);
					row = tableBuffer.rowStates.get(objKey);
				}
				if (row == null) {
					throw PhoenixError.createErrorByCodeWithArgs(9985, "UPDATE", r);
				}
				if (this.writeUpdate(obj, r, row)) {
					++rowCount;
				}
			}
			break;
		}
		// Upsert, query and any other result type are rejected for buffered tables, with the
		// struct name in the error.
		case 4: {
			throw PhoenixError.createErrorByCodeWithArgs(9986, "UPSERT", objectType.getName());
		}
		case 5: {
			throw PhoenixError.createErrorByCodeWithArgs(9986, "QUERY", objectType.getName());
		}
		default: {
			throw PhoenixError.createErrorByCodeWithArgs(9986, obj.resultType, objectType.getName());
		}
		}
		// The counted rows are passed as the index argument, and the sweep covers all tables, not
		// just this batch's table.
		return this.collectChanges(obj, rowCount);
	}

	// Runs a query on the first key column so the matching rows get loaded into the buffer.
	private void loadExisting(final RequestContext ctx, final TableBuffer tableBuffer, final Object[] values) {
		final TableSource cachedStatement = tableBuffer.getStatement(ctx);
		final SelectStatement query = new SelectStatement(cachedStatement, null, null, null,
				new SqlOptions.Builder(ctx.getConnection()));
		final QueryClause qc = new QueryClause(query);
		// Without key columns no condition is added, so the select spans the whole table;
		// otherwise only the first key column is compared, against the batch row's first value.
		if (tableBuffer.keyColumns.length > 0) {
			final ColumnMetadata metaColumn = (ColumnMetadata) tableBuffer.keyColumns[0];
			final com.ibm.fluidquery.googlebigqueryphoenix.api.type.ColumnMetadata column = ctx.getDriver().getTypeSystem()
					.getTypeById(metaColumn.getTypeCode());
			qc.addCondition(new ColumnQuery(21, new ColumnRef(metaColumn),
					new SqlValue(values[0], (SqlDataType) column.getSqlColumn())));
		}
		
		// The reader is drained with an empty loop; this method never writes rowStates itself, and
		// callers read the buffer again afterwards.
		final RowReader result = ctx.openReader(qc, 0L, false);
		while (result.nextRow()) {
		}
	}

	/**
	 * Appends one value's encoding, chosen by the column's declared type; the value's Java class
	 * has to fit that type or the cast throws ClassCastException. A null value takes the Null case
	 * and writes no bytes at all, and a type with no case raises error 9987 naming the column and
	 * its struct.
	 */
	static void writeValue(final ByteBuilder buffer, final Column column, final Object value) {
		switch ((value != null) ? column.getType() : SqlType.Null) {
		case GUID:
		case Char:
		case VarChar:
		case LongVarChar:
		case VarCharIgnoreCase:
		case Clob:
		case NVarChar:
		case Hierarchy: {
			VarCharData.writeString(buffer, (String) value);
			break;
		}
		case TinyInt:
		case SmallInt:
		case Integer:
		case Position: {
			IntegerValue.writeInt(buffer, (int) value);
			break;
		}
		case BigInt: {
			BigIntValue.writeLong(buffer, (long) value);
			break;
		}
		case Real:
		case Float:
		case Double: {
			DoubleData.writeDouble(buffer, (double) value);
			break;
		}
		case Decimal:
		case Numeric: {
			DecimalData.writeDecimal(buffer, (BigDecimal) value);
			break;
		}
		case Boolean:
		case Bit: {
			// true and false go through separate writers that take no payload.
			if ((boolean) value) {
				BooleanData.writeBoolean(buffer);
				break;
			}
			BooleanValue.writeFalse(buffer);
			break;
		}
		case Date: {
			DateData.writeDate(buffer, (TimestampValue) value);
			break;
		}
		case Time:
		case TimeWithTimeZone: {
			TimeValue.writeTime(buffer, (com.ibm.fluidquery.googlebigqueryphoenix.api.type.TimeValue) value);
			break;
		}
		case Timestamp:
		case TimestampWithTimeZone: {
			TimestampData.writeTimestamp(buffer, (TimestampValue) value);
			break;
		}
		case Binary:
		case VarBinary:
		case LongVarBinary:
		case Blob: {
			BinaryData.writeBinary(buffer, (com.ibm.fluidquery.googlebigqueryphoenix.api.type.BinaryData) value);
			break;
		}
		case JSON: {
			RawValue.writeRaw(buffer, (String) value);
			break;
		}
		case Raw: {
			RawColumn.writeRaw(buffer, (com.ibm.fluidquery.googlebigqueryphoenix.api.type.BinaryData) value);
			break;
		}
		case Null: {
			break;
		}
		default: {
			throw PhoenixError.createErrorByCodeWithArgs(9987, column.getName(),
					column.getNestedType().getStruct().getName());
		}
		}
	}

	/**
	 * A row not yet buffered is created with the cached flag and stored under its key before the
	 * insert is written, so collectChanges later reports it as type 1.
	 */
	public Row prepareRow(final Batch obj, final int index, final TableBuffer tableBuffer, Row objState,
			final RowKey objKey) {
		if (objState == null) {
			objState = new Row();
			objState.setCached(true);
			tableBuffer.rowStates.put(objKey, objState);
		}
		this.writeInsert(obj, index, objState);
		return objState;
	}

	public boolean writeInsert(final Batch obj, final int rowIndex, final Row objState) {
		int openLevel = 0;
		boolean visible = true;
		// Among key columns from index 1, each positional column of an UNWIND source moves
		// openLevel to its index while its value is non-null; the first null resets openLevel to 0
		// and ends the scan. Example: positional values 5 and 7 at indexes 1 and 2 give 2, while 5
		// and null give 0.
		for (int c = 1; c < obj.keyColumns.length; ++c) {
			final ColumnMetadata objColumn = obj.columns[c];
			final MetaPath.MetaEntry[] parts = objColumn.getMetadata().toEntries();
			if (parts[parts.length - 1].type == SqlType.Position) {
				final Object value = obj.rows[rowIndex][c];
				if (objColumn.getSourceTable().getOptions() != NestedMode.UNWIND) {
					continue;
				}
				if (value == null) {
					openLevel = 0;
					break;
				}
				openLevel = c;
			}
		}
		// header is one past the key columns, capped at the column count: 3 keys and 5 columns
		// give 4, so columns 0 to 3 are read and column 4 written; with 3 columns it drops to 3
		// and nothing is written.
		int header = obj.keyColumns.length + 1;
		if (header > obj.columns.length) {
			--header;
		}
		for (int i = openLevel; i < header; ++i) {
			final MetaPath.MetaEntry[] parts2 = obj.columns[i].getMetadata().toEntries();
			// Positional columns inside the read range are skipped, except the one at openLevel.
			if (i == openLevel
					|| parts2[parts2.length - 1].type.ordinal() != SqlType.positionOrdinal) {
				// The &= form still makes every later call after one returns false, so all columns
				// are applied and only the dirty flag depends on the combined result.
				visible &= objState.readColumns(parts2, 0, obj, rowIndex, i);
			}
		}
		for (int i = header; i < obj.columns.length; ++i) {
			final MetaPath.MetaEntry[] parts2 = obj.columns[i].getMetadata().toEntries();
			visible &= objState.writeColumns(parts2, 0, obj, rowIndex, i);
		}
		if (visible) {
			objState.setDirty(true);
		}
		return visible;
	}

	/**
	 * Writes the columns after the keys, from last to first. When the last key column's scope is a
	 * map, that column is written too: 2 keys and 5 columns write 4, 3, 2, or 4, 3, 2, 1 under a
	 * map scope. keyColumns must not be empty, since index openLevel - 1 is read first.
	 */
	public boolean writeUpdate(final Batch obj, final int objIndex, final Row objState) {
		boolean visible = true;
		int openLevel = obj.keyColumns.length;
		final ComplexField currentField = obj.keyColumns[openLevel - 1].getColumnSpec().getScope();
		if (currentField != null && currentField.kind.getValueOrdinal() == SqlType.mapOrdinal) {
			--openLevel;
		}
		for (int i = obj.columns.length - 1; i >= openLevel; --i) {
			final MetaPath.MetaEntry[] parts = obj.columns[i].getMetadata().toEntries();
			visible &= objState.writeColumns(parts, 0, obj, objIndex, i);
		}
		if (visible) {
			objState.setDirty(true);
		}
		return visible;
	}

	/**
	 * The path comes from the table metadata, except that a path ending in a List or Map is
	 * replaced by the last column's path; the row is marked dirty only when readColumnsFixed
	 * reports it visible.
	 */
	public boolean writeDelete(final Batch obj, final int objIndex, final Row objState) {
		int openLevel = 0;
		MetaPath.MetaEntry[] parts = obj.table.getMetadata().toEntries();
		final SqlType partType = parts[parts.length - 1].type;
		if (partType == SqlType.List || partType == SqlType.Map) {
			final ColumnMetadata metaColumn = obj.columns[obj.columns.length - 1];
			parts = metaColumn.getMetadata().toEntries();
		}
		final boolean visible = objState.readColumnsFixed(parts, 0, obj, objIndex);
		if (visible) {
			objState.setDirty(true);
		}
		return visible;
	}

	// Change types: 1 = insert, 2 = delete, 3 = update.
	RowBatch collectChanges(final Batch obj, final int objIndex) {
		final List<Integer> types = new ArrayList<Integer>();
		final List<Object[]> qualifiers = new ArrayList<Object[]>();
		final List<Row> values = new ArrayList<Row>();
		// Every registered table is swept, in HashMap order, which is not fixed.
		for (final Map.Entry<StructType, TableBuffer> tb : this.tableBuffers.entrySet()) {
			final Iterator<Map.Entry<RowKey, Row>> di = tb.getValue().rowStates.entrySet().iterator();
			while (di.hasNext()) {
				final Map.Entry<RowKey, Row> d = di.next();
				// First pass: deleted rows leave the buffer through the iterator, the one removal
				// a HashMap allows mid-iteration; a deleted row that is also cached, created and
				// deleted before any sweep, emits nothing.
				if (d.getValue().isDeleted()) {
					if (!d.getValue().isCached()) {
						types.add(2);
						qualifiers.add(d.getKey().keyValues);
						values.add(null);
					}
					di.remove();
				}
			}
			// Second pass: cached rows are reported as inserts and other dirty rows as updates,
			// then both flags are cleared so that an unchanged row is not reported again by the
			// next sweep.
			for (final Map.Entry<RowKey, Row> d2 : tb.getValue().rowStates.entrySet()) {
				if (!d2.getValue().isDirty() && !d2.getValue().isCached()) {
					continue;
				}
				types.add(d2.getValue().isCached() ? 1 : 3);
				qualifiers.add(d2.getKey().keyValues);
				values.add(d2.getValue());
				d2.getValue().setDirty(false);
				d2.getValue().setCached(false);
			}
		}
		// The three lists run in parallel: type, key values and Row (null for deletes) share each
		// index.
		return new RowBatch(obj.table.getInfo(), objIndex, types, qualifiers, values);
	}

	/**
	 * The order of keyColumns fixes the order in which both RowKey constructors encode values, so
	 * their bytes line up.
	 */
	static class TableBuffer {
		final TableType table;
		final Column[] keyColumns;
		TableSource cachedStatement = null;
		final Map<RowKey, Row> rowStates = new HashMap<RowKey, Row>();

		TableBuffer(final TableType table) {
			this.table = table;
			// Key columns are placed by their key position.
			Column[] keys = new Column[0];
			for (Column c : table.getColumns()) {
				final int objRef = c.getFieldRef().getPosition();
				// Columns with position -1 and positional columns are left out; the array grows to
				// the highest position plus one, so positions 0 and 2 give length 3 with slot 1
				// null, and a repeated position keeps the last column.
				if (objRef > -1 && !c.isPositional()) {
					if (objRef >= keys.length) {
						keys = Arrays.copyOf(keys, objRef + 1);
					}
					keys[objRef] = c;
				}
			}
			this.keyColumns = keys;
		}

		/**
		 * Created on first use and reused by every later loadExisting for this table; the assert
		 * runs only with assertions enabled.
		 */
		TableSource getStatement(RequestContext ctx) {
			if (this.cachedStatement == null) {
				final SqlConnection conn = ctx.getConnection();
				this.cachedStatement = (TableSource) conn.registry.tableSourceFactory.create(conn,
						this.table.getName(), this.table.getIndexInfo().getName());
				assert this.cachedStatement.table == this.table;
			}
			return this.cachedStatement;
		}
	}

	/**
	 * Equality and hashing use only the encoded key bytes, so a key built from a Row and one built
	 * from a batch row find the same map entry when they encode alike. The bytes must not change
	 * once the key sits in a map.
	 */
	static class RowKey {
		final ByteBuilder buffer = new ByteBuilder();
		final Object[] keyValues;

		RowKey(RequestContext ctx, final TableBuffer tableBuffer, final Row row) {
			this.keyValues = new Object[tableBuffer.keyColumns.length];
			int k = 0;
			for (Column c : tableBuffer.keyColumns) {
				final DataValue[] cv = RowChangeBuffer.resolveChain(row,
						c.getFieldRef().getMetadata().iterator());
				// A path that reaches null gives a null key value, which adds no bytes.
				final Object value = (cv[0] == null) ? null : c.readValue(ctx, cv[0]);
				this.keyValues[k++] = value;
				RowChangeBuffer.writeValue(this.buffer, c, value);
			}
			this.buffer.trim();
		}

		RowKey(final TableBuffer tableBuffer, final Batch obj, final int objRow) {
			final Object[] objKey = obj.keys[objRow];
			final Object[] objValues = obj.rows[objRow];
			this.keyValues = new Object[tableBuffer.keyColumns.length];
			for (int c = 0; c < tableBuffer.keyColumns.length; ++c) {
				final FieldRef ref = tableBuffer.keyColumns[c].getFieldRef();
				// Finds the batch column whose column spec is the very object of the key's field
				// ref, taking the value from the batch's key array when there is one; with no
				// match the slot stays null and nothing is written.
				for (int i = 0; i < obj.columnIndexes.length; ++i) {
					if (obj.columns[i].getColumnSpec() == ref) {
						final Object value = (objKey == null) ? objValues[i] : objKey[i];
						RowChangeBuffer.writeValue(this.buffer, obj.columns[i], value);
						this.keyValues[c] = value;
						break;
					}
				}
			}
			this.buffer.trim();
		}

		/**
		 * True when no bytes were written, for example with no key columns or only null key
		 * values.
		 */
		public boolean isEmpty() {
			return this.buffer.isEmpty();
		}

		@Override
		public int hashCode() {
			return this.buffer.hashCode();
		}

		@Override
		public boolean equals(final Object obj) {
			if (!(obj instanceof RowKey)) {
				return false;
			}
			return this.buffer.equals(((RowKey) obj).buffer);
		}

		@Override
		public String toString() {
			return this.buffer.toString();
		}
	}
}
