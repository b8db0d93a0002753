package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.BaseAdapter;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.ConnectionProperties2;

/**
 * Encapsulates database metadata: the <code>Schema</code> objects of a data source and the
 * <code>TableRelationship</code> objects between its tables, with lookup by index, name and key,
 * and export of the whole structure as XML.
 */
public class DatabaseMetadata extends FieldKey {
	/**
	 * Exposed only at package level.
	 */
	final static int VERSION2 = 1;
	final AbstractMetaDatabase connection;
	final ConnectionProperties2 properties; // the connection's ConfigOptions
	final MetaDatabase context;
	Schema2[] schemas;
	HashMap<String, Schema2> schemasByName;
	private HashMap<MetaPackage, Schema2> schemasByKey;
	private TableRelationship[] relationships;
	private HashMap<String, TableRelationship> relationshipsByName;
	private final MetaMapInfo settings;
	XMLStreamWriter writer;

	/**
	 * Takes the name from the context's settings. Host, port and database are read from these
	 * settings, and they are only set by this constructor.
	 */
	DatabaseMetadata(MetaDatabase context, AbstractMetaDatabase connection, ConnectionProperties2 properties){
		this.context = context;
		this.settings = context.getConnectInfo();
		this.name = settings.getName();
		this.connection = connection;
		this.properties = properties;
	}

	/**
	 * Leaves the context and settings null, and takes the name from the connection and the
	 * properties from the request.
	 */
	public DatabaseMetadata(RequestContext requestContext, AbstractMetaDatabase connection){
		this.context = null;
		this.settings = null;
		this.name = connection.name;
		this.connection = connection;
		this.properties = requestContext.getConfigOptions();
	}

	public MetaDatabase getContext(){
		return this.context;
	}

	public AbstractMetaDatabase getConnection(){
		return this.connection;
	}

	public void setCatalog(String catalog){
		this.connection.setCatalog(catalog);
	}

	public String getCatalog(){
		return this.connection.getCatalog();
	}

	/**
	 * Delegates to the connection's catalog change check rather than comparing names here.
	 */
	public boolean hasCatalog(String catalog){
		return connection.isCatalogChanged(catalog);
	}

	/**
	 * Returns the number of <code>Schema</code> objects in the database.
	 * @return  number of schemas
	 */
	public int getSchemaCount(){
		return schemas.length;
	}

    /**
     * Returns the schema metadata object specified by the zero-relative index.
     * @param index zero relative
     * @return schema object
     */
    public Schema2 getSchema(int index){
    	return schemas[index];
    }

    /**
     * Returns array of the schemas defined for this database.
     * @return array of schemas
     */
    public Schema2[] getSchemas(){
    	return schemas;
    }

    /**
     * Returns schema metadata object by name.
     * @param name schema name
     * @return schema object, or null
     */
    public Schema2 getSchemaByName(String name){
    	return this.schemasByName.get(name);
    }

	/**
	 * Returns <code>Schema</code> object by key.
	 * @param key the key
	 * @return schema object, or null
	 */
	public Schema2 getSchemaByKey(MetaPackage key){
		return this.schemasByKey.get(key);
	}

	/**
	 * Returns the first enabled <code>Schema</code> object, or the first <code>Schema</code> object if none are enabled.
	 * If none of the schemas have been enabled, this method enables the first schema.
	 * 
	 * @return the default <code>Schema</code> object
	 */
	public Schema2 getDefaultSchema(){
		Schema2 result = null;
		// Stops at the first enabled schema in array order; a disabled schema seen earlier is only
		// kept as a fallback candidate.
		for(Schema2 schema : schemas){
			if(schema.enabled){
				return schema;
			}
			// Keeps only the first schema, so the fallback is the schema at index 0 whenever no
			// schema is enabled.
			if(result == null)
				result = schema;
		}

		// This path changes state: a getter call enables the fallback schema, so a later call
		// returns it as the enabled one. An empty schema array gives null and enables nothing.
		if(result != null){
			// None of the schemas are enabled, so enable the first one.
			result.setEnabled(true);
			return result;
		}

		return null;
	}

	/**
	 * Finds a table in this database whose metadata object is the given one.
	 * @param object table metadata object
	 * @return table metadata or <code>null</code> if not found
	 */
	public TableMetadata findTable(MetaObject object){
		for(Schema2 schema : schemas){
			for(TableMetadata tm : schema.getTables()){
				// Compares by identity, so only the exact info object held by a table matches; an
				// equal but distinct object is not found.
				if(tm.getInfo() == object)
					return tm;
			}
		}

		return null;
	}

    /**
     * Returns wrapped table object.
     * @param schemaName schema where table is defined
     * @param tableName table name
     * @return table metadata or <code>null</code> if table not found.
     */
    public TableMetadata getTable(String schemaName, String tableName){
    	Schema2 schema = this.getSchemaByName(schemaName);
    	if(schema != null)
    		return schema.getTableByName(tableName);

    	return null;
    }

	/**
	 * Resets the database object collection.
	 */
    public void setSchemas(ArrayList<Schema2> list){
    	// New maps are built on every call, so lookups never return schemas from an earlier list.
    	this.schemasByName = new HashMap<String, Schema2>();
    	this.schemasByKey = new HashMap<MetaPackage, Schema2>();
		this.schemas = new Schema2[ list.size()];
		list.toArray( this.schemas );

		// When two schemas share a name or catalog key, the later one in list order wins in the
		// lookup map, while both stay in the array.
		for(Schema2 metsh : this.schemas){
			this.schemasByName.put( metsh.getName(), metsh );
			this.schemasByKey.put(metsh.catalog, metsh);
		}
    }

    /**
     * Resets the relationship collection.
     * @param list relationships
     */
    public void setRelationships(ArrayList<TableRelationship> list){
		this.relationships = new TableRelationship[list.size()];
		list.toArray(this.relationships);

		// The extra 30 is spare capacity only; duplicate names behave as for schemas, with the
		// last relationship kept in the map.
		this.relationshipsByName = new HashMap<String, TableRelationship>(this.relationships.length + 30);
		for(TableRelationship tr : this.relationships)
			this.relationshipsByName.put(tr.getName(), tr);
    }

    /**
	 * Returns the table relationship specified by the index.
     * @param index 0 relative integer representing a table relationship
     * @return table relationship
     */
    public TableRelationship getRelationship(int index){
    	return this.relationships[index];
    }
    
    /**
     * Returns the number of table relationship objects in the database.
     * @return number of relationships defined in this database
     */
    public int getRelationshipCount(){
    	return this.relationships.length;
    }
    /**
     * Returns the relationship specified by the name.
     * @param name of a table relationship
     * @return table relationship object or <code>null</code>
     */
    public TableRelationship getRelationshipByName(String name){
    	return this.relationshipsByName.get(name);
    }

    /**
     * Finds a list of table relationship objects that can be used to connect two given table objects within the database.
     * If no relationship can be found, then this method will return <code>null</code>
     * @param sourceTable
     * @param targetTable
     * @return list of relationships between specified tables, possibly null
     */
    public ArrayList<TableRelationship> findRelationships(TableMetadata sourceTable, TableMetadata targetTable){
    	// Stays null until the first match, so callers must treat null, not an empty list, as no
    	// relationship found.
    	ArrayList<TableRelationship> list = null;
    	for(TableRelationship tr : this.relationships){
    		TableMetadata pkTm = tr.getFromTable();
    		TableMetadata fkTm = tr.getToTable();
    		// Matches in either direction, so swapping source and target returns the same
    		// relationships in the same order.
    		if((pkTm == sourceTable && fkTm == targetTable)
    		||(pkTm == targetTable && fkTm == sourceTable)){
    			// We found a match of source and target tables.
    			if(list == null)
    				list = new ArrayList<TableRelationship>();
    			list.add(tr);
    		}
    	}
    	return list;
    }

    /**
     * Finds a list of relationships that connect the two given tables through the given pair of columns.
     * This method is symmetric with respect to direction: a relationship defined in the opposite direction,
     * with the column pair transposed, is also included in the return value.
     * @param sourceTable a table
     * @param sourceColumn a column in the table
     * @param targetTable another table
     * @param targetColumn another column in the table
     * @return list of relationships, possibly null
     */
    public ArrayList<TableRelationship> findRelationshipsByColumns(TableMetadata sourceTable, ColumnMetadata sourceColumn, TableMetadata targetTable, ColumnMetadata targetColumn){
    	ArrayList<TableRelationship> list = null;
    	for(TableRelationship tr : this.relationships){
    		TableMetadata pkTm = tr.getFromTable();
    		TableMetadata fkTm = tr.getToTable();
    		// The column pair is passed as from column then to column, so the argument order is
    		// swapped in the reverse branch below to follow the relationship's own direction.
    		if(pkTm == sourceTable && fkTm == targetTable){
    			// We are looking for the primary key relationship with specific columns.
    			if(-1 != tr.indexOfColumnPair(sourceColumn, targetColumn)){
	    			if(list == null)
	    				list = new ArrayList<TableRelationship>();
	    			list.add(tr);
    			}
    		}else if(fkTm == sourceTable && pkTm == targetTable){
    			// We are looking for the foreign key relationship with specific columns.
    			if(-1 != tr.indexOfColumnPair(targetColumn, sourceColumn)){
	    			if(list == null)
	    				list = new ArrayList<TableRelationship>();
	    			list.add(tr);
    			}
    		}
    	}
    	// Null when nothing matched, the same as findRelationships.
    	return list;
    }

	/**
	 * Finds all relationships whose first target column is the given <code>column</code> within its source table.
	 * @param column the column
	 * @return list of relationships, possibly empty
	 */
	public List<TableRelationship> getRelationshipsForColumn(ColumnMetadata column) {
		// The column's own table is used as the target, so a relationship is included only if it
		// points into that table and starts with this column as its first to column.
		TableMetadata targetTable = column.getSourceTable();
		// Unlike the find methods, this always returns a list, which is empty when nothing
		// matches.
		List<TableRelationship> list = new ArrayList<TableRelationship>();
		for(TableRelationship tr : this.relationships){
			if(tr.getFirstToColumn() == column && tr.getToTable() == targetTable) {
				list.add(tr);
			}
		}
		return list;
	}

    public String getHost(){
    	return settings.getSessionOptions();
    }

    public String getPort(){
    	return settings.getConfigOptions();
    }

    public ConnectionProperties2 getProperties(){
    	return properties;
    }

    public String getDatabase(){
    	return settings.getAdapterType();
    }

    public void write(OutputStream out) throws XMLStreamException {
		XMLOutputFactory factory = BaseAdapter.createXmlOutputFactory();
		writer = factory.createXMLStreamWriter(out, "UTF-8");
		// Every write helper uses this wrapped writer held in the field, so wrapping must come
		// before the start of the document and only one export can run on an instance at a time.
		writer = new IndentingXmlWriter( writer );

		writer.writeStartDocument();
		writer.writeStartElement("Database");

		// Schemas and their tables come first and relationships after them, all inside the single
		// Database root.
		for (Schema2 schema : schemas) {
			writeSchema(schema);
		}

		for (TableRelationship relationship : relationships) {
			writeRelationship( relationship);
		}

		writer.writeEndElement(); // Database
		writer.writeEndDocument();
		// Flushing before closing makes sure the buffered XML reaches the stream.
		writer.flush();
		writer.close();
	}

	private void writeSchema(Schema2 schema) throws XMLStreamException {
		writer.writeStartElement("Schema");
		writer.writeAttribute("name", schema.getName());
        for(int i=0; i < schema.getTableCount(); i++){
            TableMetadata table = schema.getTable(i);
            writeTable(table);
        }

		writer.writeEndElement(); // Schema
	}

	private void writeTable(TableMetadata table) throws XMLStreamException {
		writer.writeStartElement("Table");
		writer.writeAttribute("name", table.getName());

		// The attribute joins the info name and the persistence name with an underscore, for
		// example "orders" and "store" give "orders_store".
		if(table.persistence != null)
			writer.writeAttribute("SourceField", table.getInfo().getName() + "_" + table.getPersistence().getName());

		for (int i = 0; i < table.getColumnCount(); i++) {
			writeColumn(table.getColumn(i));
		}

		writer.writeEndElement(); // Table
	}

    private void writeColumn(ColumnMetadata column) throws XMLStreamException {
		// Written as an empty element so that it takes attributes only; every attribute must be
		// written before the next element starts.
		writer.writeEmptyElement("Column");
		writer.writeAttribute("name", column.getName());
		writer.writeAttribute("nativeType", column.getColumnName());
		writer.writeAttribute("id", Integer.toString(column.getOrdinal()));
		// A position of -1 means the column is not part of a primary key, and then the attribute
		// is left out.
		int key = column.getPosition();
		if(key != -1)
			writer.writeAttribute("primaryKeyOrdinal", Integer.toString(key));

		if(column.getComplexField() != null)
				writer.writeAttribute("SourceField", column.getSourceTable().getName() + "_" + column.getComplexField().getName());
	}

	private void writeRelationship(TableRelationship relationship) throws XMLStreamException {
		writer.writeStartElement("Relationship");
		writer.writeAttribute("name", relationship.getName());
		writer.writeAttribute("pkTable", relationship.getFromTable().getName());
		writer.writeAttribute("fkTable", relationship.getToTable().getName());
		writer.writeAttribute("parentToChild", Boolean.toString(relationship.hasForwardNavigation()));
		writer.writeAttribute("childToParent", Boolean.toString(relationship.hasReverseNavigation()));
		
		// Columns are written through writeColumn, so each appears as a Column element with the
		// same attributes as in the table section.
		writer.writeStartElement("pkColumn");
		for(int i=0;i<relationship.getFromColumnCount();i++)
			writeColumn(relationship.getFromColumn(i));
		writer.writeEndElement();
		
		writer.writeStartElement("fkColumn");
		for(int i=0;i<relationship.getFromColumnCount();i++)
			writeColumn(relationship.getToColumn(i));
		writer.writeEndElement();

		writer.writeEndElement(); // Relationship
	}


}
