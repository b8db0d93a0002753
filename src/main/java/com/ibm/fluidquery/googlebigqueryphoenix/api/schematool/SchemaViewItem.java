/*
 * Holds one schema and its list of mapped tables, which getTables loads lazily from a
 * SchemaSource. Adding a table re-runs name uniquification over the whole list. The resolve steps
 * let each table append derived tables, which are then marked MODE_DERIVED and added. The schema
 * reads and writes itself as a MappedSchema element holding Table elements, and it can deep-copy a
 * table with its full column tree through a driver.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.schematool;

import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.BaseAdapter;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.DriverBase;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.IdentifierMapper;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.XmlWriter;
import com.ibm.fluidquery.googlebigqueryphoenix.api.parser.ReservedWords;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class SchemaViewItem extends SchemaItem {
	/**
	 * Source of tables; when null, loading yields an empty table list.
	 */
	SchemaSource loader;
	ArrayList<MappedTable> tables;

	public SchemaViewItem(String nativeName, SchemaSource loader,
			boolean upperCase) {
		super(nativeName, upperCase);
		this.loader = loader;
	}

	/**
	 * Copies the name, loader and case setting only; the copy reloads its tables on demand.
	 */
	public SchemaViewItem(SchemaViewItem schemaViewItem) {
		this(schemaViewItem.nativeName, schemaViewItem.loader, schemaViewItem.upperCase);
	}

	/**
	 * Replaces any current list with the loader's result, then uniquifies the mapped names.
	 */
	public void loadTables() {
		if (null == loader) {
			tables = new ArrayList<MappedTable>();
			return;
		}
		
		tables = loader.getColumnsOf(this);
		uniquifyNames(tables);
	}
	
	/**
	 * Each add re-checks the whole list, so an added table may be renamed if its mapped name is
	 * already taken.
	 */
	public void addTable(MappedTable table) {
		if (null == tables)
			tables = new ArrayList<MappedTable>();
		tables.add(table);
		uniquifyNames(tables);
	}
	
	/**
	 * Removing a table does not rename the remaining ones.
	 */
	public void removeTable(MappedTable mappedTable) {
		if (null == tables)
			return;
		tables.remove(mappedTable);
	}
	
	public void setVisibleRecursive(boolean visible) {
		this.setVisible(visible);
		if (null != tables)
			for (MappedTable table : tables)
				table.setVisibleRecursive(visible);
	}
	
	public void setUseNativeRecursive(boolean useNative) {
		setUseNative(useNative);
		if (null != tables)
			for (MappedTable table : tables)
				table.setUseNativeRecursive(useNative);
	}
	
	public void setModeRecursive(int mode) {
		setMode(mode);
		if (null != tables)
			for (MappedTable table : tables)
				table.setModeRecursive(mode);
	}
	
	public ArrayList<MappedTable> getTables() {
		if (null == tables)
			loadTables();

		return tables;
	}

	/**
	 * Loads tables if needed, compares either the native or the mapped name, and skips tables
	 * whose chosen name is null.
	 */
	public MappedTable findTable(String name, boolean byNative) {
		getTables();
		for (MappedTable table : tables) {
			String tableName = byNative ? table.getNativeName() : table
					.getMappedName();
			if ((null == tableName) || !tableName.equals(name))
				continue;
			return table;
		}
		return null;
	}

	/**
	 * Returns only a native-type table with the given native name, skipping non-native tables that
	 * share it.
	 */
	public MappedTable findNativeTable(String name) {
		getTables();
		for (MappedTable table : tables) {
			if (!table.isNativeType() || !name.equals(table.getNativeName()))
				continue;
			return table;
		}
		return null;
	}

	/**
	 * Reads the visible attribute, then each child Table element up to the schema's end tag; each
	 * table is created without a loader and filled by its own readFromXml.
	 */
	public void readFromXml(XMLStreamReader parser, DriverBase driver)
	throws XMLStreamException {
		if (null == tables)
			tables = new ArrayList<MappedTable>();
		this.visible = readBooleanAttribute(parser, null, VISIBLE, true);

		for (int event = parser.next(); event != XMLStreamConstants.END_ELEMENT;
		event = parser.next()) {
			if (event == XMLStreamConstants.START_ELEMENT) {
				requireElement(parser, "Table");
				String internalName = parser.getAttributeValue(null, MAPPED_NAME);
				String nativeName =  StringPool.intern(parser.getAttributeValue(null, NATIVE_NAME));
				MappedTable table = driver.createTable(nativeName, this, null, upperCase);
				// if multiple tables appear under different nicknames we need to prevent duplicate entry
				table.setNativeType(!hasTable(nativeName)); 
				table.setMappedName(internalName);
				table.readFromXml(parser, driver);
				tables.add(table);
			}
		}
	}
	
	/**
	 * Compares against the native names of the tables read so far, skipping null names.
	 */
	private boolean hasTable(String newTableName) {
		for(MappedTable table: tables) {
			String nativeName;
			if (null != (nativeName = table.getNativeName()) && 0 == nativeName.compareTo(newTableName))
				return true;
		}
		return false;
	}

	/**
	 * getTables may load tables from the loader before writing, so a schema whose tables were
	 * never loaded still writes them.
	 */
	public void writeXml(XmlWriter writer) throws XMLStreamException {
		writer.writeStartElement("MappedSchema");
		writer.writeAttribute("name", getNativeName());
		writer.writeBooleanAttribute(VISIBLE, visible);

		writeExtraXml(writer);

		if (null != getTables())
			for (MappedTable table : tables)
				table.writeXml(writer);

		writer.writeEndElement();
	}

	public void writeExtraXml(XmlWriter writer) throws XMLStreamException {
	}
	
    @Override
    public void copyFrom(SchemaItem schemaItem) {
    	super.copyFrom(schemaItem);
    	
    }
    
	/**
	 * Switches the schema to mapped names. A visible schema lets each table append derived tables,
	 * while a hidden schema hides all its tables and their columns. The list is then sorted by
	 * each table's chosen name, and since the local list is the field itself, added tables are
	 * sorted too.
	 */
	public void resolveTables(BaseAdapter baseAdapter, int defaultDepth) {
		this.setUseNative(false);
		ArrayList<MappedTable> tables = getTables();
		if (null != tables) {
			if (isVisible()) {
				ArrayList<MappedTable> newTables = new ArrayList<MappedTable>();
				for (MappedTable table: tables)
					table.resolveNested(baseAdapter, this, defaultDepth, newTables);
				
				for (MappedTable table: newTables) {
					table.setModeRecursive(SchemaItem.MODE_DERIVED);
					addTable(table);
				}
			} else
				for (MappedTable table: tables) {
					table.setUseNative(false);
					table.setVisibleRecursive(false);
				}
		} 
		if (null != tables && !tables.isEmpty()) {
			Collections.sort(tables);
		}

	}
	/**
	 * Deep-copies a table through the driver: flags are copied, every copy uses native names, and
	 * each column's child tree is rebuilt below the copied column. Names are re-uniquified as each
	 * column is added.
	 */
	public MappedTable copyTable(DriverBase baseAdapter, MappedTable table, SchemaViewItem schema) {
		MappedTable newTable = baseAdapter.createTable(table.getNativeName(), schema, this.loader, upperCase);
		newTable.copyFrom(table);
		newTable.setUseNative(true);
		for (ColumnMetadata column : table.getColumns()) {
			ColumnMetadata newColumn = baseAdapter.createColumn(column.getNativeName(), column.getSimpleName(), upperCase);
			newColumn.copyFrom(column, true);
			newColumn.setUseNative(true);
			newTable.addColumn(newColumn);
			List<ColumnMetadata> children = column.ensureChildColumns();
			if (!children.isEmpty())
				copyColumnTree(baseAdapter, newColumn, children);
		}
		return newTable;
	}

	/**
	 * Links each copied child both ways, adding it to its new parent and setting its parent field,
	 * and recurses depth-first.
	 */
	private void copyColumnTree(DriverBase baseAdapter, ColumnMetadata newParent, List<ColumnMetadata> children) {
		for (ColumnMetadata child : children) {
			ColumnMetadata newChild = baseAdapter.createColumn(child.getNativeName(), child.getSimpleName(), upperCase);
			newChild.copyFrom(child, true);
			newChild.setUseNative(true);
			newParent.addChildColumn(newChild);
			newChild.setParentField(newParent);
			List<ColumnMetadata> grandChildren = child.ensureChildColumns();
			if (!grandChildren.isEmpty())
				copyColumnTree(baseAdapter, newChild, grandChildren);
		}
		
	}
	/**
	 * Resolves only native-type tables. Mode-one tables first take the schema's visibility, become
	 * derived and are resolved with depth -1, while the others use the two-argument overload.
	 * Appended tables are made derived and added after the loop, so the list is not changed while
	 * it is being iterated.
	 */
	public void resolveColumns(BaseAdapter baseAdapter){
		ArrayList<MappedTable> tables = getTables();
		ArrayList<MappedTable> newTables = new ArrayList<MappedTable>(); 
		if (null != tables) {
			for (MappedTable table: tables) {
				if (!table.isNativeType())
					continue;
				if (table.isModeOne()) {
					table.setVisibleRecursive(isVisible());
					table.setModeRecursive(SchemaItem.MODE_DERIVED);
					table.resolveNested(baseAdapter, this, -1, newTables);
				} else
					table.resolveNested(baseAdapter, this, newTables);
			}
			for (MappedTable table: newTables) {
				table.setModeRecursive(SchemaItem.MODE_DERIVED);
				addTable(table);
			}
			
		}
	}
	
	/**
	 * Mode-one tables become visible and derived as a whole, while other tables normalize only
	 * their mode-one columns.
	 */
	public void normalizeColumns() {
		List<MappedTable> tables = getTables();
		for (MappedTable table : tables) {
			if (table.isModeOne()) {
				table.setVisibleRecursive(true);
				table.setModeRecursive(SchemaItem.MODE_DERIVED); // make tables and columns derived
			} else
				table.normalizeFlatColumns();
		}
		
	}
	
	  /**
	   * Uses the same two passes as the column version, except that the reserved-word test checks
	   * the native name.
	   */
	  private void uniquifyNames(ArrayList<MappedTable> tables) {
			HashSet<String> names = new HashSet<String>();
			for (MappedTable table : tables) {
				String sessionTag =  SchemaCatalog.getSessionTag();
				if (!TextUtils.isEmpty(sessionTag) && ReservedWords.isReserved(table.getNativeName())) {
					String mappedName = table.getMappedName();
					mappedName = mappedName.concat(sessionTag);
					table.setMappedName(mappedName);
				}
				
				if (table.getMappedName().equals(table.getNativeName()))  // only native names are protected
					names.add(table.getMappedName()); // names registered in the array are protected
			}
			for (MappedTable table : tables) {
				if (table.getMappedName().equals(table.getNativeName()))
					continue;
				if (names.contains(table.getMappedName())) {
					String newName = IdentifierMapper.uniqueName(table.getMappedName(), names);
					table.setMappedName(newName);
					table.renamed = true;
					names.add(newName); // protect the new name so that no later table is mapped to it
				}
				else 
					names.add(table.mappedName);
			}
		}
	  
}
