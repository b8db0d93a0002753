/*
 * Represents a named, sorted reference built over a child query. It records the position, sort
 * direction, name and SQL type, reports itself as non-aggregate, and hands itself to a visitor
 * through visitAttribute.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.query;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.ProtocolException;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.SqlDataType;

public class AttributeQuery extends UnaryQuery {
	
	static String footprint = "$Revision$";
		
	/**
	 * Position given by the caller; kept unchanged and returned by getIndex.
	 */
	int index;
	
	String name;
	SqlDataType dataType;
	boolean ascending;	
	
	public AttributeQuery(int index, boolean ascending, Query child, String name, SqlDataType dataType) {
		
		super(Query.KIND_NAMED, child);
		
		this.index = index;
		this.ascending = ascending;
		this.name = name;
		this.dataType = dataType;

	}
	
	@Override
	public boolean isAggregate() {
		return false;
	}

	public int getIndex() {
		return index;
	}
	
	public String getName() {
		return this.name;
	}

	public SqlDataType getDataType() {
		return this.dataType;
	}
	
	public boolean isAscending() {
		return ascending;
	}

	@Override
	public void accept(QueryVisitor imp) throws ProtocolException {

		imp.visitAttribute(this);

	}

	@Override
	public Query copy() {
	
		// The child is copied deeply, while the name and data type objects are shared with the new
		// node.
		return new AttributeQuery(this.index, this.ascending, this.getChild().copy(), this.name, this.dataType);

	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {

	    return copy();
	    
	  }

}
