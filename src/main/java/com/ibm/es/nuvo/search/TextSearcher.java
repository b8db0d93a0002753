/*
 * Searches one collection through a read-only IndexReader it opens itself on a search-mode
 * directory from SearcherFactory, passing divisionFactor as Lucene's term-infos index divisor. The
 * searcher owns that reader, so close releases both.
 */
package com.ibm.es.nuvo.search;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.IndexSearcher;

public class TextSearcher extends IndexSearcher
{
private final static String copyright =
	    "IBM Confidential OCO Source Materials " + "\u00A9 Copyright IBM Corp. 2006, 2012. " + "  "
	        + "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

private String collectionId;
  public TextSearcher(String path, String collectionId, int divisionFactor) throws IOException
  {
    super(IndexReader.open(SearcherFactory.createDirectory(new File(path), collectionId, true), null,true, divisionFactor));
    this.collectionId = collectionId;
  }

  public void setCollectionId(String collectionId)
  {
    this.collectionId = collectionId;
  }

  public String getCollectionId()
  {
    return collectionId;
  }

  @Override
  public void close() throws IOException
  {
    // The reader was opened in the constructor, not supplied by the caller, so it is closed here
    // explicitly after the searcher.
    super.close();
    this.getIndexReader().close();
  }
}
