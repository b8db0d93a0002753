/*
 * Leaf that refers to one column's metadata, weighs 1, and hands itself to the visitor's
 * visitLeaf.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.query;

import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.ProtocolException;

public class ColumnRef extends TerminalQuery {
	
	static String footprint = "$Revision$";
	
	private final ColumnMetadata field;

	public ColumnRef(ColumnMetadata _field) {
		
		super(Query.KIND_FIELD);
		this.field = _field;
		
	}

	@Override
	public ColumnMetadata getField() {
		return field;
	}

	@Override
	public void accept(QueryVisitor visitor) throws ProtocolException {
		visitor.visitLeaf(this);
	}

	@Override
	public int weight() {
		// The lowest weight, so a plain column reference counts as one unit in AND-list sums.
		return 1;
	}

	@Override
	public Query copy() {
		// The copy shares the same column metadata object.
		return new ColumnRef(this.field);
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {

	    return copy();
	    
	  }

}
