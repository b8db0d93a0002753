/*
 * A composite node with type code 29 that unites its subqueries and has no field of its own. The
 * public constructor adds the left operand, then the right. The private one creates an empty node
 * for copy, which copyInto then fills.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.query;

import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.ProtocolException;

public class UnionQuery extends CompositeQuery {
	static String footprint = "$Revision$";
	
	public UnionQuery(Query l, Query r) {
		super(29);
		addExpr(l);
		addExpr(r);
	}

	private UnionQuery() {
		super(29);
	}

	@Override
	public void accept(QueryVisitor v) throws ProtocolException {
		v.visitUnion(this);
	}

	/**
	 * Division is integer and truncates: weights 50 and 25 give 75 / 2 = 37. A zero total returns
	 * 0 without dividing, which also covers an empty item list.
	 */
	@Override
	public int weight() {
		// The child costs are summed, and a non-zero total is then divided
		// by the child count.
		int result = 0;
		for (int i = 0; i < items.size(); i++)
			result += items.get(i).weight();
		if (result != 0) {
			result /= items.size();
		}
		return result;
	}

	@Override
	public ColumnMetadata getField() {
		return null;
	}

	@Override
	public Query copy() {
		UnionQuery result = new UnionQuery();
		copyInto(result);
		return result;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException{
		return copy();
	}

}
