/*
 * An immutable table reference, given either as ColumnMetadata or as an alias name, with an
 * optional flag. Each public constructor sets only one of table and alias and leaves the other
 * null. copy and clone build a new reference with the same three fields.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.query;

import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata;

public class TableRef{
	
	private final ColumnMetadata table;
	private final String alias;
	private final boolean optional;
	
	public TableRef(ColumnMetadata md, boolean optn){
		this(md, null, optn);
	}
	
	public TableRef(String name, boolean optn){
		this(null, name, optn);
	}

	
	private TableRef(ColumnMetadata md, String name,  boolean optn){
		table = md;
		optional = optn;
		alias = name;
	}
	
	public TableRef copy(){
		return new TableRef(table, alias, optional);
	}
	
	/**
	 * Gives a required reference with no alias.
	 */
	public TableRef(ColumnMetadata md) {
		this(md,null,false);
	}

	public ColumnMetadata getTable(){
		return table;
	}
	
	public String getAlias(){
		return alias;
	}

	public boolean isOptional() {
		return optional;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException{
		return copy();
	}
}
