package com.ibm.es.nuvo.ilel.markup.query;

import com.ibm.es.nuvo.ilel.markup.search.MarkupNode;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;

/**
 * MarkupQuery interface is used to create the MarkupTree. 
 * Each class involved in the implementation of a MarkupQuery must implement
 * a toString method and yieldCalculationTree method; this requirement
 * is fulfilled by the interface.
 *
 */
public interface MarkupQuery {

	static final String copyright = 
        "Northwind Confidential OCO Source Materials \u00A9 Copyright Northwind Labs 2006, 2012. "
        + "  US Government Users Restricted Rights - Use, duplication or disclosure "
        +	 "restricted by GSA ADP Schedule Contract with Northwind Labs.";

	/**
	 * Used mainly for debugging and understanding how the query has been expanded and recreated
	 * 
	 */
	public String toString(int indentFrom);
	
	/** This method returns the Markup Query Calculation Tree to iteratively match
	 * elements of the markup hierarchy to the query.
	 * 
	 */
	public MarkupNode yieldCalculationTree(IndexReader reader) throws IOException; 
}
