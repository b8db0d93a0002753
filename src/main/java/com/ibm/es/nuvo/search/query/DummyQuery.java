package com.ibm.es.nuvo.search.query;

import org.apache.lucene.search.Query;

/**
 * Placeholder query, optionally recording a description of what it replaces.
 * 
 */
public class DummyQuery extends Query
{

  /**
   * The description is used only by toString. The field spelling is kept as named.
   */
  private String replacment = null;

  public DummyQuery()
  {
  }

  public DummyQuery(String replacment)
  {
    this.replacment = replacment;
  }

  @Override
  public String toString(String field)
  {
    if (replacment != null)
      return "DummyQuery replacing " + replacment;
    else
      return "DummyQuery";
  }

}
