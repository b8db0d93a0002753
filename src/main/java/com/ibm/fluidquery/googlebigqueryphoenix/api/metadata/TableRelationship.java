/*
 * Link between a source table and a target table, which may be the same table. It is built either
 * from a MetaParent key paired with a ChildLink, or from explicit target columns. Each constructor
 * resolves the column arrays, picks a navigation kind and derives a name by joining table and
 * column names around a marker. From and to columns correspond pair by pair at the same index,
 * which indexOfColumnPair relies on.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

/**
 * Defines a table relationship. From and To tables may be the same table.
 */
public class TableRelationship extends FieldKey
{
	static String footprint="$Revision$";
	final DatabaseMetadata database;
    private TableMetadata fromTable;
    private ColumnMetadata[] fromColumns;
    private TableMetadata toTable;
    private ColumnMetadata[] toColumns;
    final MetaParent key;
    final ChildLink pairedKey;
    private int kind;
    
    private static final int KIND_BIDIRECTIONAL=1;
    private static final int KIND_UNNAVIGABLE=2;
    private static final int KIND_FORWARD_ONLY=3;
    
    public TableRelationship(DatabaseMetadata database,  TableMetadata toTable,
    		TableMetadata fromTable, ChildLink pairedKey, MetaParent parent)
    {
    	this.database = database;
    	this.pairedKey = pairedKey;
    	this.key = parent;
    	this.fromTable = fromTable;
    	this.toTable = toTable;
    	
    	int partCount = parent.getPartCount();
    	toColumns = new ColumnMetadata[partCount];
    	// Each key part maps to one target column, resolved through toTable.getColumnByKey in part
    	// order.
    	for (int i=0; i<partCount; i++)
			toColumns[i] = toTable.getColumnByKey(parent.getPart(i));
    	// The source columns are always the source table's key columns, in both constructors.
    	fromColumns = fromTable.getKeyColumns();
    	
    	String suffix="_B_";
    	// If both keys are navigable, the kind is bidirectional with marker _B_. If only the
    	// parent is navigable, it is forward-only with _U_. Otherwise it is unnavigable with _D_,
    	// even when only the paired key is navigable.
    	if (parent.isCanNavigate() && pairedKey.isCanNavigate())
    		kind = KIND_BIDIRECTIONAL;
    	else if (parent.isCanNavigate())
    	{
    		kind = KIND_FORWARD_ONLY;
    		suffix="_U_";
    	}
    	else
    	{
    		kind = KIND_UNNAVIGABLE;
    		suffix="_D_";
    	}
    	
    	// Example: source ORDERS with key column ID, forward-only, to ITEMS with column ORDER_ID
    	// gives the name ORDERSID_U_ITEMSORDER_ID.
    	StringBuilder sb = new StringBuilder(256);
    	sb.append(fromTable.name);
    	for (int i=0; i<fromColumns.length; i++)
        	sb.append(fromColumns[i].name);
    	sb.append(suffix); 
    	sb.append(toTable.name);    	
    	for (int i=0; i<toColumns.length; i++)
        	sb.append(toColumns[i].name);    	
    	name = sb.toString();
    }
    
    public TableRelationship(DatabaseMetadata database, ChildLink ownerKey, 
    		TableMetadata fromTable, TableMetadata toTable,  
    		ColumnMetadata[] toColumns)
    {
    	this.database = database;
    	this.pairedKey = ownerKey;
    	// There is no MetaParent here, so getKey returns null for these relationships. They are
    	// always unnavigable and their names use the _to_ marker.
    	this.key = null;
    	this.fromTable = fromTable;
    	this.toTable = toTable;
    	this.toColumns = toColumns;
    	this.fromColumns = fromTable.getKeyColumns();
    	kind = KIND_UNNAVIGABLE;
    	
    	StringBuilder sb = new StringBuilder(256);
    	sb.append(fromTable.name);
    	for (int i=0; i<fromColumns.length; i++)
        	sb.append(fromColumns[i].name);
    	sb.append("_to_"); 
    	sb.append(toTable.name);    	
    	for (int i=0; i<toColumns.length; i++)
        	sb.append(toColumns[i].name);    	
    	name = sb.toString();
    }

    public int getFromColumnCount()
    {
    	return fromColumns.length;
    }
    
    public TableMetadata getFromTable()
    {
        return fromTable;
    }

    public ColumnMetadata getFromColumn(int col)
    {
        return fromColumns[col];
    }

    public ColumnMetadata getFirstFromColumn()
    {
        return fromColumns[0];
    }

    public TableMetadata getToTable()
    {
        return toTable;
    }

    public ColumnMetadata getFirstToColumn()
    {
        return toColumns[0];
    }

    public ColumnMetadata getToColumn(int col)
    {
        return toColumns[col];
    }

	public boolean isEnforced()
	{
		// Enforcement is read from the paired key's cascade-delete flag.
		return pairedKey.isCascadeDelete();
	}
	 
	public ChildLink getPairedKeyOwner()
	{
		return pairedKey;
	}
	
	public MetaParent getKey()
	{
		return key;
	}
	
	/**
	 * Tracing the kinds: bidirectional and unnavigable return true here, and forward-only returns
	 * false.
	 */
	public boolean hasForwardNavigation()
	{
		return kind!=KIND_FORWARD_ONLY;
	}
	
	/**
	 * Tracing the kinds: bidirectional and forward-only return true here, and unnavigable returns
	 * false.
	 */
	public boolean hasReverseNavigation()
	{
		return kind!=KIND_UNNAVIGABLE;
	}
	
	public Schema2 getToSchema()
	{
		// The schema comes from the table's database field, which holds a Schema2.
		return toTable.database;
	}
	
	public Schema2 getFromSchema()
	{
		return fromTable.database;
	}
	
	/**
	 * Columns are compared by reference, not with equals. The method returns the first index where
	 * both columns sit in the same position, or -1 if there is none.
	 */
	public int indexOfColumnPair(ColumnMetadata fromColumn, 
			ColumnMetadata toColumn)
	{
		int len = fromColumns.length;
		for (int i=0; i<len; i++)
		{
			if (fromColumn==fromColumns[i] && toColumn==toColumns[i])
				return i;
		}
		return -1;
	}
}
