/*
 * Represents a value comparison filter node in an XMLPath query tree: an operator plus a
 * right-hand side that is either a typed literal or a prebuilt Lucene query. The first two
 * constructors create an unnamed-style node called Comparison at SAME depth. The third lets the
 * caller set the name, depth and attribute flag. The node never defines a path context, so
 * getPathContext climbs past it to the nearest ancestor that does. toString renders the base node
 * text, then the operator symbol, then the literal if one is set, otherwise the query.
 */
package com.ibm.es.nuvo.ilel.markup.xmlpath;

import org.apache.lucene.search.Query;

/*
 * Filter node class for value comparisons.
 */
class XMLPathComparison extends XMLPathQuery {

  /*
   * Comparison operators available to the parser/XMLPathQuery conversion engine.
   */
  static public enum Op { 
    Equal, 
    NotEqual, 
    LessThan, 
    GreaterThan, 
    LessThanOrEqual, 
    GreaterThanOrEqual
  };
  
  protected Op operator;
  protected XMLPathLiteral value;
  /**
   * Set only by the query constructor, which leaves value null; toString relies on that to choose
   * which side to print.
   */
  protected org.apache.lucene.search.Query query;
  
  XMLPathComparison(Op operator, XMLPathLiteral value) {
    super("Comparison", XMLPathQuery.XPathQueryNodeDepth_t.SAME);
    this.operator = operator;
    this.value = value;
  }

  XMLPathComparison(Op operator, org.apache.lucene.search.Query query) {
    super("Comparison", XMLPathQuery.XPathQueryNodeDepth_t.SAME);
    this.operator = operator;
    this.query = query;
  }

  /**
   * Only this constructor names the node and sets its depth and attribute flag; query stays null
   * here.
   */
  XMLPathComparison(String name, 
                    XMLPathQuery.XPathQueryNodeDepth_t depth, 
                    boolean isAttribute, 
                    Op operator, 
                    XMLPathLiteral value) {
    super(name, depth, isAttribute);
    this.operator = operator;
    this.value = value;
  }
  
  /**
   * Returning false makes getPathContext skip this node and continue to its parent.
   */
  public boolean definesPathContext() {
    return false;
  }
  
  public Op getOperator() {
    return operator;
  }

  public org.apache.lucene.search.Query getQuery() {
    return query;
  }
  
  public XMLPathLiteral getValue() {
    return value;
  }
  
  public String toString() {
    StringBuffer sb = new StringBuffer(super.toString());
    
    switch (operator) {

      case Equal:
        sb.append(" = ");
        break;
        
      case NotEqual:
        sb.append(" != ");
        break;
        
      case LessThan:
        sb.append(" < ");
        break;
        
      case GreaterThan:
        sb.append(" > ");
        break;
        
      case LessThanOrEqual:
        sb.append(" <= ");
        break;
        
      case GreaterThanOrEqual:
        sb.append(" >= ");
        break;
        
      default:
        break;
    }
    
    // For example, a node named price at DIRECT_CHILD depth with Equal and literal 5 prints
    // "/price = 5".
    if (value != null) {
      sb.append(value);
    } else {
      sb.append(query);
    }
    
    return sb.toString();
  }
  
  private static final long serialVersionUID = 1L;

  @SuppressWarnings("unused")
  private static final String COPYRIGHT =
      "Example Corp. Confidential OCO Source Materials "
      +"\u00A9 Copyright Example Corp. 2006, 2012.   "
      +"US Government Users Restricted Rights - Use, duplication or disclosure "
      +"restricted by GSA ADP Schedule Contract with Example Corp.";

}
