/*
 * A base for leaf query nodes: it passes its type code to Query and reports itself as terminal and
 * not aggregate.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.query;

public abstract class TerminalQuery extends Query {
	static String footprint = "$Revision$";


	protected TerminalQuery(int type) {
		super(type);
	}

	@Override
	public boolean isAggregate() {
		return false;
	}

	@Override
	public boolean isTerminal() {
		return true;
	}

}
