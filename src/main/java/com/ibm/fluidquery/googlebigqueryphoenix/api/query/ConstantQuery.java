/*
 * A leaf query holding a fixed value, with type code 36. It reports no column field and a weight
 * of 1. Visitors reach it through visitConstant, which does nothing unless a subclass overrides
 * it.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.query;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata;

public class ConstantQuery extends TerminalQuery {
	static String footprint = "$Revision$";
	
	private Object value;

	public ConstantQuery(Object o){
		super(36);
		value = o;
	}

	@Override
	public ColumnMetadata getField() {
		return null;
	}

	@Override
	public void accept(QueryVisitor v) throws PhoenixException {
		v.visitConstant(this);
	}

	@Override
	public int weight() {
		return 1;
	}

	@Override
	public Query copy() {
		// The copy refers to the same value object as the original.
		return new ConstantQuery(value);
	}	
	
	public Object getValue() {
		return value;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException{
		return copy();
	}
	
}
