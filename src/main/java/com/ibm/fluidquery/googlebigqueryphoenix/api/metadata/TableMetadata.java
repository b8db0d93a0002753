/*
 * Holds the metadata of one table in a schema: its columns, lookup maps by name and by field key,
 * the key columns in order, and permission flags taken from the backing MetaObject. A constructor
 * sets the fixed parts. indexColumns must then run before any column lookup, count or flag call,
 * because those read the arrays and maps it builds. buildColumnValues matches the table's field
 * groups to its columns and pairs each column with a default value drawn from request options and
 * column defaults. The reported metadata path is the override source when one is set, and
 * otherwise the path taken from the persistence field.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.Column;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.StructType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.TableType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class TableMetadata extends BaseTableMetadata implements TableType {
	static String footprint = "$Revision$";
	final MetaObject info;
	ComplexField persistence;
	final Schema2 database;
	/**
	 * All columns, in the order of the list given to indexColumns; this stays null until that
	 * call.
	 */
	private ColumnMetadata[] columns;
	private Map<String, ColumnMetadata> columnsByName;
	private Map<AbstractField, ColumnMetadata> columnsByKey;
	/**
	 * Key columns placed by their position value, so slot 0 holds the column whose getPosition()
	 * is 0.
	 */
	private ColumnMetadata[] keyColumns;
	final NestedMode options;
	final MetaPath baseSource;
	/**
	 * Not final; when it is non-null, getMetadata returns it instead of baseSource.
	 */
	MetaPath overrideSource;

	/**
	 * Builds an unkeyed table with no persistence and no metadata source, so isKeyed returns
	 * false.
	 */
	public TableMetadata(String name, Schema2 database, MetaObject info, NestedMode options) {
		this.name = name;
		this.database = database;
		this.info = info;
		this.persistence = null;
		this.baseSource = null;
		this.overrideSource = null;
		this.options = options;
	}

	/**
	 * Builds a keyed table whose base metadata path is read from the persistence field at
	 * construction, so persistence must be non-null here.
	 */
	public TableMetadata(String name, Schema2 database, MetaObject info, ComplexField persistence, NestedMode options) {
		this.name = name;
		this.database = database;
		this.info = info;
		this.persistence = persistence;
		this.baseSource = persistence.getMetadata();
		this.overrideSource = null;
		this.options = options;
	}

	/**
	 * Rebuilds every column index from the list, replacing any indexes built earlier.
	 */
	public void indexColumns(ArrayList<ColumnMetadata> list) {
		int kcolc = 0;
		int count = list.size();
		// A later column with the same name or key replaces the earlier one in these maps.
		this.columnsByName = new HashMap(count + 10);
		this.columnsByKey = new HashMap(count + 10);
		this.columns = new ColumnMetadata[count];
		list.toArray(this.columns);

		for(int i = 0; i < count; ++i) {
			ColumnMetadata column = this.columns[i];
			// A position of -1 marks a column that is not a key column.
			if (column.getPosition() != -1) {
				++kcolc;
			}

			this.columnsByName.put(column.getName(), column);
			this.columnsByKey.put(column.getColumnSpec(), column);
		}

		this.keyColumns = new ColumnMetadata[kcolc];

		// Key positions must run from 0 to one less than the key count, with no gaps or repeats.
		// Otherwise a slot stays null or the store goes out of bounds. For example, positions -1,
		// 1, 0 give keyColumns [third, second].
		for(int i = 0; i < count; ++i) {
			ColumnMetadata column = this.columns[i];
			int position = column.getPosition();
			if (position != -1) {
				this.keyColumns[position] = column;
				// With a single key column the array is full after the first placement, so the
				// scan stops early.
				if (this.keyColumns.length == 1) {
					break;
				}
			}
		}

	}

	public Schema2 getDatabase() {
		return this.database;
	}

	public DatabaseMetadata getCatalog() {
		return this.database.database;
	}

	public int getColumnCount() {
		return this.columns.length;
	}

	public ColumnMetadata getColumn(int i) {
		return this.columns[i];
	}

	public ColumnMetadata[] getAllColumns() {
		return this.columns;
	}

	public ColumnMetadata getColumnByName(String name) {
		return this.columnsByName.get(name);
	}

	public ColumnMetadata getColumnByKey(AbstractField field) {
		return this.columnsByKey.get(field);
	}

	/**
	 * Only the name map changes; the array and the key map keep the same object, whose name is
	 * updated. The old name must exist, or column is null here.
	 */
	public void renameColumn(String from, String to) {
		ColumnMetadata column = this.columnsByName.remove(from);
		column.name = to;
		this.columnsByName.put(to, column);
	}

	@Override
	public int getColumnIndex(String label) {
		ColumnMetadata json = this.getColumnByName(label);
		if (json == null) {
			throw PhoenixError.createErrorByCodeWithArgs(421, label);
		} else {
			return json.getOrdinal();
		}
	}

	public ColumnMetadata[] getKeyColumns() {
		return this.keyColumns;
	}

	/**
	 * Bit 1 follows whether the table is queryable. Bit 8 needs an enabled field on an updatable
	 * table, and bit 4 needs a visible field on an insertable table. For example, a queryable,
	 * insertable table with a visible but disabled field gives 5.
	 */
	public int getColumnFlags(int index) {
		AbstractField field = this.columns[index].getColumnSpec();
		int flags = 0;
		if (this.info.isQueryable()) {
			flags = 1;
		}

		if (field.isEnabled() && this.info.isUpdatable()) {
			flags |= 8;
		}

		if (field.isVisible() && this.info.isInsertable()) {
			flags |= 4;
		}

		return flags;
	}

	/**
	 * Uses the same bits as getColumnFlags plus 2 for deletable, all taken from the table alone; a
	 * table with all four permissions gives 15.
	 */
	public int getTableFlags() {
		int flags = 0;
		if (this.info.isQueryable()) {
			flags = 1;
		}

		if (this.info.isDeletable()) {
			flags |= 2;
		}

		if (this.info.isUpdatable()) {
			flags |= 8;
		}

		if (this.info.isInsertable()) {
			flags |= 4;
		}

		return flags;
	}

	public MetaObject getInfo() {
		return this.info;
	}

	/**
	 * Columns are compared pairwise in order, so the same columns in a different order do not
	 * match.
	 */
	public boolean matches(TableMetadata other) {
		if (this.name.equals(other.name) && this.info.name.equals(other.info.name) && this.columns.length == other.columns.length) {
			for(int i = 0; i < this.columns.length; ++i) {
				if (!this.columns[i].isSameColumn(other.columns[i])) {
					return false;
				}
			}

			return true;
		} else {
			return false;
		}
	}

	@Override
	public String getInfoName() {
		return this.info.getName();
	}

	@Override
	public AbstractMetaDatabase getConnection() {
		return this.database.database.getConnection();
	}

	@Override
	public boolean isKeyed() {
		return this.persistence != null;
	}

	public ComplexField getPersistence() {
		return this.persistence;
	}

	public String getInfoLabel() {
		return this.info.primaryTableName;
	}

	public boolean isRestricted() {
		return this.info.isMustReplace();
	}

	public NestedMode getOptions() {
		return this.options;
	}

	public MetaPath getBaseSource() {
		return this.baseSource;
	}

	@Override
	public MetaPath getMetadata() {
		return this.overrideSource == null ? this.baseSource : this.overrideSource;
	}

	public MetaPath getOverrideSource() {
		return this.overrideSource;
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append(this.database.name).append('.').append(this.name).append(" [");
		result.append(this.info.name);
		// The metadata path and options appear only for keyed tables, giving for example
		// schema.table [info path options].
		if (this.persistence != null) {
			if (this.getMetadata() != null) {
				result.append(' ').append(this.getMetadata().toPlainString());
			}

			if (this.options != null) {
				result.append(' ').append(this.options.toString());
			}
		}

		result.append(']');
		return result.toString();
	}

	/**
	 * Builds one list per field group, holding that group's fields that map to columns of this
	 * table, each paired with its default value. Groups with no such field are left out.
	 */
	public List<List<ColumnAlias>> buildColumnValues(RequestContext context) {
		List<List<MetaItem>> groups = this.info.getFieldGroups(context.getDriver());
		if (groups.isEmpty()) {
			return Collections.emptyList();
		} else {
			// Column defaults are written into the context's map under the column's plain metadata
			// path, replacing any request option with the same key.
			Map<String, String> promptValues = context.getDefaultQueryOptions();
			ColumnMetadata[] allColumns = this.getAllColumns();
			int columnCount = allColumns.length;

			for(int i = 0; i < columnCount; ++i) {
				ColumnMetadata column = allColumns[i];
				String value = column.getDefaultValue();
				if (value != null) {
					promptValues.put(column.getMetadata().toPlainString(), value);
				}
			}

			List<List<ColumnAlias>> result = new ArrayList();
			Iterator groupIterator = groups.iterator();

			while(groupIterator.hasNext()) {
				List<MetaItem> group = (List)groupIterator.next();
				List<ColumnAlias> aliased = new ArrayList();
				Iterator itemIterator = group.iterator();

				while(itemIterator.hasNext()) {
					MetaItem item = (MetaItem)itemIterator.next();
					// Items that are not fields, and fields with no column in this table, are
					// skipped.
					if (item instanceof AbstractField) {
						ColumnMetadata column = this.getColumnByKey((AbstractField)item);
						if (column != null) {
							String value = findValue(promptValues, column);
							aliased.add(new ColumnAlias(column, value));
						}
					}
				}

				if (!aliased.isEmpty()) {
					result.add(aliased);
				}
			}

			return result;
		}
	}

	/**
	 * Finds the value whose key equals the column's plain metadata path by scanning every entry;
	 * returns null when the map is empty or no key matches.
	 */
	private static String findValue(Map<String, String> source, ColumnMetadata column) {
		if (!source.isEmpty()) {
			String key = column.getMetadata().toPlainString();
			Iterator entries = source.entrySet().iterator();

			while(entries.hasNext()) {
				Entry<String, String> entry = (Entry)entries.next();
				if (entry.getKey().equals(key)) {
					return entry.getValue();
				}
			}
		}

		return null;
	}

	@Override
	public FieldKey getIndexInfo() {
		return this.getDatabase();
	}

	/**
	 * Returns only the key columns, not all columns.
	 */
	@Override
	public Column[] getColumns() {
		return this.getKeyColumns();
	}

	@Override
	public StructType getStruct() {
		return this.getInfo();
	}
}
