package com.ibm.es.nuvo.ilel.markup.xmlpath;

import com.ibm.es.nuvo.util.datetime.IndexableDate;

/**
 * Holder for a typed literal value from an XPathQuery
 */
class XMLPathLiteral {
  
  /**
   * Only one of the four fields is set per constructor; toString checks them in a fixed order
   * (string, double, long, date) and uses the first one that is not null.
   */
  public XMLPathLiteral(String stringValue) {
    this.stringLiteral = stringValue;
  }
  
  public XMLPathLiteral(Long longValue) {
    this.longLiteral = longValue;
  }

  public XMLPathLiteral(Double doubleValue) {
    this.doubleLiteral = doubleValue;
  }

  public XMLPathLiteral(IndexableDate id) {
    this.indexableDateLiteral = id;
  }

  /** String literal. This is the typical case, with the others used for specific uses. */
  public String stringLiteral;

  /** Long literal. Used when the expression contains a Long constant */
  public Long longLiteral;
  
  /** Double literal. Used when the expression contains a Double constant */
  public Double doubleLiteral;
 
  /** IndexableDate literal. Used when the expression contains a date/time value. */
  public IndexableDate indexableDateLiteral;

  @SuppressWarnings("unused")
  private static final String COPYRIGHT =
      "Example Corp. Confidential OCO Source Materials "
      +"\u00A9 Copyright Example Corp. 2006, 2012.   "
      +"US Government Users Restricted Rights - Use, duplication or disclosure "
      +"restricted by GSA ADP Schedule Contract with Example Corp.";
  
  public String toString() {
    if (stringLiteral != null) {
      return stringLiteral;
    } else if (doubleLiteral != null) {
      return doubleLiteral.toString();
    } else if (longLiteral != null) {
      return longLiteral.toString();
    } else if (indexableDateLiteral != null) {
      return indexableDateLiteral.toString();
    } else {
      // Reached when the constructor was given null.
      return "Untyped literal";
    }
  }
}
