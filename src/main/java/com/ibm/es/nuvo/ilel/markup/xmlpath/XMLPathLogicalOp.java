/*
 * Logical operator node (And, Or or Not) in the query tree. The operator is Undefined until it is
 * set by the one-argument constructor or setOperator. The node never defines a path context.
 * toString ends in "over:" because toPrettyString prints the children on indented lines beneath
 * it.
 */
package com.ibm.es.nuvo.ilel.markup.xmlpath;

/*
 * Filter node class for logical operators.
 */
class XMLPathLogicalOp extends XMLPathQuery {
  
  static public enum Op { 
    And, 
    Or,
    Not,
    Undefined
  };
  
  XMLPathLogicalOp () {
    super("Logical", XPathQueryNodeDepth_t.SAME);
  }
  
  XMLPathLogicalOp (Op operator) {
    super("Logical", XPathQueryNodeDepth_t.SAME);
    this.operator = operator;
  }

  /**
   * The field initializer runs before the constructor body, so the one-argument constructor's
   * assignment overrides Undefined.
   */
  protected Op operator = Op.Undefined;
  
  public boolean definesPathContext() {
    return false;
  }
  
  public Op getOperator() {
    return operator;
  }
  
  public void setOperator(Op value) {
    operator = value;
  }
  
  public String toString() {
    if (operator == Op.And) {
      return "AND over:";
    } else if (operator == Op.Or) {
      return "OR over:";
    } else if (operator == Op.Not) {
      return "NOT:";
    } else {
      return "Undefined over:";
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
