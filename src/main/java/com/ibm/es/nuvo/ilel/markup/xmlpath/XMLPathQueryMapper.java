package com.ibm.es.nuvo.ilel.markup.xmlpath;

import org.apache.lucene.search.Query;

/**
 * An interface that allows custom mapping of a Lucene Query into a MarkupQuery.
 */
public interface XMLPathQueryMapper {
  
  /**
   * Convert the given query to MarkupQuery, possibly wrapping it as appropriate. 
   * @param query Query to convert.
   * @param pathQueryMap Map used for converting nested queries.
   * @return Converted query. The returned object's class should extend 
   *         com.ibm.es.nuvo.ilel.markup.query.MarkupQuery.
   */
  org.apache.lucene.search.Query mapQuery(org.apache.lucene.search.Query query, 
                                          XMLPathQueryMap pathQueryMap) throws QueryParserException;
}
