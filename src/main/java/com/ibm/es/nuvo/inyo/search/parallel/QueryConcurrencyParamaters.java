/*
 * Immutable holder for a single lookahead value, set at construction and only read afterwards.
 */
package com.ibm.es.nuvo.inyo.search.parallel;

public class QueryConcurrencyParamaters {
	private final int lookahead;
	
	public QueryConcurrencyParamaters(int lookahead) {
		this.lookahead = lookahead;		
	}
	
	public int getLookahead() { return lookahead;	}
}
