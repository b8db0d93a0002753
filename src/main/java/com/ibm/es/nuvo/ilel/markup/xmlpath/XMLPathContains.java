/*
 * Represents a contains() filter node whose argument is either lower-cased text or a wrapped
 * Lucene query. Like the comparison node, it never defines a path context, so path lookups pass
 * through it to an ancestor. It also reports that it cannot be a parent. toString prefers the
 * text, then the query, and falls back to contains(NULL) when neither is set.
 */
package com.ibm.es.nuvo.ilel.markup.xmlpath;

import org.apache.lucene.search.Query;

/*
 * XMLPath "contains()" filter node class.
 */
class XMLPathContains extends XMLPathQuery {
  
  private String text;
  private org.apache.lucene.search.Query query;
  
  /**
   * @param query Query to be wrapped.
   */
  public XMLPathContains (org.apache.lucene.search.Query query) {
    super("XPC", XPathQueryNodeDepth_t.SAME);
    this.query = query;
  }
  
  public XMLPathContains (String text) {
    super("XPC", XPathQueryNodeDepth_t.SAME);
    // The text is lower-cased once here, so getText returns lower-case text; a null argument
    // passes through unchanged.
    this.text = text == null ? text : text.toLowerCase();
  }

  public XMLPathContains (String name, 
                          XPathQueryNodeDepth_t depth, 
                          boolean isAttribute, 
                          String text) {
    super(name, depth, isAttribute);
    this.text = text == null ? text : text.toLowerCase();
  }

  public boolean definesPathContext() {
    return false;
  }
  
  public org.apache.lucene.search.Query getQuery() {
    return query;
  }

  public String getText() {
    return text;
  }
  
  /**
   * Unlike other nodes, this one reports false, marking it as a leaf in the tree.
   */
  public boolean canBeParent() {
    return false;
  }
  
  /**
   * For example, new XMLPathContains("Foo") has depth SAME and no prefix, so it prints "XPC
   * contains(foo)".
   */
  public String toString() {
    if (text != null) {
      return super.toString() + " contains(" + text + ")";
    } else if (query != null) {
      return super.toString() + " contains(" + query + ")";
    } else {
      return super.toString() + " contains(NULL)";
    }
  }
  
  private static final long serialVersionUID = 1L;
  

  @SuppressWarnings("unused")
  private static final String COPYRIGHT =
      "Example Corp. Confidential OCO Source Materials "
      +"\u00A9 Copyright Example Corp. 2006, 2012.   "
      +"US Government Users Restricted Rights - Use, duplication or disclosure "
      +"restricted by GSA ADP Schedule Contract with Example Corp.";
  
}
