package com.ibm.es.nuvo.ilel.markup;

import com.ibm.es.nuvo.ilel.markup.xmlpath.QueryParserException;

import org.apache.lucene.search.Query;

/**
 * Converts query strings into Lucene Queries.
 * 
 * 
 */
public interface QueryParser
{
	/**
	 * Parses a query string, returning a {@link org.apache.lucene.search.Query}.
	 * 
	 * @param query the query string to be parsed.
	 * @throws QueryParserException if the parsing fails
	 * @return the parsed Lucene query.
	 */
	Query parse (String query) throws QueryParserException;
}
