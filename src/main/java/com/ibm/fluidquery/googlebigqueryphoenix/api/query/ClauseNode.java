/*
 * AND-list node that holds conjoined queries, flattening nested AND lists through addExpr, and
 * hands itself to the visitor's visitProject.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.query;

import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.ProtocolException;

public class ClauseNode extends CompositeQuery {

	static String footprint = "$Revision$";

	public ClauseNode(Query a, Query b) {

		super(Query.KIND_AND_LIST);
		addExpr(a);
		addExpr(b);

	}

	/**
	 * Starts empty, for copy, which then fills it with copies of the items.
	 */
	private ClauseNode() {
		super(Query.KIND_AND_LIST);
	}

	@Override
	public void accept(QueryVisitor imp) throws ProtocolException {
		imp.visitProject(this);

	}

	@Override
	public int weight() {

		// Cost is the sum of the items' weights; e.g. two column references weigh 1 + 1 = 2.
		int w = 0;
		for (int i = 0; i < items.size(); i++) {
			Query v = items.get(i);
			w += v.weight();
		}

		return w;

	}

	@Override
	public ColumnMetadata getField() {
		return null;
	}

	@Override
	public Query copy() {
		ClauseNode sc = new ClauseNode();
		copyInto(sc);
		return sc;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {

	    return copy();
	    
	  }

}
