/*
 * Exception for query parsing and mapping failures, built from a plain string or a Message and
 * passed straight to ExtendedException.
 */
package com.ibm.es.nuvo.ilel.markup.xmlpath;

import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;

public class QueryParserException extends ExtendedException {

  public QueryParserException(String msg) {

    super(msg);
  }

  public QueryParserException(Message msg) {

    super(msg);
  }

}
