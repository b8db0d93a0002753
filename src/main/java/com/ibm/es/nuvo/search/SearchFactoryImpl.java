/*
 * Builds query objects whose only preset value is the query text; SearchBean uses it for skeleton
 * queries.
 */
package com.ibm.es.nuvo.search;

public class SearchFactoryImpl {

	private static final String copyright = 
		"Northwind Systems Confidential OCO Source Materials \u00a9 Copyright Northwind Systems 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Northwind Systems.";

	public QueryImpl createQuery(String queryText) {
		QueryImpl query = new QueryImpl();
		query.setText(queryText);
		return query;
	}

}
