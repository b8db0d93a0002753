/*
 * A unary node with type code 32 that marks its child for duplicate removal. Its fixed weight of
 * 50 replaces the child's weight. copy rebuilds it around the child's own copy.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.query;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.ProtocolException;

public class DistinctQuery extends UnaryQuery {
	static String footprint = "$Revision$";

	public DistinctQuery(Query q) {
		super(32, q);
	}

	@Override
	public int weight() {
		return 50;
	}

	@Override
	public void accept(QueryVisitor v) throws ProtocolException {
		v.visitDistinct(this);
	}

	@Override
	public Query copy() {
		return new DistinctQuery(getChild().copy());
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException{
		return copy();
	}
}
