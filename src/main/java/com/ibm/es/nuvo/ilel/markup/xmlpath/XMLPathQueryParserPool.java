/*
 * Pool of XMLPathQueryParser objects built on ObjectPool, which is given 0 and maxSize.
 */
package com.ibm.es.nuvo.ilel.markup.xmlpath;

import com.ibm.es.nuvo.search.summarizer.util.ObjectPool;

/**
 * Pool of reusable XMLPathQueryParser instances.
 */
class XMLPathQueryParserPool extends ObjectPool<XMLPathQueryParser> {
  
  public XMLPathQueryParserPool(int maxSize) {
    super(0, maxSize);
  }
  
  /**
   * Called by the pool whenever it needs another item; each call returns a new default-constructed
   * parser.
   */
  public XMLPathQueryParser initItem() {
    return new XMLPathQueryParser();
  }

  
  @SuppressWarnings("unused")
  private static final String COPYRIGHT =
      "Example Corp. Confidential OCO Source Materials "
      +"\u00A9 Copyright Example Corp. 2006, 2012.   "
      +"US Government Users Restricted Rights - Use, duplication or disclosure "
      +"restricted by GSA ADP Schedule Contract with Example Corp.";
  
}
