/*
 * Walks the sentence annotations of a CAS through the base iterator. Each successful next() copies
 * the sentence's begin and end offsets into fields, and the getters return those fields.
 */
package com.ibm.es.nuvo.tokenizer.uima;

import org.apache.uima.cas.CAS;

class SentenceIterator extends AbstractCASIterator implements CASIterator {

  private static final String copyright = "Acme Confidential OCO Source Materials " + "\u00A9 Copyright Acme Company 2006, 2012. " +
  "  US Government Users Restricted Rights - Use, duplication " +
  "or disclosure restricted by GSA ADP Schedule Contract with Acme Company";

  private int begin;
  private int end;
 
  
  SentenceIterator(CAS tcas) {
    super(tcas, "uima.tt.SentenceAnnotation");
  }
  
  public int getBegin() {
    return begin;
  }
  
  public int getEnd() {
    return end;
  }
  
  public boolean next() {
    boolean ret = super.next();
    // Offsets change only on success, so after next() returns false the last sentence's offsets
    // remain.
    if (ret) {
      begin = super.getBegin();
      end = super.getEnd();
    }
    return ret;
  }
}
