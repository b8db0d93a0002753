/*
 * A unary grouping node with type code 31 and a fixed weight of 50 that ignores the child's
 * weight. copy rebuilds it around the child's own copy.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.query;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.ProtocolException;

public class GroupQuery extends UnaryQuery {
	static String footprint = "$Revision$";

	public GroupQuery(Query q) {
		super(31, q);
	}

	@Override
	public int weight() {
		return 50;
	}

	@Override
	public void accept(QueryVisitor v) throws ProtocolException {
		v.visitGroup(this);
	}

	@Override
	public Query copy() {
		return new GroupQuery(getChild().copy());
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException{
		return copy();
	}

}
