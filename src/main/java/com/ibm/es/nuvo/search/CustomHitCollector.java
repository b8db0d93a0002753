package com.ibm.es.nuvo.search;

import com.ibm.es.nuvo.inyo.search.parallel.CollectorProperties;

import java.util.Set;

import org.apache.lucene.search.Collector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;

/**
 * Custom collector that allows multiple actions (scoring, streaming) on a set of hits obtained by query execution
 * 
 * <p>
 * Implementations of CustomHitCollector can collect document IDs for either generating streams in addition to
 * obtaining scores or generating for different purposes.
 * </p>
 * 
 * @see ActionType
 */
public abstract class CustomHitCollector extends Collector {

  private static final String copyright = "Examplesoft Confidential OCO Source Materials \u00a9 Copyright Examplesoft Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Examplesoft Corp.";
  protected IndexSearcher searcher;
  protected QueryImpl query;
  protected Query luceneQueryForHighlighting;
  protected Set<String> queryFieldsForHighlighting;
  protected ActionType action;
  protected float maxRawScore;
  protected float scoreFactor;
  protected boolean toNormScore;
  protected int totalHits;

  /**
   * Remains null unless setCollectorProperties is called. In that case the setters below update
   * only this collector's own fields.
   */
  protected CollectorProperties properties; // used by concurrent search

  /**
   * Set the <code>IndexSearcher</code> to be used for the query execution
   * 
   * @param searcher
   *          <code>IndexSearcher</code> to be used for the query execution
   */
  public void setIndexSearcher(IndexSearcher searcher) {
    this.searcher = searcher;
    // Each setter mirrors its value into the properties when they exist, so concurrent workers see
    // the same settings.
    if(properties!=null)
    	properties.setSearcher(searcher);
  }

  /**
   * Set the QueryImpl (internal query representation used by Inyo) to be used for obtaining the list of requested documents IDs.
   * 
   * @param aQuery
   *          The query to be executed
   */
  public void setQuery(QueryImpl aQuery) {
    this.query = aQuery;
    if(properties!=null)
    	properties.setQuery(aQuery);
  }

  /**
   * Set the Lucene query representation to be used for the generation Lucene highlights
   * 
   * @param luceneQueryForHighlighting
   *          The Lucene query to be used for highlighting
   */
  public void setLuceneQueryForHighlighting(Query luceneQueryForHighlighting) {
    this.luceneQueryForHighlighting = luceneQueryForHighlighting;
    if(properties!=null)
    	properties.setLuceneQueryForHighlighting(luceneQueryForHighlighting);
  }

  /**
   * Set the Lucene query fields
   * 
   * @param queryFieldsForHighlighting
   *          Set of query fields to be used in the query execution
   */
  public void setQueryFieldsForHighlighting(Set<String> queryFieldsForHighlighting) {
    this.queryFieldsForHighlighting = queryFieldsForHighlighting;
    if(properties!=null)
    	properties.setQueryFieldsForHighlighting(queryFieldsForHighlighting);
  }
  
  /**
   * Set the <tt>ActionType</tt> to be performed when processing the retrieved hits
   * 
   * @param action
   *          The action to be performed
   * @see ActionType
   */
  public void setAction(ActionType action) {
    // Not mirrored into the properties, unlike the query, searcher and highlighting setters.
    this.action = action;
  }

  /**
   * Collectors can normalize the scores returned for a given query in order to return normalized scores as part of the list of hits. <p> If
   * normalization is true, the scores returned by calls to collect will be normalized between 0 and 1.0, where 1.0 is the highest scoring hit in this
   * result set. The maximum score of the result set can be obtained via a call to getMaxRawScore.
   * </p>
   * 
   * @param val
   *          true to normalize scores, false otherwise
   * @see CustomHitCollector#setMaxRawScore(float score)
   */
  public void normalizeScore(boolean val) {
    this.toNormScore = val;
  }

  /**
   * Set the maximum score for a query. This may be required in cases where a parallel hit collector is used to scatter the query across multiple
   * readers and hence needs the maximum score in order to normalized the scores obtained in each IndexReader.
   * 
   * @param score
   *          Maximum score for the query; values not above 0 are ignored
   */
  public void setMaxRawScore(float score) {
    // Zero or a negative score is ignored, which leaves the previous factor in place and avoids
    // division by zero. For example, a score of 4.0 gives a factor of 0.25.
    if (score <= 0)
      return;
    this.maxRawScore = score;
    this.scoreFactor = 1 / this.maxRawScore;
  }

  /**
   * Get the maximum raw score of the hits resulting from the query execution
   * 
   * @return maximum raw score of the hits
   */
  public float getMaxRawScore() {
    return (this.maxRawScore);
  }

  /**
   * Get the number of hits *collected* by the hit collector. Note that this number may not necessarily be the total number of hits that matched the
   * query.
   * 
   * @return The number of hits collected for this query
   */
  public int getHitCount() {
    return (this.totalHits);
  }

  /**
   * Types of actions allowed by the CustomHitCollector
   * 
   */
  public enum ActionType {
    /**
     * Used for collecting just score information
     * 
     */
    Score,
    /**
     * Used for just streaming, does not collect any score information
     * 
     */
    Stream,
    /**
     * Used when both streaming and score information are needed
     * 
     */
    ScoreAndStream
  }
  
  /**
   * Set collector-properties for concurrent search.
   * @param collProp collector properties
   */
  public void setCollectorProperties(CollectorProperties collProp) {
	  this.properties = collProp;
  }
 
  /**
   * Collector-properties for concurrent search.
   */
  public CollectorProperties getProperties() {
	  return this.properties;
  }
}
