/*
 * Builds a DatabaseMetadata from a MetaDatabase source and its package list, turning each package
 * into a Schema2 whose tables and columns carry generated, collision-free names. The setters must
 * all run before buildMetaMap: setTables supplies the packages and the type system, setSource the
 * logger and mapping descriptor, and setProperties the naming options. For each package,
 * buildMetaMap names the schema, fills the per-package name and node state, resolves aliases and
 * positions, and walks the MapType tree through addChildTables. It then renumbers positional
 * columns, logs the layout and clears that state before the next package. Once every schema holds
 * its tables, addRelationships links tables that share an object and whose key columns extend one
 * another; uniqueName is the shared name generator.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.ibm.fluidquery.googlebigqueryphoenix.api.type.SqlType;

/**
 * An object that builds a DatabaseMetadata instance representing metadata
 * discovered from a MetaDatabase object
 */
public class MetaMapBuilder implements MappingSettings{
    
    /**
     * Supplies the package's connector descriptor and the logger; set by setSource.
     */
    protected MetaDatabase                                    source; 
    /**
     * Package list walked by buildMetaMap; set by setTables.
     */
    protected com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.AbstractMetaDatabase                       tables;
    /**
     * Connection properties from which setProperties derives the naming flags below.
     */
    protected com.ibm.fluidquery.googlebigqueryphoenix.api.props.ConnectionProperties2          properties;
    /**
     * Type system used by the create*Column methods for their default column types; it is read
     * from the driver in setTables.
     */
    protected com.ibm.fluidquery.googlebigqueryphoenix.api.type.TypeSystem<?>                     typeFactory;
    /**
     * Driver that supplies the type system and the URL compared against package names.
     */
    protected final com.ibm.fluidquery.googlebigqueryphoenix.api.AbstractSqlDriver                           context; 
    /**
     * When true, generated names, the keyword suffix and the position name are uppercased.
     */
    protected boolean                                         uppercaseIdentifiers;
    /**
     * Suffix appended to names that collide with reserved words, or null when none is configured.
     */
    protected String                                          keywordConflictSuffix;
    protected boolean                                         useIntegrationNames;
    protected boolean                                         mapSystemColumnNames;
    /**
     * 1 keeps names as given apart from case; 2 replaces runs of illegal characters with one
     * separator; any other value drops illegal characters (see uniqueName).
     */
    protected int                                             specialCharBehavior;
    /**
     * Base name for positional ordinal columns, used when renumbering them in buildMetaMap.
     */
    protected String                                          positionName;
    protected int                                             schemaDepth;
    protected int                                             qualifyNormalizedNames;
    /**
     * Result object created anew on each buildMetaMap call and passed to every TableRelationship.
     */
    protected DatabaseMetadata                                metaMap;
    com.ibm.fluidquery.googlebigqueryphoenix.api.core.AsyncLogBuilder                        logger;
    
    static final String                                       keyLabel = "key";
    static final String                                       valueLabel = "value";
    /**
     * Name chosen for each object and field key of the current package, rebuilt by
     * buildColumnNames for every package.
     */
    Map<FieldKey, String>                                columnNames;
    /**
     * MapType node per object key, looked up when resolving aliases and positions, and cleared
     * after each package.
     */
    Map<FieldKey, MapType>                            fieldNodes                  = new HashMap<FieldKey, MapType>( );
    /**
     * Names already taken in the current package: seeded from the descriptor's mapped names, used
     * by resolveAlias and cleared after each package.
     */
    private final HashSet<String>                             usedNames                   = new HashSet<String>( );
    /**
     * Families of nodes whose aliases are resolved after the package's direct object nodes, with
     * index -2 instead of -1; cleared after each package.
     */
    ArrayList<LinkedList<MapType>>                         deferredNodes               = new ArrayList<LinkedList<MapType>>( );

    /**
     * Separator used between name parts, as the replacement for illegal characters, and as the
     * substitute for an empty name.
     */
    static final char                                         separatorChar               = '_';
    static final char                                         altSeparatorChar            = '_';
    /**
     * Matches a name ending in an underscore and digits, capturing the part before it; for example
     * "ITEM_12" gives group 1 "ITEM".
     */
    static final Pattern                                      numericSuffixPattern        = Pattern.compile( "^(.+)_[0-9]+$" );
    
    /**
     * The driver is fixed here, while everything else comes from the setters, which must be called
     * before buildMetaMap.
     */
    public MetaMapBuilder( com.ibm.fluidquery.googlebigqueryphoenix.api.AbstractSqlDriver rootContext ) {
        context = rootContext;
    }

    /**
     * Also fetches the type system, so this must run before any column is created.
     */
    public MetaMapBuilder setTables( AbstractMetaDatabase tables )
    {
        this.tables = tables;
        this.typeFactory = context.getTypeSystem( );
        return this;
    }

    /**
     * The logger comes from the source, and buildMetaMap and addChildTables use it without a null
     * check, so this setter is required.
     */
    public MetaMapBuilder setSource( MetaDatabase domainTables )
    {
        this.source = domainTables;
        this.logger = domainTables.getLogger( );
        return this;
    }

    /**
     * Derives every naming flag at once; calling it again overwrites all of them.
     */
    public MetaMapBuilder setProperties( com.ibm.fluidquery.googlebigqueryphoenix.api.props.ConnectionProperties2 properties )
    {
        this.properties = properties;
        this.uppercaseIdentifiers = properties.isTrue( "UppercaseIdentifiers" );
        this.useIntegrationNames = properties.isTrue( "UseIntegrationNames" );
        this.mapSystemColumnNames = properties.isTrue( "MapSystemColumnNames" );
        this.specialCharBehavior = properties.getInteger( "SpecialCharBehavior" );
        this.schemaDepth = properties.getInteger( "SchemaDepth" );
        this.qualifyNormalizedNames = properties.getInteger( "QualifyNormalizedNames" );
        String suffix = properties.getString( "KeywordConflictSuffix" );
        // An empty suffix is stored as null, which turns keyword suffixing off in uniqueName and
        // appendKeywordSuffix.
        keywordConflictSuffix = com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils.isEmpty( suffix )? null : suffix;
        // Keeps the suffix in the same case as the identifiers, so "_kw" becomes "_KW" when
        // uppercasing is on.
        if ( keywordConflictSuffix != null && uppercaseIdentifiers ) {
            keywordConflictSuffix = keywordConflictSuffix.toUpperCase( );
        }
        // When no position name is set, the default value from the property schema's entry is used
        // instead.
        String name = properties.getString( "PositionName" );
        if ( com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils.isEmpty( name ) ) {
            name = (String)properties.getSchema( ).getEntry( "PositionName" ).getValue( );
        }
        positionName = name;
        return this;
    }

    /**
     * Hook with no effect here.
     */
    public void beginTable( com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext context ){}

    /**
     * Hook for a field's system alias; with the null returned here, collectNames never takes its
     * alias branch, even when mapSystemColumnNames is set.
     */
    protected String getAlias(MetaItem field) {
        return null;
    }
    
    protected boolean isSupported() {
        return true;
    }

    /**
     * When an override returns true, addNestedTables runs for each non-empty package before any
     * regular schema is built.
     */
    protected boolean needsNestedTables() { return false; }
    
    /**
     * Produces one schema per kept package, with its tables, column renaming and lazy loader, then
     * adds the relationships of all schemas; the per-package fields are reused and cleared at the
     * end of each iteration.
     */
    public DatabaseMetadata buildMetaMap( com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext requestContext ) {
        //---------------------------------------------------------------------------------------
        // The MetaMap object encapsulates all of the subordinate metadata structures.
        //---------------------------------------------------------------------------------------
        metaMap = new DatabaseMetadata( source, tables, properties );
        // With no connector, every schema name is generated through uniqueName.
        MapDatabase descriptor = source.connector;
        ArrayList<TableRelationship> relationships = new ArrayList<TableRelationship>( );
        // The names of the built-in system schemas are reserved so that no mapped schema
        // is given one of them.
        Set<String> reservedNames = new HashSet<String>( );
        // reservedNames also collects each generated schema name, because uniqueName adds its
        // result to the set; two packages named SALES thus become SALES and SALES_1.
        int numPackages = tables.getPackageCount( );
        ArrayList<Schema2> schemas = new ArrayList<Schema2>( numPackages );
        reservedNames.add( "INFORMATION_SCHEMA" );
        reservedNames.add( "SYSTEM_LOBS" );
        reservedNames.add( "PUBLIC" );
        
        // Nested schemas are added before the main loop, so a non-empty list here causes empty
        // packages to be skipped below.
        if ( needsNestedTables( ) ){
            for ( int i=0; i<numPackages; i++ ){
                MetaPackage node = tables.getPackageAt( i );
                if ( node.getObjectCount( ) > 0 ){
                    this.addNestedTables( requestContext, node, schemas );
                }
            }
        }
        // hasContents becomes true as soon as any non-excluded package has at least one object.
        boolean hasContents = false;
        for ( int i = 0; i < numPackages; i++ ) {
            MetaPackage node = tables.getPackageAt( i );
            SchemaMapping schemaDescriptor = descriptor == null? null : descriptor.getSchema( node.name );
            if ( isExcludedTable( node ) ) continue;
            if ( node.getObjectCount( ) > 0 ) {
                hasContents = true;
                break;
            }
        }
        for ( int i = 0; i < numPackages; i++ ) {
            MetaPackage node = tables.getPackageAt( i );
            SchemaMapping schemaDescriptor = descriptor == null? null : descriptor.getSchema( node.name );
            //---------------------------------------------------------------------------------------
            // This is a top-level node.  
            //---------------------------------------------------------------------------------------
            if ( isExcludedTable( node ) ) continue;

            // An empty package is kept only when every non-excluded package is empty and no nested
            // schema exists, so at least one schema can still appear.
            if ( node.getObjectCount( ) == 0 && (hasContents || !schemas.isEmpty()) ) continue;
            Schema2 parent = null;
            String urlName = context.getUrl( ).toUpperCase( ); 
            if ( node.name.equals( urlName ) ) {
                //-----------------------------------------------------------------------------------
                // This node may represent a schema with the same name.  Check for one.
                //-----------------------------------------------------------------------------------
                int count = schemas.size(); 
                for ( int j=0; j<count && parent == null; j++ )
                {
                    Schema2 candidate = schemas.get( j );
                    if ( !candidate.isStale( ) && candidate.name.equals( urlName ) )
                    {
                        parent = schemas.get( j );
                    }
                }
            }
            // The package's default flag is passed to the schema.
            Schema2 schema = new Schema2( metaMap, node, node.isDefault( ) );
            // A mapped name from the descriptor is used as given and is not recorded in
            // reservedNames; otherwise a unique, cleaned name is generated.
            if ( schemaDescriptor == null || schemaDescriptor.getMappedName() == null ) {
            	schema.name = uniqueName( this, getTableName(node), reservedNames, true);
            }
            else {
            	schema.name = schemaDescriptor.getMappedName();
            }
            
            // The schema is listed before its tables are built.
            schemas.add( schema );
            
            // Must precede alias resolution, which works on this package's names.
            columnNames = this .buildColumnNames( node );
             
            //---------------------------------------------------------------------------------------      
            // Resolve the aliases and positions of the object nodes of this package.
            //---------------------------------------------------------------------------------------
            MapType parentNode = new MapType(this, schema, schemaDescriptor );
            // The descriptor's mapped names are marked as taken first, so generated aliases never
            // reuse them.
            if ( schemaDescriptor != null ) { 
                schemaDescriptor.collectMappedNames( usedNames );
            }
            // Direct object nodes claim names before the deferred families below; changing this
            // order changes which node gets the plain name and which gets a numbered one.
            for ( MetaObject metaObject : node.getObjectList() ) {
                MapType objectNode = fieldNodes.get( metaObject );
                if ( objectNode != null ) {
                    objectNode.resolveAlias( usedNames, -1 );   
                }
            }
            // Deferred families are resolved with index -2, after all direct objects.
            for ( LinkedList<MapType> family : deferredNodes ) {
                for ( MapType objectNode : family ) {
                    objectNode.resolveAlias( usedNames, -2 );   
                }                
            }
            // Position-based alias resolution runs only after all package-level aliases are fixed,
            // again for direct nodes before deferred ones.
            for ( MetaObject metaObject : node.getObjectList() ) {
                MapType objectNode = fieldNodes.get( metaObject );
                if ( objectNode != null ) {
                    assignPositions( objectNode );   
                }
            }
            for ( LinkedList<MapType> family : deferredNodes ) {
                for ( MapType objectNode : family ) {
                    assignPositions( objectNode );   
                }                
            }
            // Each child of the package node becomes a table, and addChildTables recurses so
            // nested members add their own tables to subList.
            int count = parentNode.children.size();
            ArrayList<TableMetadata> subList = new ArrayList<TableMetadata>( count );
            for ( MapType promotionNode : parentNode.children ) {
                addChildTables( promotionNode, schema, subList, requestContext );
            }
            //---------------------------------------------------------------------------------------
            // We will now go through our table list to construct the column names.  Part of this process 
            // will involve renaming columns so that sets of internal series or position ordinals share a
            // common prefix and numbering pattern.
            //---------------------------------------------------------------------------------------
            String positionNameUc = uppercaseIdentifiers? positionName.toUpperCase() : positionName;
            // The marker searched for in column names; with positionName "position" and
            // uppercasing on, it is "_POSITION".
            String positionPattern = separatorChar + positionNameUc;
            // Positional columns grouped by the name part before their last position marker; the
            // grouping is rebuilt for each table.
            HashMap<String, LinkedList<ColumnMetadata>> partitions = new HashMap<String, LinkedList<ColumnMetadata>>( );
            // Only positional columns take part; a name without the marker falls into the ""
            // group.
            for ( TableMetadata table : subList ) {
                for ( ColumnMetadata column : table.getAllColumns( ) ) {
                    if ( column.isPositional( ) ){
                        // A hierarchy id column makes the whole table keep its positional names:
                        // the groups are emptied and the scan stops, so the renaming loop below
                        // has nothing to do.
                        if ( column.isExternalId( ) ) {
                            //---------------------------------------------------------------------------------------
                            // Ignore hierarchy ids
                            //---------------------------------------------------------------------------------------
                            partitions.clear( );
                            break;
                        }
                        // For "ITEMS_POSITION" the prefix is "ITEMS"; for "POSITION" it is "".
                        int splitPoint = column.name.lastIndexOf( positionPattern );
                        String prefix = splitPoint < 0? "" : column.name.substring( 0, splitPoint );
                        LinkedList<ColumnMetadata> prefixList = partitions.get( prefix );
                        if ( prefixList == null ) {
                            prefixList = new LinkedList<ColumnMetadata>( );
                            partitions.put( prefix, prefixList );
                        }
                        prefixList.add( column );
                    }
                }
                for ( Map.Entry<String, LinkedList<ColumnMetadata>> entry : partitions.entrySet( ) ) {
                    //---------------------------------------------------------------------------------------
                    // Starting with each entry in the partition set, which can by definition have columns 
                    // that all start with the same prefix, reassign names as necessary.
                    //---------------------------------------------------------------------------------------
                    LinkedList<ColumnMetadata> list = entry.getValue( );
                    // Numbers are added only when several columns share a prefix.
                    boolean numberedGroup = ( list.size( ) != 1 );
                    int ordinal = 1;
                    int basePos = 0;
                    StringBuilder buf = new StringBuilder( ); 
                    String prefix = entry.getKey( );
                    // A prefix equal to the table name or empty is left out, so a table's own
                    // ordinal is just the position name.
                    if ( !prefix.equals( table.name ) && !prefix.isEmpty( ) ) {
                        buf.append( prefix ).append( separatorChar );
                    }
                    // For table ORDERS with two columns in prefix LINES, the candidates are
                    // LINES_POSITION_1 and LINES_POSITION_2; a single column under prefix ORDERS
                    // gets POSITION.
                    buf.append( positionNameUc );
                    // basePos marks where each ordinal is written, so the buffer is truncated back
                    // to it for every column.
                    if ( numberedGroup ) {
                        buf.append( separatorChar );
                        basePos = buf.length( );  // this is the position to which we will append each new numeric suffix
                    }
                    // Ordinals follow the order in which the columns were collected.
                    for ( ColumnMetadata column : list ) {
                        if ( numberedGroup ) {
                            buf.setLength( basePos );  // this is the position just before the numeric suffix we add
                            buf.append( ordinal++ );
                        }
                        String candidate = buf.toString( );
                        // A candidate already used by another column of the table leaves the
                        // column's current name unchanged.
                        if ( !column.name.equals( candidate ) && (table.getColumnByName( candidate ) == null) ) {
                            //---------------------------------------------------------------------------------------
                            // We will only assign the candidate if the name is different and will not conflict with 
                            // another name already present in the table.
                            //---------------------------------------------------------------------------------------
                            table.renameColumn( column.name, candidate );
                        }
                    }
                }
                // Emptied so the next table starts without this table's groups.
                partitions.clear( );
            }
            // Dumps the schema, each table and each column at FINEST between separator lines.
            if ( logger.isTraceEnabled( ) ) {
                logger.newEntry( );
                logger.withText( " ________________________________________________________________________________" );
                logger.log( Level.FINEST, "MetaMapBuilder" );
                logger.newEntry( );
                logger.withText( "]" );
                logger.log( Level.FINEST, "MetaMapBuilder" );
                logger.newEntry( );
                logger.withText( "] " ).withText( schema.toString( ) );
                logger.log( Level.FINEST, "MetaMapBuilder" );
                //---------------------------------------------------------------------------------------
                // Dump the table layouts 
                //---------------------------------------------------------------------------------------
                for ( TableMetadata table : subList ) {
                    logger.newEntry( );
                    logger.withText( "]   " ).withText( table.toString( ) );
                    logger.log( Level.FINEST, "MetaMapBuilder" );
                    for ( ColumnMetadata column : table.getAllColumns( ) ) {
                        logger.newEntry( );
                        logger.withText( "]     " ).withText( column.toString( ) );
                        logger.log( Level.FINEST, "MetaMapBuilder" );
                    }
                }
                logger.newEntry( );
                logger.withText( "]________________________________________________________________________________" );
                logger.log( Level.FINEST, "MetaMapBuilder" );
            }
            // Only tables that ended up with at least one column are in this list.
            schema.setTables( subList );
            // Extra object definitions are loaded lazily by the schema; with getExtraKeys
            // returning null here, the loader leaves the schema's objects unchanged.
            schema.setLoader( new Runnable( ){

                @Override
                public void run( ){
                    List<ObjectDef> objDefs = getExtraKeys( schema );
                    if ( objDefs != null ) {
                        schema.setObjects( objDefs );
                    }
                }
            } );
            // Clearing these makes alias uniqueness hold per package only, and keeps nodes from
            // one package out of the next one's resolution.
            usedNames.clear( );
            fieldNodes.clear( );
            deferredNodes.clear( );
        }
        // Relationships are built only after every schema has its tables, since they are derived
        // from those tables.
        metaMap.setSchemas( schemas );
        for ( Schema2 schema : schemas ) {
            addRelationships( schema, relationships );
        }
        metaMap.setRelationships( relationships );
        return metaMap;
    }
    
    /**
     * Hook for adding schemas built from nested structures; it does nothing here.
     */
    protected void addNestedTables( com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext context, MetaPackage node,  List<Schema2> schemas )
    {
    }

    /**
     * Hidden integer column for a member's ordinal position.
     */
    protected AbstractField createPositionColumn( com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext context, MemberContainer parent )
    {
        return buildColumn( parent, typeFactory.getDefaultIntegerType( context ) );
    }

    /**
     * Hidden string column for a hierarchy id.
     */
    protected AbstractField createHierarchyColumn( com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext context, MemberContainer parent )
    {
        return buildColumn( parent, typeFactory.getDefaultStringType( context ) );
    }

    /**
     * Creates the field on the parent's table using the type's label, gives it the parent's name,
     * and makes it hidden, disabled, nullable and indexed.
     */
    private AbstractField buildColumn( MemberContainer parent, com.ibm.fluidquery.googlebigqueryphoenix.api.type.ColumnMetadata rep )
    {
        AbstractField field = parent.getTable( ).createSimpleField( parent, rep.getColumnLabel( ) );
        field.name = parent.getName( );
        field.setVisible( false );
        field.setEnabled( false );
        field.setNullable( true );
        field.setIndexed( true );
        return field;
    }

    /**
     * Column holding a complex member as JSON, typed with the default JSON type.
     */
    protected AbstractField createJsonColumn( com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext context, MemberContainer parent )
    {
        return buildDetailedColumn( parent, typeFactory.getDefaultJsonType( context ) );
    }

    /**
     * Column holding a complex member's raw data, typed with the default other type.
     */
    protected AbstractField createRawColumn( com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext context, MemberContainer parent )
    {
        return buildDetailedColumn( parent, typeFactory.getDefaultOtherType( context ) );
    }

    /**
     * Unlike buildColumn, visibility, enabled state and alias are taken from a ComplexField
     * parent, and the field is read-only and not indexed.
     */
    private AbstractField buildDetailedColumn( MemberContainer parent, com.ibm.fluidquery.googlebigqueryphoenix.api.type.ColumnMetadata rep )
    {
        AbstractField field = parent.getTable( ).createSimpleField( parent, rep.getColumnLabel( ) );
        field.name = parent.getName( );
        if ( parent instanceof ComplexField ) {
            field.setVisible( ((ComplexField)parent).isVisible( ) );
            field.setEnabled( ((ComplexField)parent).isEnabled( ) );
            // A positive unwind depth becomes the column length; for example, depth 3 gives length
            // 3. A depth of 0 leaves the length as created.
            if ( ((ComplexField)parent).getUnwindDepth( ) > 0 ) {
                field.length = ((ComplexField)parent).getUnwindDepth( );
            }
        }
        else {
            field.setVisible( false );
            field.setEnabled( false );
        }
        // Set for both kinds of parent.
        field.setNullable( true );
        field.setIndexed( false );
        field.setReadOnly( true );
        if ( parent instanceof ComplexField ) {
            field.setAlias( ((ComplexField)parent).getAlias( ) );
        }
        return field;
    }

    /**
     * Hook for the name a package's schema is based on.
     */
    protected String getTableName( MetaPackage node )
    {
        return node.name;
    }

    /**
     * Turns one MapType node into a TableMetadata with a column per direct member, and recurses
     * for members that are neither special columns nor fields so they become tables of their own;
     * only tables with columns are appended to subList.
     */
    private void addChildTables( MapType node, Schema2 parent, ArrayList<TableMetadata> subList,
            com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext requestContext )
    {
        
        TableMetadata table; 
        // An object node maps to its object; otherwise the element must be a ComplexField, which
        // maps inside its parent object.
        if ( node.element instanceof MetaObject ) {
            table = new TableMetadata( node.alias, parent, (MetaObject)node.element, node.destiny.getMapping() );
        }
        else {
            ComplexField compound = (ComplexField)node.element;
            table = new TableMetadata( node.alias, parent, compound.parent, compound, node.destiny.getMapping() );
        }
        if ( node.unwoundField != null ) {
            //---------------------------------------------------------------------------------------
            // Keep a reference to the array field being unwound together with its metadata path.
            //---------------------------------------------------------------------------------------
            table.persistence = node.unwoundField;
            // The table's source path is overridden by the unwound field's metadata path.
            table.overrideSource = node.unwoundField.getMetadata( );
        }
        
        
        // Its current size is each column's ordinal in the table.
        ArrayList<ColumnMetadata> columnGroup = new ArrayList<ColumnMetadata>( node.children.size( ) );
        // Counts only members whose mode is inheritable, so it can lag behind the column ordinal.
        int position = 0;
        ColumnMetadata metadata;
        for ( MapType member : node.children ) {
            AbstractField column;
            MetaItem source = (MetaItem)member.element;
            // Each special destiny makes a synthetic column instead of using a field.
            if ( member.destiny == NodeType.POSITION ) {
                column = createPositionColumn( requestContext, source.getEffectiveScope( ) );
                column.dataType = new MetaPath( source.scope.dataType, 0, SqlType.positionOrdinal );
                column.setPositional( true );
                metadata = new ColumnMetadata( member.alias, table, column, columnGroup.size( ), member.source );
            }
            else if ( member.destiny == NodeType.HIERARCHY ) {
                // A hierarchy column is both positional and an external id; the external id causes
                // buildMetaMap to leave the table's positional names alone.
                column = createHierarchyColumn( requestContext, source.getEffectiveScope( ) );
                column.dataType = new MetaPath( source.scope.dataType, 0, SqlType.hierarchyOrdinal );
                column.setPositional( true );
                column.setExternalId( true );
                metadata = new ColumnMetadata( member.alias, table, column, columnGroup.size( ), member.source );
            }
            else if ( member.destiny == NodeType.JSONIFIED ) {
                // JSON columns keep the compound's path when it has no scope; otherwise the scope
                // path is extended by the compound path's entries past the scope's length.
                ComplexField compound = (ComplexField)source;
                column = createJsonColumn( requestContext, compound );
                // With scope path a.b (2 entries) and compound path a.b.c.d, appendPath skips 2
                // and gives a.b.c.d built on the scope path.
                column.dataType = compound.scope == null? compound.dataType : appendPath( compound.scope.dataType.countElements( ), compound.scope.dataType, compound.dataType);
                column.setJsonified( true );
                metadata = new ColumnMetadata( member.alias, table, column, compound, columnGroup.size( ), member.source );
            }
            else if ( member.destiny == NodeType.RAWDATA ) {
                // Same path rule as the JSON case.
                ComplexField compound = (ComplexField)source;
                column = createRawColumn( requestContext, compound );
                column.dataType = compound.scope == null? compound.dataType : appendPath( compound.scope.dataType.countElements( ), compound.scope.dataType, compound.dataType);
                column.setRawData( true );
                metadata = new ColumnMetadata( member.alias, table, column, compound, columnGroup.size( ), member.source );
            }
            else {
                // A member that is not a field yields its own table; continue skips the mode flags
                // and the column list for it.
                if ( !(source instanceof AbstractField) ) {
                    addChildTables( member, parent, subList, requestContext );
                    continue;
                }
                column = (AbstractField)source;
                ColumnMeta metaNode = member.source;
                // Column metadata comes from the request context when the node carries none.
                if ( metaNode == null ) {
                    metaNode = requestContext.getColumnMeta( column );
                }
                metadata = new ColumnMetadata( member.alias, table, column, columnGroup.size( ), metaNode );
                // Only fields reached through a scope get their path rebuilt; other columns keep
                // the path given by ColumnMetadata.
                if ( member.mode == MemberOrigin.FIELD && source.scope != null ) {
                    //---------------------------------------------------------------------------------------
                    // Re-establish the relationship of this column to its scope via its relative path.
                    //---------------------------------------------------------------------------------------
                    if ( table.baseSource == null ) {
                        // The field path is resolved against its parent and the resulting scope's
                        // path is taken; a path ending in a simple scalar is left as it is.
                        MetaPath fullRefPath = source.dataType.resolve( source.parent, false).getScope( ).dataType;
                        //---------------------------------------------------------------------------------------
                        // A path ending in a simple scalar is left as it is; otherwise it is merged with the
                        // scope path when it conforms to the resolved scope path.
                        //---------------------------------------------------------------------------------------
                        if ( source.dataType.getLastType( ) != SqlType.simpleOrdinal && source.dataType.matchesPrefix( fullRefPath ) ) {
                            // The resolved scope path's length tells appendPath how many leading
                            // entries of the field path to skip.
                            metadata.path = appendPath( fullRefPath.countElements( ), source.scope.dataType, source.dataType );
                        }
                    }
                    else {
                        //---------------------------------------------------------------------------------------
                        // If the source's path does not conform to the base source's path, the base source's
                        // path is merged with the rest of the source's path.
                        //---------------------------------------------------------------------------------------
                        if ( !source.dataType.matchesPrefix( table.baseSource ) ) {
                            // Paths that already pass matchesPrefix against the base source are
                            // kept; others are rebuilt on the base source only when they pass it
                            // against their resolved scope path.
                            MetaPath fullRefPath = source.dataType.resolve( source.parent, false).getScope( ).dataType;
                            // The base source's length is the number of leading entries skipped.
                            if ( source.dataType.matchesPrefix( fullRefPath ) ) {
                                metadata.path = appendPath( table.baseSource.countElements( ), table.baseSource, source.dataType );
                            }
                        }
                    }
                }
            }
            // The cases fall through: INHERITED sets both inherited and added, APPENDED and ADDED
            // set only added, and any other mode sets neither.
            switch ( member.mode ) {
            case INHERITED:
                metadata.setInherited( true );
            case APPENDED:
            case ADDED:
                metadata.setAdded( true );
            default:
            }
            //---------------------------------------------------------------------------------------
            // Number the members of the table that take part in the sequence.
            //---------------------------------------------------------------------------------------
            if ( member.mode.getInheritable( ) ) {
                // Only inheritable members get a sequence number, counted from 0.
                metadata.setPosition(position++);
            }
            // Logs the table name, the table path ("." when absent) and the column path at FINE.
            if ( logger.isErrorEnabled( ) ) {
                logger.newEntry( );
                logger.withPair( "name", table.name );
                MetaPath metaPath = table.getMetadata( );
                logger.withPair( "table", metaPath == null? "." : metaPath.toPlainString( ) );
                logger.withPair( "column", metadata.path.toPlainString( ) );
                logger.log( Level.FINE, "MetaMapBuilder" );
            }
            columnGroup.add( metadata );
        }
        // A table without columns is logged and dropped, so it never reaches the schema or
        // addRelationships.
        if ( columnGroup.isEmpty( ) ) {
            if ( logger.isInfoEnabled())
            {
                logger.newEntry();
                logger.withText("Empty table is not being persisted").withPair("table", table.getName());
                logger.log(Level.WARNING, "MetaMapBuilder");
            }
        }
        else {
            //---------------------------------------------------------------------------------------
            // Index the collected columns and keep the table.
            //---------------------------------------------------------------------------------------
            table.indexColumns( columnGroup );
            // Columns are indexed before the table is added.
            subList.add( table );
        }
    }

    /**
     * Builds a path on scopePath from the entries of complexPath that follow the first skipPart
     * entries; with skipPart 0 every entry is appended, and when skipPart covers the whole path
     * scopePath is returned unchanged.
     */
    static MetaPath appendPath( int skipPart, MetaPath scopePath, MetaPath complexPath )
    {
        MetaPath list = scopePath;
        Iterator<MetaPath.MetaEntry> iter = complexPath.iterator( );
        // The skipped entries are the ones already covered by scopePath.
        while ( skipPart -- > 0 ) {
            iter.next( );
        }
        // Each entry wraps the path built so far.
        for ( ;  iter.hasNext(); ) {
            MetaPath.MetaEntry entry = iter.next( );
            list = new MetaPath( list, entry );
        }
        return list;
    }

    /**
     * Adds a parent-to-child relationship for each ordered pair of tables in this schema that
     * share the same info object, when the child's key columns begin with all of the parent's.
     */
    protected void addRelationships( Schema2 schema, ArrayList<TableRelationship> refList )
    {
        // Tables are grouped by their info object; only tables inside the same group can be
        // linked.
        HashMap<Object, ArrayList<TableMetadata>> groups = new HashMap<Object, ArrayList<TableMetadata>>( ); 
        for ( TableMetadata table : schema.getTables( ) ) {
            ArrayList<TableMetadata> array = groups.get( table.getInfo( ) );
            if ( array == null ) {
                array = new  ArrayList<TableMetadata>( );
                groups.put( table.getInfo( ), array );
            }
            array.add( table );
        }
        // A group with a single table produces no relationship.
        for ( ArrayList<TableMetadata> tableGroup : groups.values( ) ) {
            if ( tableGroup.size( ) == 1 ) continue;  // no join to self
            // One row of key columns per table, in group order.
            ColumnMetadata[][] keyColumns = new  ColumnMetadata[tableGroup.size( )][];
            // Starts at -1 so the first pre-increment gives row 0.
            int position = -1;
            for ( TableMetadata table : tableGroup ) {
                // Key columns are placed by their own position, so each position must be below the
                // table's key count.
                keyColumns[++position] = new ColumnMetadata[table.getKeyColumns().length];
                for ( ColumnMetadata column : table.getKeyColumns( ) ) {
                    keyColumns[position][column.getPosition( )] = column;
                }
            }
            int count = tableGroup.size( );
            //---------------------------------------------------------------------------------------
            // Each table of the group may be linked to every other table of the group whose key
            // columns start with its own key columns.
            //---------------------------------------------------------------------------------------
            for ( int i=0; i<count; i++ ) {
                // i is the parent table and j the candidate child; both orders of every pair are
                // tested.
                TableMetadata parentTable = tableGroup.get( i );
                for ( int j=0; j<count; j++ ) {
                    if ( j == i ) continue; // no join to self
                    TableMetadata table = tableGroup.get( j );
                    MetaObject childObject = table.info; 
                    // The parent's key count sets how many parts the link gets.
                    int keyLength = keyColumns[i].length;

                    // With parent key [id] and child key [id, pos], the match count 1 reaches 1
                    // and a link is made, while the reverse direction gives 0 and none is made. A
                    // parent with no key columns links to every other table in its group, since 0
                    // is at least 0.
                    if ( countMatchingPrefix( keyColumns[j], keyColumns[i] ) >= keyLength ) {
                        //---------------------------------------------------------------------------------------
                        // Build the link between the parent table and the child table.
                        //---------------------------------------------------------------------------------------
                        ChildLink container = childObject.createChild( keyLength );
                        // A child that has a persistence field uses it as the link parent and
                        // owner; otherwise the owner is the child's object.
                        if ( table.getPersistence( ) != null ) {
                            container.parent = table.getPersistence( );
                        }
                        // For parent ORDERS and child ORDERS_LINES the name is
                        // ORDERS_ORDERS_LINES_ChildRelationship.
                        container.setName( parentTable.getName( )+'_'+table.getName( )+ "_ChildRelationship" );
                        container.setOwner( table.persistence == null ? table.info : table.persistence );
                        // Key part k comes from the parent's k-th key column, and the child key
                        // path from the child's k-th key column.
                        for ( int k=0; k<keyLength; k++ ) { 
                            container.setKeyPart(k, keyColumns[i][k].getColumnSpec( ) );
                            container.setChildKeyPath(k, keyColumns[j][k].getColumnSpec( ).getMetadata( ) );
                        }
                        // The relationship carries the child's full key column list, not only the
                        // matched parts.
                        TableRelationship ref = new TableRelationship( metaMap, container, parentTable, table, table.getKeyColumns() );
                        refList.add( ref );
                    }
                }
            }
        }
    }

    /**
     * Counts how many leading key columns of the second array have the same path in the first;
     * returns 0 when the first array is shorter, and the full length of the second when all match.
     */
    private int countMatchingPrefix( ColumnMetadata[] refKeyCols, ColumnMetadata[] childKeyCols )
    {
        // A shorter first array can never contain the second's keys.
        if ( refKeyCols.length < childKeyCols.length )
            return 0;
        // Stops at the first path that differs, returning its index.
        for ( int i=0; i<childKeyCols.length; i++ ) {
            if ( !refKeyCols[i].path.equals( childKeyCols[i].path ) ) {
                return i;
            }
        }
        return childKeyCols.length;
    }
        
    /**
     * Re-resolves the aliases of a node's children against a fresh name set, so uniqueness here
     * holds only among siblings.
     */
    private void assignPositions( MapType node )
    {
        HashSet<String> nameSet = new HashSet<String>( );
        // With children [a, POSITION, b, POSITION] the indices passed are 0, 1, 1, 2.
        int i = 0;
        for ( MapType child : node.children ) {
            //---------------------------------------------------------------------------------------
            // Each position member raises the index used to resolve the aliases of the members
            // that follow it.
            //---------------------------------------------------------------------------------------
            if ( child.destiny == NodeType.POSITION ) {
                // The position member itself already gets the raised index.
                i++;
            }
            // Runs after the package-level resolution in buildMetaMap.
            child.resolveAlias( nameSet, i );
        }
    }

    /**
     * Hook for an object's base name.
     */
    protected String getColumnName( MetaObject object ){
        return object.name;
    }
    
    /**
     * Maps every non-excluded object of the package and all of its nested fields to a name; when
     * integration names are off, a second pass fills in the objects and fields the first pass left
     * out.
     */
    private Map<FieldKey, String> buildColumnNames( MetaPackage node )
    {
        int count = node.getObjectCount( );
        Map<FieldKey, String> names = new HashMap<FieldKey, String>();
        for ( int i=0; i<count ; i++ ) {
            MetaObject object = node.getObject( i );
            if ( this.isExcludedColumn( object ) ) continue;
            String name = getColumnName( object );
            // The integration name is read only from objects implementing IntegrationNamed.
            String integrationName = object instanceof com.ibm.fluidquery.googlebigqueryphoenix.api.IntegrationNamed
                    ? ((com.ibm.fluidquery.googlebigqueryphoenix.api.IntegrationNamed)object).getIntegrationName() : null;
            // With integration names off, the integration name is recorded only when it equals the
            // object name apart from case, so "orders" with "ORDERS" gives "ORDERS", while
            // "orders" with "sales_order" is left for the second pass.
            if ( integrationName != null && !this.useIntegrationNames ) {
                if ( name.equalsIgnoreCase(integrationName)) {
                    names.put( object, integrationName );
                }
            }
            else {
                // Reached when there is no integration name or when integration names are on, and
                // in both cases the object name is used.
                names.put( object, name );
            }
            // Fields are named even for objects skipped just above.
            collectNames( names, object );
        }
        // If we are not using integration names, then keep the integration names already in
        // the collection and then go back and fill in the names derived from the object or field
        // names as appropriate.
        if ( !this.useIntegrationNames ) {
            // Only IntegrationNamed objects get the second pass; the others were fully named in
            // the first.
            for ( int i=0; i<count ; i++ ) {
                MetaObject object = node.getObject( i );
                if ( this.isExcludedColumn( object ) ) continue;
                if ( object instanceof com.ibm.fluidquery.googlebigqueryphoenix.api.IntegrationNamed ) {
                    if ( !names.containsKey( object ) ) {
                        names.put( object, getColumnName( object ) );
                    }
                    collectRemainingNames( names, object );
                }
            }
        }
        return names;
    }

    /**
     * Hook for a field's base name.
     */
    protected String getFieldName( MetaItem item ){
        return item.name;
    }
    
    /**
     * Recursively names the fields and nested members of an object or complex field, using the
     * same rules as for objects plus an optional alias.
     */
    private void collectNames( Map<FieldKey, String> map, FieldKey object )
    {
        // A ComplexField supplies its members and anything else is treated as a MetaObject
        // supplying its fields.
        for ( MetaItem item : object instanceof ComplexField ? ((ComplexField)object).getMemberList( ) : ((MetaObject)object).getFields( ) ) {
            if ( this.isExcludedField( item ) ) continue;
            String name = getFieldName( item );
            String cirName = item.getLabel();
            // The alias wins only when system column mapping is on and getAlias returns one.
            if ( this.mapSystemColumnNames && getAlias(item) != null ) {
                map.put( item, getAlias( item ) );
            }
            else if ( !this.useIntegrationNames && cirName != null ) {
                // A label differing from the field name by more than case leaves the field unnamed
                // until collectRemainingNames.
                if ( name.equalsIgnoreCase(cirName)) {
                    map.put( item, cirName );
                }
            }
            else {
                map.put( item, name );
            }
            // Members of a complex field are named whatever branch was taken above.
            if ( item instanceof ComplexField ) { 
                collectNames( map, item );
            }
        }
    }
    
    /**
     * Fills in only the entries still missing, keeping every name already chosen, and recurses
     * like collectNames.
     */
    private void collectRemainingNames( Map<FieldKey, String> map, FieldKey object )
    {
        for ( MetaItem item : object instanceof ComplexField ? ((ComplexField)object).getMemberList( ) : ((MetaObject)object).getFields( ) ) {
            if ( this.isExcludedField( item ) ) continue;
            // A label is used only when integration names are on; otherwise the field's own name
            // is.
            if ( !map.containsKey( item ) ) {
                String cirName = item.getLabel();
                if ( this.useIntegrationNames && cirName != null ) {
                    map.put( item, cirName );
                }
                else {
                    map.put( item, getFieldName(item) );
                }
            }
            // Recursion continues into complex members even when they were already named.
            if ( item instanceof ComplexField ) { 
                collectRemainingNames( map, item );
            }
        }
    }
    
    /**
     * Hook for extra object definitions loaded by each schema's loader; null means none.
     */
    protected List<ObjectDef> getExtraKeys( Schema2 schema )
    {
        return null;
    }
    
    /**
     * A link is skipped when its child object or any of its part or key part fields is excluded.
     */
    protected boolean isRelationSkipped( ChildLink link )
    {
        if ( this .isExcludedColumn( link.getChildObject( ) ) ) {
            return true;
        }
        // The part and the key part at each index are both checked.
        int count = link.getPartCount( );
        for ( int i=0; i<count; i++ ) {
            if ( this .isExcludedField( link.getPart( i ) ) ) {
                return true;
            }
            if ( this .isExcludedField( link.getKeyPart( i ) ) ) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * The link name, with case normalized.
     */
    protected String getConstraintName( ChildLink link ) {
        return normalizeCase(link.getName( ));
    }
    
    /**
     * The node's name, with case normalized.
     */
    protected String getObjectName(MetaParent node) {
        
        return normalizeCase( node.getName( ) );
    }

    /**
     * Uppercases only when uppercaseIdentifiers is set.
     */
    protected String normalizeCase(String name) {
        return uppercaseIdentifiers? name.toUpperCase() : name;
    }

    /**
     * When ReservedWords reports the name as reserved and a suffix exists, the suffix is added and
     * the result is case-normalized, so a reserved N with "_KW" becomes N + "_KW".
     */
    protected String appendKeywordSuffix(String name) {
        // The reserved check sees the name as passed in, before any case change.
        if (com.ibm.fluidquery.googlebigqueryphoenix.api.parser.ReservedWords.isReserved(name)) {
            if (keywordConflictSuffix != null) {
                return normalizeCase(name + keywordConflictSuffix);
            }
        }
        return name;
    }
    
    /**
     * Case is normalized first, so the reserved check sees the final case.
     */
    protected String normalizeIdentifier(String name) {
        return appendKeywordSuffix(normalizeCase(name) );
    }
    
    /**
     * Default packages count as hidden.
     */
    protected boolean isHidden(MetaPackage node) {
        return node.isDefault( );
    }

    /**
     * Nothing is excluded here.
     */
    protected boolean isExcludedTable( MetaPackage node )
    {
        return false;
    }
    
    /**
     * Objects that cannot be queried get no names.
     */
    protected boolean isExcludedColumn( MetaObject object )
    {
        return !object.isQueryable( );
    }

    /**
     * Nothing is excluded here.
     */
    protected boolean isExcludedField( MetaItem child )
    {
        return false;
    }

    /**
     * These getters let this builder act as the MappingSettings passed to uniqueName.
     */
    @Override
    public int getSpecialCharBehavior() {
        
        return specialCharBehavior;
    }

    @Override
    public boolean isUppercaseIdentifiers() {
        
        return this.uppercaseIdentifiers;
    }

    @Override
    public String getKeywordConflictSuffix() {
        
        return this.keywordConflictSuffix;
    }
    
    /**
     * Generates a unique identifier from the given name and records it in the set of used names.
     */
    static String uniqueName( MappingSettings settings, String name, Set<String> usedNames, boolean simplify) {
        // Stays null until a free candidate is found.
        String bestName = null;
        // When identifiers are uppercased, the name is uppercased while it is cleaned.
        boolean directAsIs = settings.isUppercaseIdentifiers(); 
        String baseName;
        // Behavior 1 keeps every character and changes only the case, so even an empty name stays
        // empty; otherwise an empty name becomes "_".
        if ( settings.getSpecialCharBehavior() == 1 ) {
            baseName = directAsIs? name.toUpperCase() : name;
        }
        else if (name.isEmpty()) {
            //---------------------------------------------------------------------------------------
            // If the base name is empty, substitute a single-character identifier.
            //---------------------------------------------------------------------------------------
            baseName = Character.toString( separatorChar );
        }
        else {
            // Non-empty names are cleaned into an identifier made of Java identifier characters.
            char[] fullName = name.toCharArray( );
            StringBuilder buf = new StringBuilder();
            // A first character that cannot start an identifier gets "_" in front and is kept if
            // it can appear later in one, so "3d" becomes "_3d".
            char c = directAsIs? Character.toUpperCase( fullName[0] ) : fullName[0];
            if ( Character.isJavaIdentifierStart( c ) ) {
                buf.append( c );
            }
            else {
                buf.append( separatorChar );
                if ( Character.isJavaIdentifierPart( c ) ) {
                    buf.append( c );
                }
            }
            // Illegal characters are dropped; with behavior 2 each run becomes a single "_", so
            // "a--b c" gives "a_b_c", while other behaviors give "abc".
            for ( int i=1; i<fullName.length; i++ ) {
                c = directAsIs? Character.toUpperCase( fullName[i] ) : fullName[i];
                if ( !Character.isJavaIdentifierPart( c ) ) {
                    // No "_" is added when the text built so far already ends with one.
                    if ( settings.getSpecialCharBehavior() == 2 ) {
                        if ( buf.charAt( buf.length( ) -1 ) != separatorChar ) {
                            buf.append( separatorChar );
                        }
                    }
                    continue;
                }
                buf.append( c );
            }
            baseName = buf.toString( );
        }
        // The reserved-word check always uses the uppercased form, whatever the case setting.
        String upperBestName = directAsIs? baseName : baseName.toUpperCase( );
        // With no suffix configured, reserved names are treated like any other name.
        String suffix = settings.getKeywordConflictSuffix();
        if ( suffix != null ) {
            //---------------------------------------------------------------------------------------
            // If suffix is configured and we have a keyword, try to append the suffix so that we can
            // use the non-reserved word.
            //---------------------------------------------------------------------------------------
            if ( com.ibm.fluidquery.googlebigqueryphoenix.api.parser.ReservedWords.isReserved( upperBestName ) ) {
                // The suffixed form is used only if it is still free; otherwise the plain base
                // name is tried next.
                String trialScheme = baseName+suffix;
                if ( !usedNames.contains( trialScheme ) ) {
                    bestName = trialScheme;
                }
            }
        }
        //---------------------------------------------------------------------------------------
        // At this stage the base is the cleaned name.  We will try to use this or add a numeric
        // suffix if the name is already in use.
        //---------------------------------------------------------------------------------------
        if ( bestName == null && !usedNames.contains( baseName ) ) {
            //---------------------------------------------------------------------------------------
            // This is the simplest case -- the base is available.
            //---------------------------------------------------------------------------------------
            bestName = baseName;
        }
        // A taken name that ends in "_<digits>" loses that ending, so "ITEM_2" is retried as
        // "ITEM".
        if ( bestName == null ) {
            Matcher matcher = numericSuffixPattern.matcher( baseName );
            if ( matcher.matches( ) ) {
                baseName = matcher.group( 1 );
                // When simplifying, the stripped base is used if it is free.
                if ( simplify && !usedNames.contains( baseName ) ) {
                    //---------------------------------------------------------------------------------------
                    // If the base is already independently available, it is okay to reuse it.
                    //---------------------------------------------------------------------------------------
                    bestName = baseName;
                }
            }
            // Otherwise "_1", "_2" and so on are tried until a free name is found; the loop always
            // ends because the set is finite.
            int count = 1;
            while ( bestName == null ) {
                String trialScheme = baseName+'_'+Integer.toString( count );
                if ( !usedNames.contains( trialScheme ) ) {
                    bestName = trialScheme;
                }
                count++;
            }
        }
        // The chosen name is recorded, so later calls with the same set will not return it again.
        usedNames.add( bestName );
        return bestName;
    }    
}
