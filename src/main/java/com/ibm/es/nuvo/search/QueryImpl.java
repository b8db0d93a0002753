package com.ibm.es.nuvo.search;

import com.ibm.es.nuvo.inyo.util.InyoResultsWriter;

import java.util.Properties;

import org.apache.lucene.search.Sort;

/**
 * Internal query representation used by Inyo.
 * <p>
 * QueryImpl holds the query text together with the information necessary to process the query within Inyo. For
 * instance, the application can request for stream or score information and enable hit highlighting.
 * </p>
 */
public class QueryImpl {

  private static final String copyright = "Examplesoft Confidential OCO Source Materials \u00a9 Copyright Examplesoft Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Examplesoft Corp.";

  private String queryLanguage;
  private String queryText;
  /**
   * A negative start rank marks a request that is not a range; the rank is then derived from the
   * page number.
   */
  private int startResultRank = -1;
  private int numberOfRequestedResults = 0;
  private Properties queryProperties = new Properties();
  private Sort sortField;
  private InyoResultsWriter writer;
  private boolean scoreWanted;
  private int pageNumber = 0;
  private boolean sortNeeded = true;
  private boolean allDocuments = false;
  private boolean summaryWanted = false;
  private boolean m_isStreaming = false;
  private boolean highlightWanted = false;
  /**
   * -1 means the default fragment size is used.
   */
  private int highlightFragmentSize = -1; // default fragment size
  private String queryTextForHighlight;
  private boolean isQueryXml = false;
  private boolean continuationQuery=false;
  
  private int numOfCollectionSegments;
  private int numOfSearchedSegments;
  /**
   * When null, the default mode decides whether concurrent search is used; see
   * ConcurrentIndexSearcher.
   */
  private Boolean enableConcurrentSearchOptimization=null;
  private boolean searchedConcurrently=false;
  
  public int getSRTag() {
	  return srTag;
  }
  
  // request tag used in log messages
  private int srTag; 
  
  public void setSRTag(int srTag) {
	  this.srTag = srTag;
  }
  
  
  public Boolean getEnableConcurrentSearchOptimization() {
	  return enableConcurrentSearchOptimization;
  }
  
  /**
   * If this attribute is set, its value decides whether concurrent search is requested, instead of the default setting.
   * @param isConcurrently true to request concurrent search execution, null to use the default.
   */
  public void setEnableConcurrentSearchOptimization(Boolean isConcurrently) {
	  this.enableConcurrentSearchOptimization = isConcurrently;
  }
  
  public boolean isSearchedConcurrently() {
	  return searchedConcurrently;
  }
  public void setSearchedConcurrently(boolean searchedConcurrently) {
	  this.searchedConcurrently = searchedConcurrently;
  }
  
  public int getCollectionSegmentsAmount() {
	  return numOfCollectionSegments;
  }
  
  public void setCollectionSegmentsAmount(int segments) {
	  this.numOfCollectionSegments = segments;
  }
  
  /**
   * -1 means there is no previous batch yet.
   */
  private int lastDocId=-1;
  public int getNumOfSearchedSegments() {
	  return this.numOfSearchedSegments;
  }

  public void setNumOfSearchedSegments(int segments) {
	  this.numOfSearchedSegments = segments;
  }
  
  public boolean isXml() {
	  return isQueryXml;
  }

  public void setIsXml(boolean xml) {
	  this.isQueryXml = xml;
  }  
    
  public boolean isContinuationQuery() {
	  return continuationQuery;
  }
  public void setContinuationQuery(boolean isContinuationQuery) {
	  this.continuationQuery = isContinuationQuery;
  }

  
  /**
   * docID of the last result-item from the previous result-batch.
   */
  public int getLastDocId() {
	  return lastDocId;
  }
  
  public void setLastDocId(int lastDocId) {
	  this.lastDocId=lastDocId;
  }
  
  /**
   * The text of the query
   * 
   * @return query text
   */
  public String getText() {
    return queryText;
  }

  /**
   * The language of the query
   * 
   * @return query language
   */
  public String getQueryLanguage() {
    return queryLanguage;
  }

  /**
   * The total number of hits requested by the application
   * 
   * @see QueryImpl#isRangeRequest
   * @see QueryImpl#getFirstRequestedResult
   * 
   * @return total number of hits requested
   * 
   */
  public int getNumRequestedResults() {
    return numberOfRequestedResults;
  }

  /**
   * Is the query a specific range request or not
   * 
   * @return true if it is a range request, false otherwise.
   */
  public boolean isRangeRequest() {
    // 0 counts as a range request that starts at the first hit.
    if (startResultRank < 0)
      return false;
    return true;
  }

  /**
   * Gets the rank of the first hit requested by the application. If it is a range request, then the application is asking for some number of hits
   * starting from a particular rank. If it is a not a range request, the application is asking for the first n number of results.
   * 
   * @return Rank of the first requested hit.
   * 
   * @see QueryImpl#isRangeRequest
   */
  public int getFirstRequestedResult() {
    // An explicit start rank overrides paging.
    if (startResultRank >= 0)
      return startResultRank;
    // Pages count from 1, and 0 or less means the first page. For example, page 3 with 10 results
    // gives a first rank of 20.
    if (getPageNumber() < 1) // pageno starts from 1 if provided
      return 0;
    return (getPageNumber() - 1) * getNumRequestedResults();
  }

  /**
   * Gets the maximum rank of the result requested by the application. The caller is not interested in results beyond this rank.
   * 
   * @return maximum rank of the result requested by the application.
   */
  public int getMaxRequestedResult() {
    // The end rank is exclusive. For example, a first rank of 20 with 10 results gives 30.
    return getFirstRequestedResult() + getNumRequestedResults();
  }

  /**
   * Set the rank of the first requested hit. A negative value makes the query a non-"range" query.
   * 
   * @param firstRequestedResult
   *          The rank of the first hit of the result set to be returned to the application
   * 
   * @see QueryImpl#setRequestedResultRange(int, int)
   */
  public void setFirstRequestedResult(int firstRequestedResult) {
    startResultRank = firstRequestedResult;
  }

  /**
   * Set the total number of results requested for this query.
   * 
   * @param numberOfRequestedResults
   *          Total number of hits that should be returned to the application
   * 
   * @see QueryImpl#setRequestedResultRange(int, int)
   */
  public void setNumberOfRequestedResults(int numberOfRequestedResults) {
    this.numberOfRequestedResults = numberOfRequestedResults;
  }

  /**
   * Set a range on the result set corresponding to the query. The range is defined by the start rank and the number of hits requested starting from
   * the start rank.
   * 
   * @param fromResult
   *          The rank of the first hit of the result set to be returned to the application
   * @param numberOfResults
   *          Total number of hits that should be returned to the application
   * 
   */
  public void setRequestedResultRange(int fromResult, int numberOfResults) {
    startResultRank = fromResult;
    this.numberOfRequestedResults = numberOfResults;
  }

  /**
   * Set arbitrary properties for this query
   * 
   * @param name
   *          Name of the property
   * @param value
   *          Value of the property
   */
  public void setProperty(String name, String value) {
    queryProperties.setProperty(name, value);
  }

  public Properties getProperties() {
    return queryProperties;
  }

  protected void setText(String queryText) {
    this.queryText = queryText;
  }

  /**
   * Set the language of the query
   * 
   * @param queryLanguage
   *          The query language to be set
   */
  public void setQueryLanguage(String queryLanguage) {
    this.queryLanguage = queryLanguage;
  }

  /**
   * Gets the InyoResultsWriter that is used to write the results of the search
   * 
   * @return {@link InyoResultsWriter}
   */
  public InyoResultsWriter getWriter() {
    return writer;
  }

  /**
   * Set the results writer to be used for writing the output
   * 
   * @param writer
   *          {@link InyoResultsWriter} to be set for the current search context
   */
  public void setWriter(InyoResultsWriter writer) {
    this.writer = writer;
  }

  public boolean isScoreWanted() {
    return scoreWanted;
  }

  public void setScoreWanted(boolean scoreWanted) {
    this.scoreWanted = scoreWanted;
  }

  public int getPageNumber() {
    return pageNumber;
  }

  public void setPageNumber(int pageNumber) {
    this.pageNumber = pageNumber;
  }

  public Sort getSortField() {
    return sortField;
  }

  public void setSortField(Sort sortField) {
    this.sortField = sortField;
  }

  public boolean isSortNeeded() {
    return sortNeeded;
  }

  public void setSortNeeded(boolean sortNeeded) {
    this.sortNeeded = sortNeeded;
  }

  public boolean isAllDocuments() {
    return allDocuments;
  }

  public void setAllDocuments(boolean allDocuments) {
    this.allDocuments = allDocuments;
  }

  public boolean isSummaryWanted() {
    return summaryWanted;
  }

  public void setSummaryWanted(boolean summaryWanted) {
    this.summaryWanted = summaryWanted;
  }

  public boolean isHighlightWanted() {
    return highlightWanted;
  }

  public void setHighlightWanted(boolean highlightWanted) {
    this.highlightWanted = highlightWanted;
  }

  public int getHighlightFragmentSize() {
    return highlightFragmentSize;
  }

  public void setHighlightFragmentSize(int highlightFragmentSize) {
    this.highlightFragmentSize = highlightFragmentSize;
  }

  public String getQueryTextForHighlight() {
    return queryTextForHighlight;
  }

  public void setQueryTextForHighlight(String queryTextForHighlight) {
    this.queryTextForHighlight = queryTextForHighlight;
  }

  public boolean isStreaming() {
    return m_isStreaming;
  }

  public void setStreaming(boolean isStreaming) {
    this.m_isStreaming = isStreaming;
  }

  long m_handlerCreationTime = 0;
  long m_startExecutionTime = 0;

  /**
   * @return handlerCreationTime
   */
  public long getHandlerCreationTime() {
    return m_handlerCreationTime;
  }

  /**
   * @param handlerCreationTime
   */
  public void setHandlerCreationTime(long handlerCreationTime) {
    m_handlerCreationTime = handlerCreationTime;
  }

  /**
   * @return startExecutionTime
   */
  public long getStartExecutionTime() {
    return m_startExecutionTime;
  }

  /**
   * @param executionStartTime
   */
  public void setStartExecutionTime(long executionStartTime) {
    m_startExecutionTime = executionStartTime;
  }

  /**
   * Generating an hashCode() that is consistent with equals().
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + highlightFragmentSize;
    // Booleans are hashed as 1231 or 1237, as Boolean.hashCode does, and longs are folded by
    // xoring their high and low halves.
    result = prime * result + (highlightWanted ? 1231 : 1237);
    result = prime * result + (int) (m_handlerCreationTime ^ (m_handlerCreationTime >>> 32));
    result = prime * result + (m_isStreaming ? 1231 : 1237);
    result = prime * result + (int) (m_startExecutionTime ^ (m_startExecutionTime >>> 32));
    result = prime * result + numberOfRequestedResults;
    result = prime * result + pageNumber;
    result = prime * result + ((queryLanguage == null) ? 0 : queryLanguage.hashCode());
    result = prime * result + ((queryProperties == null) ? 0 : queryProperties.hashCode());
    result = prime * result + ((queryText == null) ? 0 : queryText.hashCode());
    result = prime * result + ((queryTextForHighlight == null) ? 0 : queryTextForHighlight.hashCode());
    result = prime * result + (scoreWanted ? 1231 : 1237);
    result = prime * result + ((sortField == null) ? 0 : sortField.hashCode());
    result = prime * result + (sortNeeded ? 1231 : 1237);
    result = prime * result + startResultRank;
    result = prime * result + (summaryWanted ? 1231 : 1237);
    return result;
  }

  /**
   * Compares the query settings; consistent with hashCode().
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Uses instanceof, so a subclass instance can compare equal to a QueryImpl.
    if (!(obj instanceof QueryImpl))
      return false;
    QueryImpl other = (QueryImpl) obj;
    if (highlightFragmentSize != other.highlightFragmentSize)
      return false;
    if (highlightWanted != other.highlightWanted)
      return false;
    if (m_handlerCreationTime != other.m_handlerCreationTime)
      return false;
    if (m_isStreaming != other.m_isStreaming)
      return false;
    if (m_startExecutionTime != other.m_startExecutionTime)
      return false;
    if (numberOfRequestedResults != other.numberOfRequestedResults)
      return false;
    if (pageNumber != other.pageNumber)
      return false;
    if (queryLanguage == null) {
      if (other.queryLanguage != null)
        return false;
    }
    else if (!queryLanguage.equals(other.queryLanguage))
      return false;
    if (queryProperties == null) {
      if (other.queryProperties != null)
        return false;
    }
    else if (!queryProperties.equals(other.queryProperties))
      return false;
    if (queryText == null) {
      if (other.queryText != null)
        return false;
    }
    else if (!queryText.equals(other.queryText))
      return false;
    if (queryTextForHighlight == null) {
      if (other.queryTextForHighlight != null)
        return false;
    }
    else if (!queryTextForHighlight.equals(other.queryTextForHighlight))
      return false;
    if (scoreWanted != other.scoreWanted)
      return false;
    if (sortField == null) {
      if (other.sortField != null)
        return false;
    }
    else if (!sortField.equals(other.sortField))
      return false;
    if (sortNeeded != other.sortNeeded)
      return false;
    if (startResultRank != other.startResultRank)
      return false;
    if (summaryWanted != other.summaryWanted)
      return false;
    return true;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("QueryImpl [queryLanguage=");
    builder.append(queryLanguage);
    builder.append(", queryText=");
    builder.append(queryText);
    builder.append(", startResultRank=");
    builder.append(startResultRank);
    builder.append(", numberOfRequestedResults=");
    builder.append(numberOfRequestedResults);
    builder.append(", queryProperties=");
    builder.append(queryProperties);
    builder.append(", sortField=");
    builder.append(sortField);
    builder.append(", writer=");
    builder.append(writer);
    builder.append(", scoreWanted=");
    builder.append(scoreWanted);
    builder.append(", pageNumber=");
    builder.append(pageNumber);
    builder.append(", sortNeeded=");
    builder.append(sortNeeded);
    builder.append(", summaryWanted=");
    builder.append(summaryWanted);
    builder.append(", m_isStreaming=");
    builder.append(m_isStreaming);
    builder.append(", highlightWanted=");
    builder.append(highlightWanted);
    builder.append(", highlightFragmentSize=");
    builder.append(highlightFragmentSize);
    builder.append(", queryTextForHighlight=");
    builder.append(queryTextForHighlight);
    builder.append(", m_handlerCreationTime=");
    builder.append(m_handlerCreationTime);
    builder.append(", m_startExecutionTime=");
    builder.append(m_startExecutionTime);
    builder.append("]");
    return builder.toString();
  }
}
