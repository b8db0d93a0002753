package com.ibm.es.nuvo.search;

import com.ibm.ecmts.client.api.HighlightResult;
import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.ecmts.common.config.api.CollectionOnly;
import com.ibm.es.nuvo.common.Constants;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.InvalidArgumentException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.configuration.IndexDescriptor;
import com.ibm.es.nuvo.configuration.IndexDescriptor.IndexType;
import com.ibm.es.nuvo.inyo.search.QueryHistoryObject;
import com.ibm.es.nuvo.inyo.search.QueryParameters;
import com.ibm.es.nuvo.inyo.search.SelectionHandler;
import com.ibm.es.nuvo.inyo.search.StreamingHitCollector;
import com.ibm.es.nuvo.inyo.search.parallel.CollectorProperties;
import com.ibm.es.nuvo.inyo.util.InyoException;
import com.ibm.es.nuvo.inyo.util.InyoResultsWriter;
import com.ibm.es.nuvo.inyo.util.InyoUtil;
import com.ibm.es.nuvo.logging.XMLLogRecordFormatter;
import com.ibm.es.nuvo.search.highlighter.ECMTSHighlighter;
import com.ibm.es.nuvo.search.query.ClausesCountExceededTermsException;
import com.ibm.es.nuvo.search.query.ContinuationQuery;
import com.ibm.es.nuvo.search.query.ExtendedParseException;
import com.ibm.es.nuvo.search.query.LinguisticQueryParser;
import com.ibm.es.nuvo.search.query.ParsedQuery;
import com.ibm.es.nuvo.search.query.ResultsExceededLimitException;
import com.ibm.es.nuvo.search.query.history.ContinuationQueryHistoryDataProvider;
import com.ibm.es.nuvo.synonym.index.SynonymIndexSearcher;
import com.ibm.es.nuvo.tokenizer.TokenizerException;
import com.ibm.es.nuvo.util.Base64;

import java.io.File;
import java.io.IOException;
import java.rmi.server.UID;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Fieldable;
import org.apache.lucene.index.IndexCommit;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.TermPositions;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.ConstantScoreQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TopFieldCollector;
import org.apache.lucene.util.ReaderUtil;

public class SearchableImpl {
	private static final String copyright = "IBM Confidential" + " "
			+ "OCO" + " "
			+ "Source Materials" + " "
			+ "\u00A9 Copyright IBM Corp. 2006, 2012." + " "
			+ "  " + "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

	private static String s_className = SearchableImpl.class.getName();
	private static final Logger s_logger = Logger.getLogger(s_className);

    static final int NO_MIN_LIMIT = -1;
    /**
     * Returned by getDocIdMinLimit when the history shows no more results; any value at or above 0
     * is a real doc id lower bound.
     */
    public static final int RESULTS_EXHAUSTED = -2;

    /**
     * Read once when the class loads; a configuration change needs a restart to take effect.
     */
    public static final boolean ContinuationQueryOptimizationEnabled = CFG.System().getEnableContinuationQueryOptimization();
    public static final boolean OptimizeHighlightedQueryParsing = CFG.System().getOptimizeHighlightedQueryParsing();

    /**
     * Each instance gets a new id, so a collection that is reopened gets a different id each time.
     */
    static AtomicInteger s_id = new AtomicInteger(0); // unique id for each Searchable object. Not unique for a searchable collection
    static AtomicInteger s_numSearchables = new AtomicInteger(0); //number of existing searchables
    volatile int m_id = 0; //id of this Searchable instance

    /**
     * Create a searchable object for the collection having collectionId.
     */
    SearchableImpl(String collectionId) throws SearchableInstantiationException {
        this.lastRefreshTime.set(System.currentTimeMillis());
        // Freshness checks run at most every refreshInterval ms unless a caller demands a fresh
        // check.
        this.refreshInterval = CFG.System().getSearchableRefreshRateMS().intValue();
        try {
        	this.collectionId = collectionId;
        	if (this.collectionId == null) {
        		throw new SearchableInstantiationException(new Message(
            					"G0037W.REMOVE_COLLECTION_NOT_EXISTS", collectionId));
        	}

        	this.collectionInfo = new CollectionInfoImpl(this.collectionId, this.collectionId);

        	//init the synonym searcher
        	initIndexSearcher(IndexDescriptor.IndexType.Synonym);

        	//init the text searcher
        	initIndexSearcher(IndexDescriptor.IndexType.Text);

        	int numOfSegments = -1;
        	if (searchers[IndexType.Text.ordinal()] != null) {
        		numOfSegments =  searchers[IndexType.Text.ordinal()].numOfSegments();
        	}

                    //check if this is the first time for this collection testing for 'accept write capability'
                    if (!testedWdg.contains(this.collectionId)) {
                        // The lock check runs on the text data path only when the system property
                        // "pp" is set; otherwise it runs on the collection id itself.
                        String p = System.getProperty("pp");
                        String path;
                        if (p == null) {
                            path = this.collectionId;
                        }
                        else {
                            path = textPath;
                        }
                        if (!SearchServiceImpl.testWdgLock(path)) {
                            throw new SearchableInstantiationException(new Message("G0359E.COLLECTION_FOLDER_NOT_WRITABLE", collectionId));
                        }
                    }
                    testedWdg.put(this.collectionId, this.collectionId);
                    //Record id, and the number of Searchables there are in the JVM
        	m_id = s_id.getAndIncrement();
        	int numSearchables = s_numSearchables.incrementAndGet();

        	// Also log details about who calls the constructor
        	StackTraceElement call = Thread.currentThread().getStackTrace()[4];
        	String className = call.getClassName();
        	String methodName = call.getMethodName();

        	// Throws NullPointerException if the text searcher was not created; the catch below
        	// wraps it in SearchableInstantiationException.
        	IndexCommit indexCommit = getIndexSearcher(IndexDescriptor.IndexType.Text).getIndexReader().getIndexCommit();

        	s_logger.info("Created Searchable " + m_id + " for collection " + this.collectionId + " (numSearchables=" + numSearchables + "). "
        			+ (numOfSegments != -1 ? "The collection contains "+ numOfSegments + " segments. " : "" )
        			+ "Created by " + className + "." + methodName
        			+ (indexCommit != null ? ". Commit Point is " + indexCommit.getVersion() + "(commit creation time=" + XMLLogRecordFormatter.getISO8601Date(indexCommit.getTimestamp()) + ")." : ".")
        	);
        }
        catch (SearchableInstantiationException e) {
        	throw e;
        }catch (Exception e) {
        	throw new SearchableInstantiationException(e);
        }
    }

    /**
     * Returns this searchable's id.
     * 
     * @return UID id.
     */
    public String getID() {
        return id;
    }

    /**
     * Gets the <code>CollectionInfoImpl</code> of the <code>SearchableImpl</code>.
     * 
     * @return CollectionInfo Object
     */
    public CollectionInfoImpl getCollectionInfo() {
        return collectionInfo;
    }
    
    /**
     * Turns scoring by proximity on or off.
     *  
     * @param proximityScoring boolean 
     */
    public void setProximityScoringEnabled(boolean proximityScoring) {
    		this.proximityScoring = proximityScoring;
    }

    /**
     * Executes a search on this collection for a given query.
     * 
     * @param query
     *            the query to execute.
     * @param collector
     *            the collector that will handle hits and return results to the
     *            user.
     * @throws ExtendedException
     *             if can't parse or execute the query.
     */
    public void search(QueryImpl query, CustomHitCollector collector) throws ExtendedException {
		long startTm = System.nanoTime();
        final String queryString = query.getText();

        ParsedQuery parsedQuery = null;
        ParsedQuery parsedQueryForHighlighting = null;

        long beforeParsingTime=System.currentTimeMillis();
        
        // With highlighting, two parsed queries may be built: one to search and one on the plain
        // fields for highlighting. When only highlight text is given, parsedQuery can stay null
        // while queryString is null, and the filter query path below handles that case.
        if (query.isHighlightWanted()) {
        	if (OptimizeHighlightedQueryParsing) {
        		//parse the query string; get highlighted query from it; after that parse highlighted query
        		if (queryString != null || query.getQueryTextForHighlight() != null) {
        			
        			//parse the query normally and get the highlighted query
        			parsedQuery = parsedQueryForHighlightinOptimization(query, collectionId);
        			// The field set is taken and then cleared from parsedQuery so that only the
        			// highlighted query carries it.
        			Set<String> highlightedFields = parsedQuery.getQueryFieldsForHighlighting();
        			//clear from parsed query the list of fields - that one in highlited query will be used
        			parsedQuery.setQueryFieldsForHighlighting(null);
        			
        			try{
        				parsedQueryForHighlighting = parsedQuery.getHighlightedQuery(highlightedFields);        				
        			}catch(Exception e){
        				ExtendedException ex = new ExtendedException(e);
        				s_logger.log(Level.WARNING, "Failed to parse highlighted query: " + queryString
        					+ " via new optimization. " +
        					"Sending query to be re-parsed using the Query Parser.\n" + ex.getFormattedText(true));

        				// If building the highlighted query from the parsed query fails, the
        				// slower full parse for highlighting is used instead of failing the
        				// search.
        				parsedQueryForHighlighting = getParsedQuery(query, collectionId, true);	
        			}
        		}
        	}else{
        		//get query from the query field and extract from it the plain text to parse for highlight, and
        		//simple query for searching
        		//parse for highlight
        		if (queryString != null) {
        			//get parsed query first
        			parsedQuery = getParsedQuery(query, collectionId);
        			//parse for highlight
        			parsedQueryForHighlighting = getParsedQuery(query, collectionId, true);
        		}else if (query.getQueryTextForHighlight() != null) {
        			//parse for highlight
        			parsedQueryForHighlighting = getParsedQuery(query, collectionId, true);
        		}
        	}
        }else{	// when not highlighting
        	if (queryString != null) {
        		// Get the Parsed Query
        		parsedQuery = getParsedQuery(query, collectionId);
        	}
        }
		long pelpTm = System.nanoTime() - startTm;
		QueryMonitor.luceQueryParse.incrementAndGet();
		QueryMonitor.luceQueryParseDuration.addAndGet(pelpTm);

		startTm = System.nanoTime();
        long afterParsingTime=System.currentTimeMillis();

        ConcurrentIndexSearcher searcher = null;
        try {
        	searcher = getIndexSearcher(IndexType.Text);
        	// search the collection for the query.
        	if (searcher != null) {
        		int docIdMinimumLimit = getDocIdMinLimit(query);
                collector.setQuery(query);
                
                if(query.isHighlightWanted()){
                	collector.setLuceneQueryForHighlighting(parsedQueryForHighlighting != null ? parsedQueryForHighlighting.getQuery() : null);
                	collector.setQueryFieldsForHighlighting(parsedQueryForHighlighting != null ? parsedQueryForHighlighting.getQueryFieldsForHighlighting() : null);
                }
                
                collector.setIndexSearcher(searcher);
                boolean runSearch = true;
        		// A null query text means only a scalarFilter was given; it then runs as a
        		// constant-score filter query, so every hit gets the same score.
        		if (queryString != null) {
        			Query queryObj = parsedQuery.getQuery();
        			// Only a non-negative limit from getDocIdMinLimit enables the continuation
        			// query; NO_MIN_LIMIT (-1) and RESULTS_EXHAUSTED (-2) both fail this test.
        			if (docIdMinimumLimit > NO_MIN_LIMIT){
                        // add continuation query only when its beneficial to do so, i.e. when we have a valid docIdMinimumLimit.
                        // Note that the continuation query is not added if the query is sorted because this optimization will not pay off due
                        // to the complexity of sorting. Therefore we don't really have to worry about setting 'resultStartPoint'
        				// when sorted. Therefore the following line doesn't really change the functionality, it is just for good measure.
        				((StreamingHitCollector)collector).setResultStartPoint(0);
        				// Wrap the parsed query so that only docs with global id at or above
        				// docIdMinimumLimit+1 are matched; searcher.getDocStart() is passed so the
        				// wrapper can map this searcher's doc ids to the global ids the history
        				// stored. Example: a history last doc id of 36 gives a lower bound of 37.
        				queryObj = new ContinuationQuery(queryObj, docIdMinimumLimit+1, searcher.getDocStart());
        				query.setContinuationQuery(true);
        			}
        			//no docs to return
        			else if (docIdMinimumLimit == RESULTS_EXHAUSTED){
        				query.setContinuationQuery(true);
        				runSearch = false;
        			}
        			
        			if (runSearch) {
        				searcher.search(queryObj, parsedQuery.getScalarFilterTerms(), collector, query);
        			}
        		} 
        		else {// this means the query must be a filter query
        			searcher.search(new ConstantScoreQuery(
        					LinguisticQueryParser.getScalarConstraintFilter(query.getProperties().getProperty("scalarFilter"))),
        					collector);
        		
        		}

        		long afterSearchTime = System.currentTimeMillis();
        		//If needed, save the query details in the query history cache, which is used for the continuation query optimization
        		saveQueryHistory(searcher, query, collector);
        		
        		logQueryDetails(searcher, query, parsedQuery, query.getProperties().getProperty("scalarFilter"), 
            			CFG.CollectionOnly(new File(this.collectionId)).getExistingLanguages(), 
            			collector.getHitCount(), beforeParsingTime, afterParsingTime, afterSearchTime);

        		long elpTm = System.nanoTime() - startTm;
        		QueryMonitor.luceIRSBSearch.incrementAndGet();
        		QueryMonitor.luceIRSBSearchDuration.addAndGet(elpTm);
        		QueryMonitor.replaceIfGreater(QueryMonitor.luceIRSBSearchMaxDuration, elpTm);
        	}
        }
        catch (ClausesCountExceededTermsException e) {
        	if (e.getCause() != null) {
        		throw new ExtendedException(e.getExtendedMessage(), e.getCause());
        	}
        	else {
        		throw new ExtendedException(e.getExtendedMessage());
        	}
        }catch(ResultsExceededLimitException e){
        	long afterSearchTime = System.currentTimeMillis();
        	
        	//If needed, save the query details in the query history cache, which is used for the continuation query optimization
    		saveQueryHistory(searcher, query, collector);
    		
    		logQueryDetails(searcher, query, parsedQuery, query.getProperties().getProperty("scalarFilter"), 
        			CFG.CollectionOnly(new File(this.collectionId)).getExistingLanguages(), 
        			collector.getHitCount(), beforeParsingTime, afterParsingTime, afterSearchTime);
        }
        catch (RuntimeException e) {
        	//Check if this is a streaming client and the exception was thrown due to abnormal end
        	if ( (query.isStreaming() && ("Abnormal end from runtime".equals(e.getMessage()) || "Maximum concurrent search thread allocation delay has elapsed".equals(e.getMessage()))) ) {
        		long afterSearchTime = System.currentTimeMillis();
        		
        		//If needed, save the query details in the query history cache, which is used for the continuation query optimization
        		saveQueryHistory(searcher, query, collector);
        		
        		logQueryDetails(searcher, query, parsedQuery, query.getProperties().getProperty("scalarFilter"), 
            			CFG.CollectionOnly(new File(this.collectionId)).getExistingLanguages(), 
            			collector.getHitCount(), beforeParsingTime, afterParsingTime, afterSearchTime);
            }
            else {
    			if (s_logger.isLoggable(Level.FINER))
    				printQueryException(Level.FINER, afterParsingTime, queryString, e);
    
    			long afterSearchTime = System.currentTimeMillis();	
    			
    			//If needed, save the query details in the query history cache, which is used for the continuation query optimization
    			saveQueryHistory(searcher, query, collector);
    			
    			logQueryDetails(searcher, query, parsedQuery, query.getProperties().getProperty("scalarFilter"), 
            			CFG.CollectionOnly(new File(this.collectionId)).getExistingLanguages(), 
            			collector.getHitCount(), beforeParsingTime, afterParsingTime, afterSearchTime);
    			// Every other runtime failure is reported as a timeout, after history and query
    			// details are still recorded.
    			Message msg = new Message("P9025E.QUERY_TIMEOUT", queryString);
    			if (e.getCause() != null) {
    				throw new ExtendedException(msg, e.getCause());
    			}
    			else {
    				throw new ExtendedException(msg, e);
    			}
            }
		} catch (Exception e) {
			// Any checked exception from parsing happens earlier, outside this try; this branch
			// covers failures of the search itself.
			printQueryException(Level.SEVERE, afterParsingTime, queryString, e);
			
			Message msg = new Message("P9019E.CANNOT_EXECUTE_QUERY", queryString);
			if (e.getCause() != null) {
				throw new ExtendedException(msg, e.getCause());
			}
			else {
				throw new ExtendedException(msg, e);
			}
		}
    }
    
    /**
     * Returns the lower bound on the id of the first doc to be included in the search.
     * e.g. if the method returns 36, then only docs having id>=37 will be included.
     * 
     * Returns -1 if the query can't be optimized accordingly, and -2 if the results of the query are exhausted.
     */
    private int getDocIdMinLimit(QueryImpl query){
    	int docIdMinimumLimit = NO_MIN_LIMIT;
    	
    	//No optimization if not requested
    	if (!ContinuationQueryOptimizationEnabled)
    		return docIdMinimumLimit;
    	//No optimization for sorted queries
    	if (query.isSortNeeded()) {
    		return docIdMinimumLimit;
    	}
    	
    	//No optimization if no query text
    	String queryText = query.getText();
    	if (queryText == null || queryText.isEmpty())
    		return docIdMinimumLimit;
    	
    	int firstRequestedResult = query.getFirstRequestedResult();
    	// The first page has no previous page in the history, so it always runs unrestricted.
    	if (firstRequestedResult == 0)
    		return docIdMinimumLimit;


    	//No optimization if the commit point has changed
    	long currentCommitPoint = -1;
    	try {
    		currentCommitPoint = getIndexSearcher(IndexType.Text).getIndexReader().getIndexCommit().getVersion();
    	} catch (IOException e) {
    		//Can't optimize the query if we can't get the commit point
    		return docIdMinimumLimit;
    	}
    	// The history is keyed by collection, query text and the index of the last result of the
    	// previous page. Example: firstRequestedResult 20 looks up the entry saved with
    	// lastFullResultIndex 19.
    	QueryHistoryObject historyObject = ContinuationQueryHistoryDataProvider.getInstance().getQueryHistory(collectionId, queryText, firstRequestedResult - 1);
    	
    	//No optimization if no history query was found, or if the commit point has changed
        if (historyObject != null && historyObject.getCommitPoint() == currentCommitPoint){

        	//Prevent subsequent searches of that query if results are exhausted
        	if ( historyObject.isResultsExahusted() ){
        		docIdMinimumLimit = RESULTS_EXHAUSTED;
        	}else{
        		docIdMinimumLimit = historyObject.getLastResultDocId();	
        	}
        }

    	return docIdMinimumLimit;
    }
    
    /**
     * Logs an exception and information about the query that was executed when the exception was thrown.
     * 
     * @param level Level of message, e.g. FINER, SEVERE, etc.
     * @param time Time when the query was executed. (time for returning the duration of the query)
     * @param queryString The query that was being executed when the exception was thrown.
     * @param e Exception that was thrown.
     */
    private void printQueryException(Level level, long time, String queryString, Exception e){
    	s_logger.log(level, "An exception occurred while running a search on the collection " + collectionId 
				+ ".\nQuery text: " + queryString + "\nQuery execution time: " + (System.currentTimeMillis() - time) 
				+ " ms.\nSearchable details: " + getCurrentVersions() + "\nException details: " + ExtendedException.getFormattedText(e));

    }
    
    /**
     * Returns a parsed query from collectionID, and query
     * @param collectionId
     * @param query
     * @return parsed Query object
     * @throws ExtendedException
     */
    public ParsedQuery getParsedQuery(QueryImpl query, String collectionId) throws ExtendedException{
    	return getParsedQuery(query, collectionId, false); //false - not for highlighting
    }
    
    public ParsedQuery getParsedQuery(QueryImpl query, String collectionId, boolean forHighlighting) throws ExtendedException{
    	ParsedQuery parsedQuery = null;
    	final String queryString;
    	// Highlight text is used only when parsing for highlighting and there is no main query
    	// text; otherwise the main text is parsed.
    	if (forHighlighting && query.getText() == null && query.getQueryTextForHighlight() != null) {
    		queryString = query.getQueryTextForHighlight();
    	}else{
    		queryString = query.getText();
    	}

        SynonymIndexSearcher synIndexSearcher = null;
        Properties queryProps = query.getProperties();
        String synonymExpansion = queryProps.getProperty("synonymExpansion");
        // The synonym searcher is used only when requested and the synonym index has documents; if
        // it cannot be built, parsing goes on without synonyms.
        if (synonymExpansion != null && Boolean.valueOf(synonymExpansion)) {
			IndexSearcher searcher = getIndexSearcher(IndexType.Synonym);
			if (searcher != null && searcher.getIndexReader().numDocs() != 0) {
				try {
					synIndexSearcher = new SynonymIndexSearcher(searcher);
				} catch (Exception ex) {
					synIndexSearcher = null;
				}
			} else
				synIndexSearcher = null;
		}
		LinguisticQueryParser queryParser;
		if (forHighlighting) {
			// With this suffix the highlight query targets the plain copies of fields, for example
			// _plain_data instead of _data.
			String highlightedFieldNameSuffix = "_plain";// this is the name suffix to be added to the name of the field in highlight query statement
			queryParser = new LinguisticQueryParser(null, synIndexSearcher, collectionId, highlightedFieldNameSuffix);
			queryParser.setQueryFieldsForHighlighting(new HashSet<String>());// when parsing we need to set the list of fields which values will be needed for highlighting in highlighted query
		}else{
			queryParser = new LinguisticQueryParser(null, synIndexSearcher, collectionId, null);			
		}
		
		try {
			ArrayList<String> queryLanguages = new ArrayList<String>();
			CollectionOnly collectionCfg = CFG.CollectionOnly(new File(collectionId));
			boolean enableQueryLanguageExpansion = collectionCfg.getEnableQueryLanguageExpansion();
			queryParser.setEnableQueryLanguageExpansion(enableQueryLanguageExpansion);
			List<String> possibleLanguages = collectionCfg.getExistingLanguages();
			
			if(enableQueryLanguageExpansion){
				
				//For languages expansion - set here list of possible query languages
				if(possibleLanguages.size() > 1){
					parsedQuery = queryParser.parseAndExtract(queryString, possibleLanguages.toArray(new String[]{}), query.getProperties());
				}else{
					queryParser.setEnableQueryLanguageExpansion(false);
					String lang = (possibleLanguages.size() == 1) ? possibleLanguages.get(0) : "";// the empty string is default language
					parsedQuery = queryParser.parseAndExtract(queryString, lang, query.getProperties());
				}					
			}else{
				// queryLanguages is always empty here, so this branch always uses the default
				// language.
				String lang = (queryLanguages.size() == 1) ? queryLanguages.get(0) : "";// the empty string is default language
				parsedQuery = queryParser.parseAndExtract(queryString, lang, query.getProperties());
			}
			query.setIsXml(queryParser.getIsXml());
			if(forHighlighting){
	    		parsedQuery.setQueryFieldsForHighlighting(queryParser.getQueryFieldsForHighlighting());
			}
		} catch (ParseException e) {
			// Tokenizer failures get their own message; all other parse errors are reported as bad
			// syntax and keep the cause.
			Throwable e1 = e.getCause();
			if (e1 != null && e1 instanceof TokenizerException) {
				Message msg = new Message("P9018E.QUERY_TOKENIZER_ERROR", queryString);
				throw new ExtendedException(msg, e1);
			}

			Message msg = new Message("S0032E.QUERY_BAD_SYNTAX", queryString);
			ExtendedException extexp = null;
			if(e instanceof ExtendedParseException){
				extexp = new ExtendedException(msg,new ExtendedException(((ExtendedParseException) e).getExtendedMessage(),e.getCause()));						
			}else{
				if (e.getCause() != null) {
					extexp = new ExtendedException(msg, e.getCause());
				}
				else {
					extexp = new ExtendedException(msg);
				}					
			}
			
			throw extexp;
		}

		// throw exception, if the parsed query is empty.
		if (parsedQuery.getQuery() == null) {
			Message msg = new Message("S0077E.EMPTY_PARSED_QUERY");
			throw new ExtendedException(msg);
		}
		
		return parsedQuery;
    }
    
    /**
     * Returns a parsed query from collectionID, and query
     * @param collectionId
     * @param query
     * @return parsed Query object
     * @throws ExtendedException
     * This is new parser optimization for highlighting queries
    */
    private ParsedQuery parsedQueryForHighlightinOptimization(QueryImpl query, String collectionId) throws ExtendedException{
    	ParsedQuery parsedQuery = null;
    	String queryString = query.getText();
    	if(queryString == null) {//plain highlight query
    		queryString = query.getQueryTextForHighlight();
    	}
        SynonymIndexSearcher synIndexSearcher = null;
        Properties queryProps = query.getProperties();
        String synonymExpansion = queryProps.getProperty("synonymExpansion");
        if (synonymExpansion != null && Boolean.valueOf(synonymExpansion)) {
			IndexSearcher searcher = getIndexSearcher(IndexType.Synonym);
			if (searcher != null && searcher.getIndexReader().numDocs() != 0) {
				try {
					synIndexSearcher = new SynonymIndexSearcher(searcher);
				} catch (Exception ex) {
					synIndexSearcher = null;
				}
			} else
				synIndexSearcher = null;
		}
		LinguisticQueryParser queryParser;
		// plain field name suffix will be automatically added to field name in highlighted query when need to use it
		queryParser = new LinguisticQueryParser(null, synIndexSearcher, collectionId, null);
		// This parser records the fields to highlight while doing the normal parse, so one parse
		// serves both searching and highlighting.
		queryParser.setHighligghtingOptimization( new HashSet<String>() );
		
		try {
			ArrayList<String> queryLanguages = new ArrayList<String>();
			CollectionOnly collectionCfg = CFG.CollectionOnly(new File(collectionId));
			boolean enableQueryLanguageExpansion = collectionCfg.getEnableQueryLanguageExpansion();
			queryParser.setEnableQueryLanguageExpansion(enableQueryLanguageExpansion);
			List<String> possibleLanguages = collectionCfg.getExistingLanguages();
			
			if(enableQueryLanguageExpansion){
				
				//For languages expansion - set here list of possible query languages
				if(possibleLanguages.size() > 1){
					parsedQuery = queryParser.parseAndExtract(queryString, possibleLanguages.toArray(new String[0]), query.getProperties());
				}else{
					queryParser.setEnableQueryLanguageExpansion(false);
					String lang = (possibleLanguages.size() == 1) ? possibleLanguages.get(0) : "";// the empty string is default language
					parsedQuery = queryParser.parseAndExtract(queryString, lang, query.getProperties());
				}					
			}else{
				String lang = (queryLanguages.size() == 1) ? queryLanguages.get(0) : "";// the empty string is default language
				parsedQuery = queryParser.parseAndExtract(queryString, lang, query.getProperties());
			}
    		parsedQuery.setQueryFieldsForHighlighting(queryParser.getHighligghtingOptimization());
		} catch (ParseException e) {
			Throwable e1 = e.getCause();
			if (e1 != null && e1 instanceof TokenizerException) {
				Message msg = new Message("P9018E.QUERY_TOKENIZER_ERROR", queryString);
				throw new ExtendedException(msg, e1);
			}

			Message msg = new Message("S0032E.QUERY_BAD_SYNTAX", queryString);
			ExtendedException extexp = null;
			if(e instanceof ExtendedParseException){
				extexp = new ExtendedException(msg,new ExtendedException(((ExtendedParseException) e).getExtendedMessage(),e.getCause()));						
			}else{
				if (e.getCause() != null) {
					extexp = new ExtendedException(msg, e.getCause());
				}
				else {
					extexp = new ExtendedException(msg);
				}					
			}
			
			throw extexp;
		}

		// throw exception, if the parsed query is empty.
		if (parsedQuery.getQuery() == null) {
			Message msg = new Message("S0077E.EMPTY_PARSED_QUERY");
			throw new ExtendedException(msg);
		}
		
		return parsedQuery;
    }
    /**
     * Helper method - appends suffix to all lucene document field names in given query string and returns it
     * used to change query string to use other field names for searching (for example _plain_data instead of _data)
     * @param queryString
     * @param highlightingFieldNameSuffix
     * @return
     */
    private String modifyFieldNamesWithSuffix(String queryString, String highlightingFieldNameSuffix) {
		
		try {
			
			StringBuffer sb = new StringBuffer();
			int index = 0;
			int indexLast = 0;
			// Walks from one ':' to the next, adding the suffix just before each unescaped
			// delimiter. Example: "_data:foo" with "_plain" becomes "_data_plain:foo".
			while (index < queryString.length()){
				index = queryString.indexOf(FIELD_DELIMITER, indexLast);
				if(index != -1){
					String substringWithFieldName = queryString.substring(indexLast, index);
					sb.append(substringWithFieldName);
					//leading or escaped field delimiter char is kept unchanged
					if(index != 0 && queryString.charAt(index-1) != '\\'){
						// For xpath fields the quoted expression may contain ':' itself, so
						// everything up to the closing quote is copied without changes. If no
						// quotes follow, the index arithmetic throws and the whole string is
						// returned unchanged.
						if(substringWithFieldName.endsWith("@xmlxp")||substringWithFieldName.endsWith("@xpath")){//xpath: keep the quoted expression unchanged
							int openQuot = queryString.indexOf(QUOT, index);
							int closeQuot = queryString.indexOf(QUOT,openQuot+1);
							sb.append(queryString.substring(index, closeQuot+1));
							indexLast = closeQuot+1;
							continue;							
						}else{							
							sb.append(highlightingFieldNameSuffix);
						}
					}
					
					//append default search delimiter ":"
					sb.append(FIELD_DELIMITER);
					indexLast = index+1;
				}else{
					sb.append(queryString.substring(indexLast));
					index = queryString.length();
				}				
			}		
			return sb.toString();
			
		} catch (Exception e) {
			return queryString;
		}	
	}
    
    public void searchSorted(QueryImpl query) throws ExtendedException {
		long startTm = System.nanoTime();
        final String queryString = query.getText();

        ParsedQuery parsedQuery = null;
        ParsedQuery parsedQueryForHighlighting = null;

        long beforeParsingTime=System.currentTimeMillis();
        
        if (query.isHighlightWanted()) {
        	if (OptimizeHighlightedQueryParsing) {
        		//parse the query string; get highlighted query from it; after that parse highlighted query
        		if (queryString != null || query.getQueryTextForHighlight() != null) {
        			
        			//parse the query normally and get the highlighted query
        			parsedQuery = parsedQueryForHighlightinOptimization(query, collectionId);
        			Set<String> highlightedFields = parsedQuery.getQueryFieldsForHighlighting();
        			//clear from parsed query the list of fields - that one in highlited query will be used
        			parsedQuery.setQueryFieldsForHighlighting(null);	
        			try{
        				parsedQueryForHighlighting = parsedQuery.getHighlightedQuery(highlightedFields);
        			}catch(Exception e){
        				ExtendedException ex = new ExtendedException(e);
        				s_logger.log(Level.WARNING, "Failed to parse highlighted query: " + query.getText()
        					+ " via new optimization. " +
        					"Sending query to be re-parsed using the Query Parser.\n" + ex.getFormattedText(true));

        				parsedQueryForHighlighting = getParsedQuery(query, collectionId, true);	
        			}
        		}
        	}else{
        		//get query from the query field and extract from it the plain text to parse for highlight, and
        		//simple query for searching

        		//parse for highlight
        		if (queryString != null) {
        			//get parsed query first
        			parsedQuery = getParsedQuery(query, collectionId);
        			//parse for highlight
        			parsedQueryForHighlighting = getParsedQuery(query, collectionId, true);	
        		}else if (query.getQueryTextForHighlight() != null) {
        			//parse for highlight
        			parsedQueryForHighlighting = getParsedQuery(query, collectionId, true);
        		}
        	}
        }else{	// when not highlighting
        	if (queryString != null) {
        		// Get the Parsed Query
        		parsedQuery = getParsedQuery(query, collectionId);
        	}
        }
		long pelpTm = System.nanoTime() - startTm;
		QueryMonitor.luceQueryParse.incrementAndGet();
		QueryMonitor.luceQueryParseDuration.addAndGet(pelpTm);

		startTm = System.nanoTime();
        long afterParsingTime=System.currentTimeMillis();

        ConcurrentIndexSearcher searcher = null;
        TopFieldCollectorWrapper collector = null;
        try {
        	searcher = getIndexSearcher(IndexType.Text);
        	// search the collection for the query.
        	if (searcher != null) {
        		Sort sort = query.getSortField();
    			
    			//From Lucene doc:Sorting by a field which is not indexed .FieldCache.Entries value may become null due to sorting on a field which has no indexed tokens. 
				if (!sort.equals(Sort.RELEVANCE)){
					String sortByFieldName = sort.getSort()[0].getField();
					// A sort field with no indexed tokens can make the field cache entries null,
					// so such a sort falls back to relevance instead of failing the query.
					if(ReaderUtil.getMergedFieldInfos(searcher.getIndexReader()).fieldInfo(sortByFieldName) == null ||
							!ReaderUtil.getMergedFieldInfos(searcher.getIndexReader()).fieldInfo(sortByFieldName).isIndexed){
						// Assumes the sort field name contains "_$0_sort"; if it does not, indexOf
						// returns -1 and substring throws, which ends up as a CANNOT_EXECUTE_QUERY
						// error.
						String origSortByFieldName = sortByFieldName.substring(0,sortByFieldName.indexOf("_$0_sort"));
						
						//check if the user wants to sort by field that wasn't defined as sortable
						if(ReaderUtil.getMergedFieldInfos(searcher.getIndexReader()).fieldInfo(origSortByFieldName) != null &&
								ReaderUtil.getMergedFieldInfos(searcher.getIndexReader()).fieldInfo(origSortByFieldName).isIndexed){
							s_logger.warning("\"" + origSortByFieldName + "\" field was not defined as sortable field , query could not be sorted by \"" + origSortByFieldName + "\"");
						}else{
							s_logger.warning("\"" + origSortByFieldName + "\" field does not exist , query could not be sorted by \"" + origSortByFieldName + "\"");						
						}
						sort = Sort.RELEVANCE;
					}
				}	
				
				// Collects the top getMaxRequestedResult() hits; sendResults then skips the first
				// getFirstRequestedResult() of them, so earlier pages are collected again on every
				// request.
				collector = new TopFieldCollectorWrapper(TopFieldCollector.create(sort, query.getMaxRequestedResult(), false, true, false, true));
				collector.setCollectorProperties(new CollectorProperties(query, sort, collectionId));
        		
        		if (queryString != null) {
        			searcher.search(parsedQuery.getQuery(), parsedQuery.getScalarFilterTerms(), collector, query);
        		} else {// this means the query must be a filter query
        			searcher.search(new ConstantScoreQuery(
        					LinguisticQueryParser.getScalarConstraintFilter(query.getProperties().getProperty("scalarFilter"))),
        					collector);
        		}
        		
        		long afterSearchTime = System.currentTimeMillis();

        		logQueryDetails(searcher, query, parsedQuery, query.getProperties().getProperty("scalarFilter"), 
            			CFG.CollectionOnly(new File(this.collectionId)).getExistingLanguages(), 
            			collector.getTotalHits(), beforeParsingTime, afterParsingTime, afterSearchTime);

        		sendResults(collector, searcher, query, parsedQueryForHighlighting != null ? parsedQueryForHighlighting.getQuery() : null, 
        				parsedQueryForHighlighting != null ? parsedQueryForHighlighting.getQueryFieldsForHighlighting() : null);

        		long elpTm = System.nanoTime() - startTm;
        		QueryMonitor.luceIRSBSearchSorted.incrementAndGet();
        		QueryMonitor.luceIRSBSearchDurationSorted.addAndGet(elpTm);
        		QueryMonitor.replaceIfGreater(QueryMonitor.luceIRSBSearchMaxDurationSorted, elpTm);
        	}
        	else {
        		s_logger.warning("No searcher found for " + collectionId);
        	}
        }
        catch (ClausesCountExceededTermsException e) {
        	// if the query doesn't contain a wildcard report the term expansion error,
        	// otherwise report the error carried by the exception
        	if (!queryString.contains("*")) {
        		Message msg = new Message("P0064E.CJK_EXCEEDED_TERM_EXPANSIONS", queryString);
        		throw new ExtendedException(msg, e);
        	}
        	else {
        		throw new ExtendedException(e.getExtendedMessage(), e);
        	}
        }
        catch (RuntimeException e) {
        	//Check if this is a streaming client and the exception was thrown due to abnormal end
        	if ( (query.isStreaming() && ("Abnormal end from runtime".equals(e.getMessage()) || "Maximum concurrent search thread allocation delay has elapsed".equals(e.getMessage()))) ) {
            	long afterSearchTime = System.currentTimeMillis();

            	if (searcher != null && collector != null) {
            		logQueryDetails(searcher, query, parsedQuery, query.getProperties().getProperty("scalarFilter"), 
                			CFG.CollectionOnly(new File(this.collectionId)).getExistingLanguages(), 
                			collector.getTotalHits(), beforeParsingTime, afterParsingTime, afterSearchTime);
        		}
            }
            else {
    			if (s_logger.isLoggable(Level.FINER))
    				printQueryException(Level.FINER, afterParsingTime, queryString, e);

    			Message msg = new Message("P9019E.CANNOT_EXECUTE_QUERY", queryString);
    			if (e.getCause() != null) {
    				throw new ExtendedException(msg, e.getCause());
    			}
    			else {
    				throw new ExtendedException(msg, e);
    			}
            }
		} catch (Exception e) {
			printQueryException(Level.SEVERE, afterParsingTime, queryString, e);
			
			Message msg = new Message("P9019E.CANNOT_EXECUTE_QUERY", queryString);
			throw new ExtendedException(msg, e);
		}
    }
    /**
     * Retrieve all docs used only for handling query '*', ordering irrelevant.
     * 
     * @param query
     *            the query object.
     */
    public void sendAllDocsResults(QueryImpl query) {
    	//Always use the text index searcher
    	IndexSearcher searcher = getIndexSearcher(IndexType.Text);
    	InyoResultsWriter writer = query.getWriter();
    	try {
    		//Note: -received binaries could be empty (zero length)
    		TermPositions termPositions = searcher.getIndexReader().termPositions(Constants.BINARY_KEY_TERM);
    		// The payload is copied into this fixed 256-byte buffer, so a longer payload does not
    		// fit; the real length is passed to the writer separately.
    		byte[] resBuffer = new byte[256];
    		short score = 0;
    		if (termPositions != null) {

    			while (termPositions.next()) {
    				// Only postings with exactly one position and a payload are sent; the payload
    				// holds the binary key of the document.
    				if ((termPositions.freq() == 1) && termPositions.nextPosition() >= 0
    						&& termPositions.isPayloadAvailable()) {
    					termPositions.getPayload(resBuffer, 0);
    					if(s_logger.isLoggable(Level.FINER)) {
    						s_logger.finer("buff=" +  resBuffer.length + ", positions.getPayloadLength()=" + termPositions.getPayloadLength());
    					}
    					// Same stop signal as in sendResults; the message text must match the one
    					// checked in search.
    					if (!writer.write(resBuffer, termPositions.getPayloadLength(), score, null, null, query.isStreaming())) {
                            // The server was told to stop streaming results,
                            // therefore we should "die".
                            // It is suggested that no one catches the
                            // RuntimeException
                            // because the current thread should die.
                            throw new RuntimeException("Abnormal end from runtime");
                        }

    				}
    			}
    		}
    	}
		catch (IOException ex) {
			Message msg = new Message("D0023E.SEARCH_IO_EXCEPTION");
			InyoException e = new InyoException(msg, ex);
			// write to output stream.
			writer.write(e);
			s_logger.log(Level.SEVERE, e.getFormattedText(true));
			throw new RuntimeException("Abnormal end from runtime", e);
		}
	}

    /**
     * Retrieves the hits from the hit collector and send them back to the client
     * @param collector the custom collector that contains the hits to send to the client
     * @param searcher the searcher for the collection used in the search
     * @param query the query the user executed
     */
    private void sendResults(TopFieldCollectorWrapper collector, IndexSearcher searcher, QueryImpl query, Query luceneQueryForHighlighting, Set<String> queryFieldsForHighlighting) {
        ScoreDoc[] hits = collector.topDocs().scoreDocs;
        InyoResultsWriter writer = query.getWriter();

        int begin = query.getFirstRequestedResult();
        int end = hits.length;

        //Send to the client (InyoResultsWriter) all results starting from the first result requested 
        for (int i = begin; i < end; i++) {
        	int docId = hits[i].doc;
        	float score = hits[i].score;
        	try {
                Document document = searcher.doc(docId);
                Fieldable field = document.getFieldable("_binary_id");
                if (field != null) {
                    String binKey = field.stringValue();
                    char[] base64 = binKey.toCharArray();
                    byte[] binary = null;
                    try {
                        binary = Base64.decode(base64, base64.length);
                    } catch (InvalidArgumentException e) {
                        // should not get here.
                    }

                    short outScore = 0;
                    boolean scoreWanted = query.isScoreWanted();
                    if (scoreWanted) {
                        // map the score to the range 0..1000
                        if (score > 1.0) {
                            outScore = 1000;
                        }
                        if (score > 0 && score <= 0.001) {
                            outScore = 1;
                        }
                        if (outScore == 0) {
                            outScore = (short) (score * 1000f);
                        }
                    }

                    boolean summaryWanted = query.isSummaryWanted();
                    boolean highlightWanted = query.isHighlightWanted();
                    int highlightFragmentSize = query.getHighlightFragmentSize();

                    String summary = null;
                    if (summaryWanted) {
                        // get summary.
                    	field = document.getFieldable("_plain_summary");
                        if (field != null) {
                            summary = field.stringValue();
                        }
                    }

                    HighlightResult highlight = null;
                    if (highlightWanted) {
                        ECMTSHighlighter highlighter = new ECMTSHighlighter(searcher, hits[i].doc, document, luceneQueryForHighlighting, queryFieldsForHighlighting, collectionId);
                        highlighter.setFragmentSize(highlightFragmentSize);
                        highlight = highlighter.getHighlightedFragment();
                    }
                    
                    
                    if (s_logger.isLoggable(Level.FINER))
                        s_logger.finer("binary=" + binary.length + ", len=" + binary.length);
                    // A false return means the client asked to stop streaming; the
                    // RuntimeException with this exact message is recognised by search and
                    // searchSorted as a normal end for streaming queries, so the message text must
                    // not change.
                    if (!query.getWriter().write(binary, binary.length, outScore, summary, highlight, query.isStreaming())) {
                        // The server was told to stop streaming results,
                        // therefore we should "die".
                        // It is suggested that no one catches the
                        // RuntimeException
                        // because the current thread should die.
                        
                        throw new RuntimeException("Abnormal end from runtime");
                    }
                }
            } catch (IOException ex) {
                Message msg = new Message("D0023E.SEARCH_IO_EXCEPTION");
                InyoException e = new InyoException(msg, ex);
                // write to output stream.
                writer.write(e);
                s_logger.log(Level.SEVERE, e.getFormattedText(true));
                throw new RuntimeException("Abnormal end from runtime", e);
            }
        }
    }

    /**
     * The searchable count is decremented in finally, so it goes down even if closing a searcher
     * throws.
     */
    public synchronized void destroy() throws IOException {
        try {
            for (IndexDescriptor.IndexType type : IndexDescriptor.IndexType.values()) {
                IndexSearcher searcher = getIndexSearcher(type);
                if (searcher != null) {
                    searcher.close();
                }
            }
        } finally {
            int numSearchables = s_numSearchables.decrementAndGet();
            s_logger.info("Closed Searchable " + m_id + " for collection " + collectionId + " (numSearchables=" + numSearchables + ")");
        }
    }

    /**
     * Returns the number of documents in the collection.
     * 
     * @return long number of documents in collection.
     */
    public synchronized long numberOfDocuments() {
        IndexSearcher searcher = getIndexSearcher(IndexType.Text);
        return searcher.getIndexReader().numDocs();
    }

    /**
     * Returns true if any of the index readers of the current collection is not current.
     * The readers are checked only if mustBeFresh is set or the refresh interval has
     * elapsed since the last check.
     * 
     * @return boolean: true if any of the index readers of the current
     *         collection requires refresh
     * @throws IOException
     */
    public synchronized boolean refreshRequired(boolean mustBeFresh, boolean requestToRefresh) throws IOException {
        boolean refreshRequired = false;
        boolean checkedFreshness = false;

        long currentTime = System.currentTimeMillis();

        // Readers are checked only when the caller demands freshness or at least refreshInterval
        // ms have passed since the last successful check; this limits calls to isCurrent().
        if (mustBeFresh || currentTime - lastRefreshTime.get() >= refreshInterval) {
            // loop all over the indices
            for (IndexType type : IndexType.values()) {
                IndexSearcher searcher = getIndexSearcher(type);
                if (searcher != null) {
                    IndexReader indexReader = searcher.getIndexReader();
                    checkedFreshness = true;
                    if (!(indexReader).isCurrent()) {
                        refreshRequired = true;
                        break;
                    }
                }
            }
        }

        // if not refresh required, reset the lastRefreshTime
        if (checkedFreshness && !refreshRequired) {
            setRefreshedTime(System.currentTimeMillis());
        }

        // ask the search service to refresh this collection
        if (!checkedFreshness && requestToRefresh)
            SearchServiceImpl.getInstance().addRefreshRequest(collectionId);

        return refreshRequired;
    }

    /**
     * Used to set last refresh time of current searcher
     * 
     * @param time
     */
     void setRefreshedTime(long time) {
        lastRefreshTime.set(time);
    }

    private ConcurrentIndexSearcher getIndexSearcher(IndexDescriptor.IndexType type) {
        return searchers[type.ordinal()];
    }

    /** Returns the searcher of the text index. */
    public ConcurrentIndexSearcher getTextIndexSearcher() {
        return getIndexSearcher(IndexDescriptor.IndexType.Text);
    }

    /**
     * Only the text index is required; other index types may be missing or fail to open.
     */
    private boolean isIndexMandatory(IndexDescriptor.IndexType type) {
        if (type == IndexDescriptor.IndexType.Text) {
            return true;
        }

        return false;
    }

	/**
	 * Creates the searcher of the given index type.
	 * 
	 * @param type
	 * @throws SearchableInstantiationException
	 */
	private void initIndexSearcher(IndexDescriptor.IndexType type) throws SearchableInstantiationException {
		String path = null;
		CollectionOnly collection = CFG.CollectionOnly(new File(this.collectionId));
		if (collection == null) {
			Message msg = new Message("D0006E.NONEXISTANT_COLLECTION");
			msg.addArgument(this.collectionId);
			throw new SearchableInstantiationException(msg);
		}
		if (type.equals(IndexType.Text)) {
			path = collection.getTextDataPath();
			// textPath is set for the constructor's write check when "pp" is set.
			textPath = path;
		} else if (type.equals(IndexType.Synonym)) {
			path = collection.getSynonymDataPath();
		}

		if (path != null) {
			try {
				// Searchers are stored by enum ordinal, so the array size must match
				// IndexType.values().length.
				this.searchers[type.ordinal()] = SearcherFactory.getInstance(type, path, collectionId);
			} catch (Exception e) {
				if (isIndexMandatory(type)) {
					Message msg = new Message("S0004E.INDEXREADER_CREATION_FAILURE");
					msg.addArgument(path);
					SearchableInstantiationException exc = new SearchableInstantiationException(msg, e);
					s_logger.log(Level.SEVERE, exc.getFormattedText(true));
					throw exc;
				}
			}
		}
	}

    /**
	 * Save query history for query search in the query cache 
	 */
	private void saveQueryHistory(IndexSearcher searcher, QueryImpl query, Collector collector) {
		// History is kept only for streaming collectors, because only they report the last doc id
		// the continuation query needs; a sorted search never reaches this method.
		if (ContinuationQueryOptimizationEnabled && (collector instanceof StreamingHitCollector)) {
			int hitCount = ((StreamingHitCollector)collector).getHitCount();
			
			// -1 never equals a real commit version read back in getDocIdMinLimit, so an entry
			// saved without a commit point is never used.
			long currentCommitPoint = -1;
			try{
				currentCommitPoint = searcher.getIndexReader().getIndexCommit().getVersion();
			}catch(IOException e){
				//If the commit point can't be retrieved, -1 will be passed to the QueryHistoryObject and 
				//optimization will not be applied when checking for history (in the getDocIdMinLimit method)
			}
	        
	        // Index of the last result this page asked for. Example: first 20, count 10 gives 29,
	        // which is the key the next page (first 30) looks up as 30 - 1.
	        int lastFullResultIndex = query.getFirstRequestedResult() + query.getNumRequestedResults() - 1;//the index of the last requested result
	        
	        QueryHistoryObject historyItem = new QueryHistoryObject(collectionId, query.getText(), lastFullResultIndex,
				currentCommitPoint, ((StreamingHitCollector)collector).getLastDocId(), hitCount);
	        
	        // Fewer hits than requested means the result set ended inside this page, so the next
	        // page can be answered as empty without searching.
	        if (hitCount < query.getNumRequestedResults()){
	        	historyItem.setResultsExhausted(true);
	        }
	        
    		//Add history query item
    		ContinuationQueryHistoryDataProvider.getInstance().addQueryHistory(historyItem);
		}
		
	}
	
	/**
	 * Write query details in the logs
	 * 
	 * @param searcher
	 * @param query
	 * @param parsedQuery
	 * @param scalarFilter
	 * @param collectionLanguages
	 * @param hitCount
	 * @param beforeParsingTime
	 * @param afterParsingTime
	 * @param afterSearchTime
	 */
	private void logQueryDetails(IndexSearcher searcher, QueryImpl query, ParsedQuery parsedQuery, String scalarFilter, List<String> collectionLanguages, 
			int hitCount, long beforeParsingTime, long afterParsingTime, long afterSearchTime){
		if(s_logger.isLoggable(Level.FINE)) {
			// All intervals are wall-clock milliseconds between the handler being created, the
			// search thread starting, parsing, and the end of the search.
			long searchThreadInitializationTime = query.getStartExecutionTime() - query.getHandlerCreationTime();
			long searcherAllocationTime = beforeParsingTime - query.getStartExecutionTime();
			long parsingTime = afterParsingTime - beforeParsingTime;
			long searchTime = afterSearchTime - afterParsingTime;
			long totalTime = afterSearchTime - query.getHandlerCreationTime();
			
			logQueryDetails(
					null, searcher, query.getText(), query.getQueryLanguage(), query.isSortNeeded(), query.getSortField(), query.isRangeRequest(), 
					query.getFirstRequestedResult(), query.getNumRequestedResults(), query.getPageNumber(), query.isScoreWanted(), 
					query.isSummaryWanted(), query.isHighlightWanted(), query.getHighlightFragmentSize(), parsedQuery, scalarFilter, 
					hitCount, this.collectionId, 
					searchThreadInitializationTime, searcherAllocationTime, parsingTime, searchTime, totalTime, query.isContinuationQuery(), query.isSearchedConcurrently(), 
					query.getEnableConcurrentSearchOptimization(), query.getCollectionSegmentsAmount(), query.getNumOfSearchedSegments());
				
		}
	}
	
	/**
	 * Parses Base64 string into a string content.
	 * @param docIdsInBase64 Doc Ids in Base64 contents.
	 * @return String content (not includes 'AND' delimiters)
	 */
	private static String getReadableStringOfDocIds(String docIdsInBase64) {
		// Ids are separated by "##", each Base64-encoded UTF-8 text.
		String[] docIdsInBase64Array = docIdsInBase64.split("##");
		
		StringBuilder docIds = new StringBuilder();
		for (int i=0; i<docIdsInBase64Array.length; i++) {
			if (i > 0) {
				docIds.append(",");
			}
			docIds.append(InyoUtil.base64ToString(docIdsInBase64Array[i], "UTF-8"));
		}
		
		return docIds.toString();
	}

	/**
     * Write query details in the logs if FINE is allowed.
     * 
     * @param message Extra information to log.
     * @param searcher The searcher index reader (used for collection-level information like Commit Point).
     * @param queryText Query text.
     * @param queyLanguage Query language.
     * @param isSorte If the query is sorted.
     * @param sortField Sort field.
     * @param isRange If the query is a range query.
     * @param firstRequestedResult Range lowest limit.
     * @param numRequestedResults Range upper limit.
     * @param pageNumber Page number if not range query.
     * @param isScore If the query has score or not.
     * @param isSummary If the query has summary or not.
     * @param isHighlight If the query has highlight or not.
     * @param highlightFragmentSize Highlighting fragment size.
     * @param parsedQuery Hold the parsed query as prepared for the underlying search engine.
     * @param scalarFilter Contains the list of docs to filter.
     * @param collection Collection in which the query was run.
     * @param searchThreadInitializationTime Time it took for the search thread to be assigned to the query and to initialize the results writer. (measured in milliseconds)
     * @param searcherAllocationTime Time it took for the query to allocate a searcher. (measured in milliseconds)
     * @param parsingTime Time it took for the query text to be parsed. (measured in milliseconds)
     * @param searchTime Time it took for the query to run in search engine. (measured in milliseconds)
     * @param totalTime Overall time it took for the query to run. (measured in milliseconds)
     */
	private static void logQueryDetails(String message, IndexSearcher searcher, String queryText, String queyLanguage, 
    		boolean isSorte, Sort sortField, boolean isRange, int firstRequestedResult, int numRequestedResults, 
    		int pageNumber, boolean isScore, boolean isSummary, boolean isHighlight, int highlightFragmentSize, ParsedQuery parsedQuery, String scalarFilter, 
    		int hitCount, String collection, 
    		long searchThreadInitializationTime, long searcherAllocationTime, long parsingTime, long searchTime, long totalTime, 
    		boolean isContinuationQuery, boolean searchedConcurrently, Boolean userFlagConcurrentSearch, int numberOfSegments, int numberOfsearchedSegments) {

    	if(s_logger.isLoggable(Level.FINE)) {
    		final int MAX_NUM_DOC_ID_TO_LOG = 10;
    		StringBuilder logMessage = new StringBuilder(700);
        	logMessage.append("\n################ Query details #################\n");
        	if (message != null) {
        		logMessage.append(message).append("\n");
        	}
        	//Query details string
        	logMessage.append("Query: ").append(queryText);
        	if (parsedQuery != null)
        		logMessage.append("\nParsed Query: ").append(parsedQuery.getQuery());
        	
        	if (scalarFilter != null && !scalarFilter.equals("")) {
        		int numberOfDocIds = StringUtils.countMatches(scalarFilter, "##") + 1;
	        	// Unless FINER is on, only the first 10 of more than 10 doc ids are logged.
	        	// Example: 25 ids ("##" appears 24 times) logs the text before the 10th "##".
	        	if (!s_logger.isLoggable(Level.FINER) && numberOfDocIds >= MAX_NUM_DOC_ID_TO_LOG + 1) {
		        	//If level is not FINER - log maximum of MAX_NUM_DOC_ID_TO_LOG Doc Ids
	        		String tenFirstDocIds = scalarFilter.substring(0, StringUtils.ordinalIndexOf(scalarFilter, "##", MAX_NUM_DOC_ID_TO_LOG));
		        	logMessage.append("\nTermsFilter (Showing " + MAX_NUM_DOC_ID_TO_LOG
		        			+ " IDs out of " + numberOfDocIds
		        			+ " total. To see all IDs run with log level FINER):"
		        			+ "docIds (")
		        			.append(getReadableStringOfDocIds(tenFirstDocIds)).append(")");
	        	}
	        	else {
		        	//Otherwise log all Doc Ids
		        	logMessage.append("\nTermsFilter:docIds (").append(getReadableStringOfDocIds(scalarFilter)).append(")");
	        	}
        	}//End doc ids
        	
    		logMessage.append("\nCollection: ").append(collection);
    		
    		if (queyLanguage == null || queyLanguage.trim().length() == 0) {
    			// No language was given, meaning all existing collection languages are used
    			List<String> collectionLanguages = CFG.CollectionOnly(new File(collection)).getExistingLanguages();
    			Iterator<String> langIter = collectionLanguages.iterator();
    			logMessage.append("\nLanguages (taken from Collection): ");
    			
    			while (langIter.hasNext()) {
    				logMessage.append(langIter.next() + " ");
    			}
    		}
    		else {
    			logMessage.append("\nLanguage (given by the user): ").append(queyLanguage);
    		}
    		logMessage.append("\n");

        	//Query paramaters
    		logMessage.append("\nQuery Parameters: ");
        	logMessage.append("\n\tSorting: ").append(isSorte);
        	if(isSorte){
        		//remove < and > 
        		logMessage.append("\n\tSort Field: ").append(sortField != null ? sortField.toString().replaceAll("<", "").replaceAll(">", "") : "");
        	}
        	
        	if(isRange){
        		logMessage.append("\n\tResults Starting Position: ").append(firstRequestedResult);
        		logMessage.append("\n\tRequested Number Of Results: ").append(numRequestedResults);
        	}else{
        		logMessage.append("\n\tPage Number: ").append(pageNumber);
        		logMessage.append("\n\tResults Per Page: ").append(numRequestedResults);
        	}
        	logMessage.append("\n\tScoring: ").append(isScore);
        	logMessage.append("\n\tSummary: ").append(isSummary);
        	logMessage.append("\n\tHighlighting: ").append(isHighlight);
        	if(isHighlight){
        		logMessage.append("\n\tHighlighting Fragment Size: ").append(highlightFragmentSize);
        	}
        	logMessage.append("\n");
        	
        	if(numberOfSegments != -1) {
        		logMessage.append("\nNumber of segments in collection: " +  numberOfSegments);
        	}
	    	
        	if(userFlagConcurrentSearch != null){
        		logMessage.append("\nQuery level flag enableConcurrentSearchOptimization: ").append(userFlagConcurrentSearch.booleanValue());
        	}
	        logMessage.append("\nConcurrent search optimization used: ").append(searchedConcurrently);
	        if(searchedConcurrently) {
	        	logMessage.append("\n\tNumber of segments searched: " + numberOfsearchedSegments);
	        }
        	logMessage.append("\nContinuation query optimization used: ").append(isContinuationQuery);
        	
    		if (searcher != null) {
    			try{
        			logMessage.append("\nSearcher Commit Point: ").append(searcher.getIndexReader().getIndexCommit().getVersion());
        		}catch(Throwable e){
        			s_logger.warning("Error getting searcher commit point: " + ExtendedException.getFormattedText(e));
        		}
    		}
        	logMessage.append("\nNumber of concurrent queries: " + SelectionHandler.getNumConcurrentQueries());
			// -1 marks a value not known, as for results served from the query cache; such values
			// are left out of the log.
			if (hitCount > -1)
				logMessage.append("\nNumber of Results: ").append(hitCount);
			if (searchThreadInitializationTime > -1)
				logMessage.append("\nSearch Thread Initialization Time (milliseconds): ").append(searchThreadInitializationTime);
			if (searcherAllocationTime > -1)
				logMessage.append("\nSearcher Allocation Time (milliseconds): ").append(searcherAllocationTime);
			if (parsingTime > -1)
				logMessage.append("\nParsing Query Time (milliseconds): ").append(parsingTime);
			if (searchTime > -1)
				logMessage.append("\nSearch Time (milliseconds): ").append(searchTime);
        	logMessage.append("\nTotal Time (milliseconds): ").append(totalTime);
        	logMessage.append("\n################ End #################\n");

        	if (s_logger.isLoggable(Level.FINER))
        		s_logger.log(Level.FINER, logMessage.toString());
        	else
        		s_logger.log(Level.FINE, logMessage.toString());
    	}
   }

    /**
     * Write query details in the logs if FINE is allowed.
     * 
     * @param query Query details
     * @param totalTimeMS Time for returning the query results from the query cache.
     */
    public static void logQueryDetails(QueryParameters query, long totalTimeMS) {
    	
    	if(s_logger.isLoggable(Level.FINE)) {
    		// A non-negative first result marks a range request; otherwise the request is by page
    		// number.
    		boolean isRange = (query.getFirstRequestedResult() >= 0);
    		
    		String message = "Retrieve query from Query Cache";
    		logQueryDetails(
    				message, null, query.getQueryString(), query.getLanguage(), query.isSort(), query.getSortField(), isRange, 
    				query.getFirstRequestedResult(), query.getNumberOfRequestedResults(), query.getPageNumber(), query.isScore(), 
    				query.isSummary(), query.isHighlight(), query.getHighlightFragmentSize(), null, null, -1, query.getCollection(),
					-1, -1, -1,  
					-1, totalTimeMS, false, false, null, -1, -1);
			
    	}

    }

    public String getCommitStatus(){
        IndexCommit indexCommit = null;
        IndexReader indexReader = null;
        boolean isCurrent = true;

        String res = "";

    	try {
    		indexReader = getIndexSearcher(IndexType.Text).getIndexReader();
    		if (indexReader != null) {
    			indexCommit = indexReader.getIndexCommit();
    			isCurrent = indexReader.isCurrent();
    		}
    	}
    	catch (IOException e) {}

        // An empty string is returned when the commit point cannot be read.
        if (indexCommit != null) {
        	res = "Searchable " + m_id + " for collection " + this.collectionId + " is open on commit point: " + indexCommit.getVersion();
        	try{
            	long creationTime = indexCommit.getTimestamp();
                res += " (commit creation time=" + XMLLogRecordFormatter.getISO8601Date(creationTime) + "). ";
        	}catch(IOException e){}

        	res += " isCurrent=" + isCurrent + ". ";
        }

        return res;
    }

    private String getCurrentVersions() {
        StringBuffer sb = new StringBuffer();
        boolean searchableFound = false;

		// loop all over the indices
		for (IndexType type : IndexType.values()) {
			IndexSearcher searcher = getIndexSearcher(type);
			if (searcher != null) {
				if (searchableFound)
					sb.append("\n");

				sb.append("Type - " + type.name() + ". ");
				IndexReader indexReader = searcher.getIndexReader();
				if (indexReader != null) {
					sb.append("Version - " + indexReader.getVersion());
					
					try {
						// isCurrent may throw; the version is still logged without its freshness
						// note.
						sb.append(indexReader.isCurrent() ? " (Newest commit point)." : " (Newer commit points available).");
					} catch (Exception e) {
						// swallow
					}
				}

				searchableFound = true;
			}
		}
        
    	return sb.toString();
    }

    private ConcurrentIndexSearcher[] searchers = new ConcurrentIndexSearcher[IndexDescriptor.IndexType.values().length];
    String textPath;
    String collectionId;

    private static final long defaultRefreshInterval = 60000;
    // interval between checks of the searchers' freshness
    volatile long refreshInterval = 0;
    // last refresh time for searchers
    private AtomicLong lastRefreshTime = new AtomicLong(0);
    // collection info
    private CollectionInfoImpl collectionInfo;
    // should whether scoring by proximity will be enabled or not.
    private boolean proximityScoring = true; // default is true.

    private static final char FIELD_DELIMITER = ':';
    private static final char AT = '@';
    private static final char QUOT = '\'';
    // unique id of this searchable.
    private String id = (new UID()).toString();
    //this structure contains collection ids for which testWdgLock was done
    private static Hashtable testedWdg = new Hashtable();
}
