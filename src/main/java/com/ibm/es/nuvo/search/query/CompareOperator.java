package com.ibm.es.nuvo.search.query;

/**
 * The comparison of a parametric query, e.g. <code>price &gt;= 10</code>: =, &lt;&gt;, &lt;,
 * &lt;=, &gt; and &gt;=.
 */
public enum CompareOperator {
	EQUAL, NOT_EQUAL, LESS, LESS_OR_EQUAL, GREATER, GREATER_OR_EQUAL
}
