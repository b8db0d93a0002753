package com.ibm.es.nuvo.indexer;

import org.apache.lucene.index.FieldInvertState;
import org.apache.lucene.search.DefaultSimilarity;

/**
 * Extends the DefaultSimilarity for handling the sweet-spot parameters.
 * 
 */
public class SpecialSimilarity extends DefaultSimilarity {

  private static final String copyright = "Acme Confidential " + //$NON-NLS-1$
      "OCO Source Materials " + //$NON-NLS-1$
      "\u00a9 Copyright Acme Corp. 2006, 2012. " + //$NON-NLS-1$
      "  US Government Users Restricted Rights - " + //$NON-NLS-1$
      "Use, duplication or disclosure restricted " + //$NON-NLS-1$
      "by GSA ADP Schedule Contract with Acme Corp."; //$NON-NLS-1$

  private int sweetSpotLength;


  private float sweetSpotMinValue;
  private float sweetSpotMaxValue;

  private static final long serialVersionUID = 1L;

  /**
   * Constructor
   * @param sweetSpotLength length of sweet spot
   * @param sweetSpotMinValue min value
   * @param sweetSpotMaxValue max value
   */
  public SpecialSimilarity(int sweetSpotLength, float sweetSpotMinValue, float sweetSpotMaxValue) {
    this.sweetSpotLength = sweetSpotLength;
    this.sweetSpotMinValue = sweetSpotMinValue;
    this.sweetSpotMaxValue = sweetSpotMaxValue;
  }

  @Override
  public float computeNorm(String field, FieldInvertState state) {
    // the plain field is normed by its boost only
    if ("_plain".equals (field)) {
      return (state.getBoost ());
    }
    return (super.computeNorm (field, state));
  }

  /**
   * If the document length is smaller than the sweet spot length, it gets the min value.<br>
   * Otherwise computes 1 / sqrt(numTokens - sweetSpotLength + 1), capped by the max value.
   * @param numTokens number of tokens in the document
   * @return the length norm
   */
  public float sweetSpotLengthNorm (int numTokens) {
    if (numTokens < sweetSpotLength) {
      return sweetSpotMinValue;   
    } 

    return Math.min (sweetSpotMaxValue, 1.0F / (float) Math.sqrt (numTokens - sweetSpotLength + 1));
  }

}
