package com.ibm.es.nuvo.inyo.search.parallel;

import com.ibm.es.nuvo.inyo.search.StreamingHitCollector;
import com.ibm.es.nuvo.inyo.util.InyoResultsMemoryWriter;
import com.ibm.es.nuvo.inyo.util.InyoResultsWriter;
import com.ibm.es.nuvo.search.QueryImpl;

import java.io.IOException;
import java.util.Set;

import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TopFieldCollector;

/**
 * Holds what is needed to build one kind of collector: streaming, sorted or selectivity.
 */
public class CollectorProperties {
	public enum CollectorTypes {
		STREAMING,
		SELECTIVITY,
		SORTED
	}
	
	private CollectorTypes type;
	private InyoResultsWriter writer;
	private QueryImpl query;
	private Sort sort;
	private String colID;
	private String seedValue;
	private int seedRange;
	private int resultLimit;
	private Query luceneQueryForHighlighting = null;
	private Set<String> queryFieldsForHighlighting = null;
	private IndexSearcher searcher = null;

	
	/**
	 * Constructor for a streaming collector
	 * @param query
	 * @param writer
	 * @param collId
	 */
	public CollectorProperties(QueryImpl query, InyoResultsWriter writer, String collId){
		// The result limit defaults to the query's requested count when the query is not null.
		this(CollectorTypes.STREAMING, query, writer, null, collId);
	}
	
	/**
	 * Constructor for a Sorted collector
	 * @param query
	 * @param sort
	 * @param collId
	 */
	public CollectorProperties(QueryImpl query, Sort sort, String collId){
		this(CollectorTypes.SORTED, query, null, sort, collId);
	}
	
	/**
	 * Constructor for a Select collector
	 * @param resultLimit
	 * @param seedRange
	 * @param seedVal
	 */
	public CollectorProperties(int resultLimit, int seedRange, String seedVal){
		// This has no query, so getTotalNumOfNeededHits returns resultLimit unchanged, and the
		// query-based getters would fail.
		this(CollectorTypes.SELECTIVITY, null, null, null, null);
		this.resultLimit = resultLimit;
		this.seedRange = seedRange;
		this.seedValue = seedVal;
	}
	
	/**
	 * Private constructor
	 * @param type
	 * @param query
	 * @param writer
	 * @param sort
	 * @param collId
	 */
	private CollectorProperties(CollectorTypes type, QueryImpl query, InyoResultsWriter writer, Sort sort, String collId){
		this.type = type;
		this.writer = writer;
		this.query = query;
		this.sort = sort;
		this.colID = collId;
		if(query != null){
			this.resultLimit = query.getNumRequestedResults();
		}
	}
	
	public CollectorTypes getType(){
		return this.type;
	}
	
	public Sort getSort(){
		return this.sort;
	}
	
	/**
	 * Throws NullPointerException when no query is set.
	 */
	public int getMaxRequestedResults(){
		return this.query.getMaxRequestedResult();
	}
	
	public InyoResultsWriter getInyoResultWriter(){
		return this.writer;
	}
	
	public String getSeedValue(){
		return this.seedValue;
	}
	
	public int getSeedRange(){
		return this.seedRange;
	}
	
	public int getTotalNumOfNeededHits(){
		// totalNumOfNeededHits is resultLimit * query.getPageNumber() 
		// if the user is paging
		return this.resultLimit > 0 && this.query != null ? 
				this.resultLimit * this.query.getPageNumber() 
				: 
				this.resultLimit;
	}
	
	/**
	 * Builds a streaming collector that writes into the given memory writer, with settings taken
	 * from the query and the main collector. The query must be set.
	 */
	public StreamingHitCollector getStreamingHitCollector(InyoResultsMemoryWriter memWriter, int resultsReturnedSoFar ){
		
		StreamingHitCollector streamingCollector = 
			new StreamingHitCollector(
					this.colID,
					memWriter);
		// Profile state
		streamingCollector.setProfileState(memWriter.isProfile());
		// Debug state
		streamingCollector.setDebugState(memWriter.getDebugState());
		// if Scores needed
		streamingCollector.setScoreWanted(this.query.isScoreWanted());
		// if Summary needed
		streamingCollector.setSummaryWanted(this.query.isSummaryWanted());
		// if Highlights needed
		streamingCollector.setHighlightWanted(this.query.isHighlightWanted());
		// StartIndex
		streamingCollector.setResultStartPoint(memWriter.getMux().getMainCollector().getResultStartPoint());
		// Limit is what the requested pages still need beyond the results already returned
		streamingCollector.setResultLimit(
				Math.max(0, this.query.getPageNumber() * this.query.getNumRequestedResults() - resultsReturnedSoFar ));
        // Streaming true or not
		streamingCollector.setStreaming(this.query.isStreaming());
		streamingCollector.setLuceneQueryForHighlighting(this.luceneQueryForHighlighting);
		streamingCollector.setQueryFieldsForHighlighting(this.queryFieldsForHighlighting);
		// If searcher was never set this fails with a NullPointerException, because
		// setIndexSearcher opens the term positions right away.
		streamingCollector.setIndexSearcher(this.searcher);
		streamingCollector.setCollectorProperties(this);
		streamingCollector.setQuery(this.query);

		
		return streamingCollector;
	}
	
	public TopFieldCollector getTopFieldCollector() throws IOException{
		// In-order documents match StreamingHitCollector, which does not accept out-of-order ids.
		return TopFieldCollector.create(
				this.sort, 
				this.query.getMaxRequestedResult(), // numHits	
				true,  // fillFields
				true,// track scores
				false, // track max score
				true); // in-order documents
	}

	/**
	 * Sets the query
	 * @param aQuery
	 */
	public void setQuery(QueryImpl aQuery){
		// Setting a query replaces any result limit given to the selectivity constructor.
		this.query = aQuery;
		if(aQuery != null){
			this.resultLimit = this.query.getNumRequestedResults();
		}
	}
	
	/**
	 * Gets the text of the query
	 */
	public String getQueryText(){
		return this.query != null ? this.query.getText() : "";
	}

	/**
	 * @param luceneQueryForHighlighting the luceneQueryForHighlighting to set
	 */
	public void setLuceneQueryForHighlighting(Query luceneQueryForHighlighting) {
		this.luceneQueryForHighlighting = luceneQueryForHighlighting;
	}

	/**
	 * @param queryFieldsForHighlighting the queryFieldsForHighlighting to set
	 */
	public void setQueryFieldsForHighlighting(Set<String> queryFieldsForHighlighting) {
		this.queryFieldsForHighlighting = queryFieldsForHighlighting;
	}

	/**
	 * @param searcher the searcher to set
	 */
	public void setSearcher(IndexSearcher searcher) {
		this.searcher = searcher;
	}
}
