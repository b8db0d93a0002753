/*
 * Base for list nodes that keep an ordered list of child queries.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.query;

import java.util.ArrayList;

public abstract class CompositeQuery extends Query {

	static String footprint = "$Revision$";
	
	protected ArrayList<Query> items = new ArrayList<Query>();

	protected CompositeQuery(int kind) {
		super(kind);
	}

	public void addExpr(Query query) {

		// Adding a node of this same kind appends its items instead of nesting it, keeping lists
		// flat; e.g. adding an AND list of 2 to an AND list of 3 gives 5 items.
		if (query.getKind() == this.kind) {

			CompositeQuery node = (CompositeQuery) query;

			int count = node.getCount();
			for (int i = 0; i < count; i++)
				items.add(node.getExpr(i));

		} else
			items.add(query);

	}

	public int getCount() {
		return items.size();
	}

	public Query getExpr(int index) {
		return this.items.get(index);
	}

	@Override
	public boolean isAggregate() {
		return false;
	}

	protected void copyInto(CompositeQuery result) {
		CompositeQuery cq = this;
		int count = items.size();
		for (int i = 0; i < count; i++) {
			Query op = cq.items.get(i);
			// Each copied item goes through addExpr, so flattening applies to copies too.
			result.addExpr(op.copy());
		}
	}

}
