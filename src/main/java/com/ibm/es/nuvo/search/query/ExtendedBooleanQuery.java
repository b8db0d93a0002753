package com.ibm.es.nuvo.search.query;

import org.apache.lucene.search.BooleanQuery;

/**
 * The boolean query that the query parser builds from its clauses, which are
 * ExtendedBooleanClauses that remember an explicit + or - modifier.
 */
public class ExtendedBooleanQuery extends BooleanQuery {

	private static final long serialVersionUID = 1L;

	/**
	 * Passed on to BooleanQuery; true leaves the coord factor out of scoring.
	 */
	public ExtendedBooleanQuery(boolean disableCoord) {
		super(disableCoord);
	}
}
