/*
 * A unary filter node with type code 20 that keeps UnaryQuery's weight, which is the child's
 * weight. The binding visitor descends into its child instead of wrapping it, and copy rebuilds
 * the node around a copy of the child.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.query;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.ProtocolException;

public class FilterQuery extends UnaryQuery {
	static String footprint = "$Revision$";
	
	public FilterQuery(Query q){
		super(20,q);
	}

	
	@Override
	public boolean isAggregate() {
		return false;
	}


	@Override
	public void accept(QueryVisitor v) throws ProtocolException {
		v.visitFilter(this);
	}


	@Override
	public Query copy() {
		return new FilterQuery(getChild().copy());
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException{
		return copy();
	}

}
