package com.ibm.es.nuvo.tokenizer.uima;

import org.apache.uima.cas.CAS;

/**
 * StopwordIterator provides access to the stopword annotations in the UIMA CAS specification. 
 * Access to the CAS is provided by the getBegin and getEnd functions, with respect to the 
 * sofadata feature. This allows access to the relevant substring of the original text without 
 * requiring UIMA CAS specific class expertise.
 */
public class StopwordIterator extends AbstractCASIterator {

  private static final String copyright = "Acme Confidential OCO Source Materials " + "\u00A9 Copyright Acme Company 2006, 2012. " +
  "  US Government Users Restricted Rights - Use, duplication " +
  "or disclosure restricted by GSA ADP Schedule Contract with Acme Company";

  private int begin;
  private int end;
 
  
  /**
   * Iterates annotations of type uima.tt.StopwordAnnotation in the given CAS.
   */
  StopwordIterator(CAS tcas) {
    super(tcas, "uima.tt.StopwordAnnotation");
  }
  
  public int getBegin() {
    return begin;
  }
  
  public int getEnd() {
    return end;
  }
  
  /**
   * On a false return begin and end are not reset, so they still describe the last stopword
   * reached.
   */
  public boolean next() {
    boolean ret = super.next();
    if (ret) {
      begin = super.getBegin();
      end = super.getEnd();
    }
    return ret;
  }
}
