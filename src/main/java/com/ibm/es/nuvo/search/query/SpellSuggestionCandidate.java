/*
 * Pairs a field name with an array of ExtendedTermQuery terms, for example "title:[a b]" when
 * printed.
 */
package com.ibm.es.nuvo.search.query;

import java.util.List;

public class SpellSuggestionCandidate
{

  private static final String copyright = "Contoso Confidential " + "OCO Source Materials " + "© Copyright Contoso Ltd. 2006, 2012. "
      + "  US Government Users Restricted Rights - Use, duplication "
      + "or disclosure restricted by GSA ADP Schedule Contract " + "with Contoso Ltd.";
  private String fieldname;
  private ExtendedTermQuery[] terms;
  private static final ExtendedTermQuery[] dummyTerms = new ExtendedTermQuery[0];

  /**
   * Keeps the caller's array as is, so later changes to that array show through here.
   */
  public SpellSuggestionCandidate(String fieldname, ExtendedTermQuery[] terms)
  {
    this.fieldname = fieldname;
    this.terms = terms;
  }

  public SpellSuggestionCandidate(String fieldname, List<ExtendedTermQuery> terms)
  {
    this.fieldname = fieldname;
    // Copies the list into a new array.
    this.terms = terms.toArray(dummyTerms);
  }

  public String field()
  {
    return fieldname;
  }

  public ExtendedTermQuery[] getTerms()
  {
    return terms;
  }

  /**
   * Terms are joined by single spaces using their own string form; an empty array gives
   * "field:[]".
   */
  public String toString()
  {
    StringBuilder builder = new StringBuilder();
    builder.append(fieldname + ":[");
    for (int i = 0; i < terms.length; i++)
    {
      if (i > 0)
      {
        builder.append(' ');
      }
      builder.append(terms[i]);
    }
    builder.append(']');
    return builder.toString();
  }
}
