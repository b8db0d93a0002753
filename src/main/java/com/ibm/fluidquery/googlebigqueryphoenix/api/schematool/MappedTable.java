/*
 * Represents one table of a mapped schema together with its column tree, which is loaded lazily
 * from a SchemaSource and cached in two forms: the top-level columns and a depth-first flat list
 * that also holds every nested column. Lookups, row-size calculation, the recursive visibility,
 * native and mode setters, and XML writing all go through these cached lists, and the flat list is
 * built from the top-level one. Mapped names of top-level columns are kept unique when columns are
 * loaded or added. Tables that are not native types take their row size from the native table of
 * the same name in the owning schema.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.schematool;

import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.BaseAdapter;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.DriverBase;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.IdentifierMapper;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.XmlWriter;
import com.ibm.fluidquery.googlebigqueryphoenix.api.parser.ReservedWords;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class MappedTable extends SchemaItem {
	static String footprint = "$Revision$";
	/**
	 * Source of the column list; when null, the table starts with an empty column list instead of
	 * loading one.
	 */
	private final SchemaSource loader;
	public SchemaViewItem schema;
	ArrayList<ColumnMetadata> columns;
	ArrayList <ColumnMetadata> flatColumns;
	/**
	 * Memoized result of getRowSize; null means it has not been computed yet.
	 */
	protected Integer cachedSize = null;
	protected String label = "";
	/**
	 * False marks a table whose row size getRowSize resolves through the native table of the same
	 * name in the schema.
	 */
	boolean nativeType;

	public MappedTable(String nativeName, SchemaViewItem schema,
			SchemaSource loader, boolean upperCase) {
		super(nativeName, upperCase);
		this.loader = loader;
		this.schema = schema;
		this.nativeType = true;
	}
	
	public String getLabel() {
		return label;
	}
	public String getSchemaNativeName() {
		return schema.getNativeName();
	}

	public String getSchemaMappedName() {
		return schema.getMappedName();
	}
	
	public void setNativeType(boolean nativeType) {
		this.nativeType = nativeType;
	}
	
	public boolean isNativeType() {
		return nativeType;
	}
	@Override
	public void copyFrom(SchemaItem schemaItem) {
		super.copyFrom(schemaItem);
	}
	

	/**
	 * Loads columns on the first call only, then renames clashing mapped names; later calls return
	 * the same cached list.
	 */
	public ArrayList<ColumnMetadata> getColumns() {
		if (null == columns) {
			if (null == loader) {
				columns = new ArrayList<ColumnMetadata>();
				return columns;
			}
			columns = loader.getChildColumns(this);
			uniquifyNames(columns);
		}
		return columns;
	}
	/*
	 * Flattens nested columns into a single list.
	 */
	public ArrayList<ColumnMetadata> getFlatColumns() {
		// Built once and then reused until setFlatColumns replaces it.
		if (null != flatColumns)
			return flatColumns;
		
		if (null == columns)
			getColumns();
		
		flatColumns = new ArrayList<ColumnMetadata>();
		// Example: a top-level column a with children b and c, where c has child d, gives a, b, c,
		// d; a top-level leaf column is added alone.
		for (ColumnMetadata column : columns) {
			List<ColumnMetadata> children = column.ensureChildColumns();
			if (children.isEmpty())
				flatColumns.add(column);
			else
				flattenColumn(column);
		}
		return flatColumns;
	}
	
	public void setFlatColumns(ArrayList<ColumnMetadata> flatColumns) {
		this.flatColumns = flatColumns;	
	}

	public void setColumns(ArrayList<ColumnMetadata> columns) {
		this.columns = columns;
	}

	/**
	 * Adds the group column before its children, so a parent always precedes its descendants in
	 * the flat list.
	 */
	private void flattenColumn(ColumnMetadata column) {
		flatColumns.add(column);
		for (ColumnMetadata child : column.ensureChildColumns()) {
			List<ColumnMetadata> children = child.ensureChildColumns();
			if (children.isEmpty())
				flatColumns.add(child);
			else
				flattenColumn(child);
		}
		
	}
	
	public ColumnMetadata findColumnByNativeName(String currentNativeName) {
		return findColumn(currentNativeName, true);
	}
	
	/**
	 * Searches top-level columns by native or mapped name. Without an exact match, it descends
	 * into a column with children only when that column's prefix test on the name passes. Returns
	 * null if nothing matches.
	 */
	public ColumnMetadata findColumn(String name, boolean isNativeName) {
		getColumns();
		for (ColumnMetadata column : columns) {
			if (isNativeName) {
				if (name.equals(column.getNativeName()))
					return column;
				if (column.hasChildren() && column.startsWithNativeName(name)) {
					ColumnMetadata child = column.findChild(name, isNativeName);
					if (null != child)
						return child;
				}
			} else {
				if (name.equals(column.getMappedName()))
					return column;
				if (column.hasChildren() && column.startsWithMappedName(name)) {
					ColumnMetadata child = column.findChild(name, isNativeName);
					if (null != child)
						return child;
				}
			}
		}
		return null;
	}

	/**
	 * Matches only top-level columns, comparing each column's full name as built for the given
	 * table against fieldPath.
	 */
	public ColumnMetadata findColumnByName(String fieldPath, MappedTable tableProxy) {
		getColumns();
		for (ColumnMetadata column : columns) 
			if (column.getFullName(tableProxy).equals(fieldPath)) 
				return column;
		return null;
	}
	
	/**
	 * Non-negative results are cached. A -1 result, meaning no key column or no native
	 * counterpart, is returned uncached, so a later call tries again.
	 */
	public int getRowSize() {
		if (null != cachedSize)
			return cachedSize;
		// Reads the field instead of calling getColumns, so a table whose columns were never
		// loaded reports 0 and keeps that value.
		if (null == columns || columns.isEmpty()) {
			return cachedSize = 0;
		}
		// Native tables sum the sizes of the non-null column infos held by the key column; for
		// example, infos of sizes 8 and 4 plus a null entry give 12.
		if (isNativeType()) {
			int rowSize = 0;
			ColumnMetadata keyColumn = findColumnByNativeName(getKeyColumnName());
			if (null == keyColumn)
					return -1;
			int columnCount = keyColumn.getColumnCount();
			for(int i=0; i<columnCount; i++) {
				if (null != keyColumn.columnInfos[i])
					rowSize += keyColumn.columnInfos[i].size;
			}
			return cachedSize = rowSize;
		} else
		{
			List<ColumnMetadata> myColumns = getColumns();
			String keyName = null;
			boolean found = false;
			for(ColumnMetadata column:myColumns) {
				// The first top-level column with no foreign-key table that is a normalized array
				// names the key column to look up in the native table.
				if (column.fkTable == null && column.isNormalizedArray) {
					keyName = column.getNativeName();
					found = true;
					break;
				}
			}
			if (found) { //flat table from normalization
				// find native table 
				MappedTable rootTable = null;
				// Looks for the native-type table in the same schema that has this table's native
				// name.
				List<MappedTable> tables = schema.getTables();
				for(MappedTable sourceTable: tables) {
					if (!sourceTable.isNativeType())
						continue;
					if (sourceTable.getNativeName().equals(getNativeName())) {
						rootTable = sourceTable;
						break;
					}
				}
				if (rootTable == null) {
					return -1; 
				}
	            ColumnMetadata keyColumn = rootTable.findColumnByNativeName(keyName);
	            // Here the row size is the sum of column info sizes over all child columns of the
	            // array column.
	            List<ColumnMetadata> arrayChildren = keyColumn.ensureChildColumns();
				int rowSize = 0;
	            for (ColumnMetadata arrayChild:arrayChildren) {
	            	int columnCount = arrayChild.getColumnCount();
	            	for(int i=0; i<columnCount; i++) {
	            		if (null != arrayChild.columnInfos[i])
	            			rowSize += arrayChild.columnInfos[i].size;
	            	}
	            }
	            cachedSize = rowSize;
	            return cachedSize;
			}
			
            //find the native table
            List<MappedTable> tables = schema.getTables();
            for(MappedTable sourceTable: tables) {
		        if (!sourceTable.isNativeType())
		            continue;
		        if (sourceTable.getNativeName().equals(getNativeName())) {
		            return cachedSize = sourceTable.getRowSize();
	
		        }
            }
		}
		return -1;

	}

	/**
	 * Name of the key column whose column infos define a native table's row size; subclasses can
	 * override it.
	 */
	protected String getKeyColumnName() {
		return "_id";
	}
	
	/**
	 * If the flat list was already built, the column alone is appended to it. Mapped names are
	 * then re-uniquified across all top-level columns.
	 */
	public void addColumn(ColumnMetadata column) {
		if (null == columns) {
			columns = new ArrayList<ColumnMetadata>();
			columns.add(column);
		} else
			columns.add(column);
		if (null != flatColumns)
			flatColumns.add(column);
		uniquifyNames(columns);
	}

	/**
	 * Tries the name itself, then name__1, name__2 and so on, testing each against mapped names;
	 * for example, with price and price__1 taken it returns price__2.
	 */
	public String uniqueColumnName(String nativeName) {
		if (null == findColumn(nativeName, false)) 
			return nativeName;
		String uniqueName = nativeName + "__";
		int index = 1;
		while (true) {
			String candidate = uniqueName + index;
			if (null == findColumn(candidate, false))
				return candidate;
			index++;
		}
	}
	
	/**
	 * Makes each mode-one flat column visible and derived, unless some ancestor is hidden and not
	 * in mode one.
	 */
	public void normalizeFlatColumns() {
		List<ColumnMetadata> columns = getFlatColumns();
		for (ColumnMetadata column : columns) {
			if (column.isModeOne()) {
				boolean ok = true;
				ColumnMetadata root = column.getParentField();
				while (null != root) {
					// a hidden parent that is not in mode one keeps the column as it is
					if (!root.isVisible() && !root.isModeOne()) {
						ok = false;
						break;
					}
					root = root.getParentField();
				}
				if (ok) {
					column.setVisible(true);
					column.setMode(SchemaItem.MODE_DERIVED);
				}
			}
		}
	}
	
	/**
	 * Changes columns only if they were already loaded, and the flat list covers nested columns
	 * too.
	 */
	public void setVisibleRecursive(boolean visible) {
		this.setVisible(visible);
		if (null != columns) {
			ArrayList<ColumnMetadata> flatColumns = getFlatColumns();
			if (null != flatColumns)
				for (ColumnMetadata column : flatColumns)
					column.setVisible(visible);
		}
	}

	/**
	 * Follows the same loading rule as setVisibleRecursive.
	 */
	public void setUseNativeRecursive(boolean useNative) {
		setUseNative(useNative);
		if (null != columns) {
			ArrayList<ColumnMetadata> flatColumns = getFlatColumns();
			if (null != flatColumns) 
				for (ColumnMetadata column : flatColumns)
					column.setUseNative(useNative);
		}
	}

	public void setModeRecursive(int mode) {
		setMode(mode);
		if (null != columns) {
			ArrayList<ColumnMetadata> flatColumns = getFlatColumns();
			if (null != flatColumns) 
				for (ColumnMetadata column : flatColumns)
					column.setMode(mode);
		}
	}

	/**
	 * Hook for subclasses, empty here. The schema marks whatever is appended to newTables as
	 * derived and adds it after calling this.
	 */
	public void resolveNested(BaseAdapter baseAdapter,
			SchemaViewItem mappedSchema, int defaultDepth,
			ArrayList<MappedTable> newTables) {
	}
	
	public void resolveNested(BaseAdapter baseAdapter,
			SchemaViewItem mappedSchema, ArrayList<MappedTable> newTables) {
	}

	/**
	 * Writes a Table element with type, optional mapped name, native name and visibility, then
	 * subclass extras, then every flat column, so nested columns are written as flat entries.
	 */
	public void writeXml(XmlWriter writer) throws XMLStreamException {
		writer.writeStartElement("Table");
		writer.writeAttribute("type", nativeType ? NATIVE_TYPE: USER_DEFINED_TYPE);
		if (null != mappedName)
			writer.writeAttribute(MAPPED_NAME, mappedName);
		writer.writeAttribute(NATIVE_NAME, nativeName);
		writer.writeBooleanAttribute(VISIBLE, visible);

		writeExtraXml(writer);

		if (null == flatColumns)
			getFlatColumns();
		for (ColumnMetadata column : flatColumns) {
			column.writeXml(writer);
		}

		writer.writeEndElement();
	}

	public void writeExtraXml(XmlWriter writer) throws XMLStreamException {
	}
	
	public void readExtraXml(XMLStreamReader parser) throws XMLStreamException {
	}

	/**
	 * Reads the current Table element's attributes, then subclass extras, then each child Column
	 * into the top-level list; the flat list is left untouched.
	 */
	public void readFromXml(XMLStreamReader parser, DriverBase driver)
	throws XMLStreamException {
		if (null == columns)
			columns = new ArrayList<ColumnMetadata>();
		this.visible = readBooleanAttribute(parser, null, VISIBLE, true);
		// Any type value other than NATIVE makes this a non-native table.
		this.nativeType = (0 == StringPool.intern(parser.getAttributeValue(null, "type")).compareTo(NATIVE_TYPE));

		readExtraXml(parser);

		// The loop stops at the first END_ELEMENT, so each column's readAttributes must leave the
		// parser past its own end tag.
		for (int event = parser.next(); event != XMLStreamConstants.END_ELEMENT;
		event = parser.next()) {
			if (event == XMLStreamConstants.START_ELEMENT) {
				requireElement(parser, "Column");
				String mappedName = (parser.getAttributeValue(null, MAPPED_NAME));
				ColumnMetadata column = driver.createColumn(StringPool.intern(parser.getAttributeValue(null, NATIVE_NAME)), 
						StringPool.intern(parser.getAttributeValue(null, SIMPLE_NAME)), upperCase);
				column.setMappedName(mappedName);
				column.readAttributes(parser);
				columns.add(column);
			}
		}
	}

	  /**
	   * The first pass appends the session tag to reserved mapped names when a tag is set, and
	   * protects every name whose mapped name equals its native name. The second pass renames any
	   * other column whose mapped name is already taken and marks it renamed. Example: with native
	   * id mapped to id and native ident also mapped to id, the second column gets a new name from
	   * IdentifierMapper.
	   */
	  private void uniquifyNames(ArrayList<ColumnMetadata> tables) {
			HashSet<String> names = new HashSet<String>();
			for (ColumnMetadata table : tables) {
				String sessionTag =  SchemaCatalog.getSessionTag();
				if (!TextUtils.isEmpty(sessionTag) && ReservedWords.isReserved(table.getMappedName())) {
					String mappedName = table.getMappedName();
					mappedName = mappedName.concat(sessionTag);
					table.setMappedName(mappedName);
				}
				if (table.getMappedName().equals(table.getNativeName())) // only native names are protected
					names.add(table.getMappedName());
			}
			for (ColumnMetadata table : tables) {
				if (table.getMappedName().equals(table.getNativeName()))
						continue;
				if (names.contains(table.getMappedName()) && !table.getMappedName().equals(table.getNativeName())) {
					String newName = IdentifierMapper.uniqueName(table.getMappedName(), names);
					table.setMappedName(newName);
					table.renamed = true;
					names.add(newName);
				}
				else 
					names.add(table.mappedName);
			}
		}
}
