/*
 * Builds a text-search request for one collection, sends it over a pooled connection and returns
 * the answer as a list, a stream, a selectivity result or nothing (for deletes). Setters store
 * query text, language, sorting, paging, highlighting and extra properties on the instance. Each
 * execute method calls buildSearchProperies, which clears and refills searchProperties as
 * "name:value\n" lines, then appends method-specific lines such as mode and hands the list to
 * RequestParams. List, selectivity and delete calls return the connection to the pool in finally,
 * while the streaming calls hand it to the returned SearchResultStream. Document IDs and the
 * selectivity result limit are used up by the first request that sends them.
 */
package com.ibm.ecmts.client.api;

import com.ibm.ecmts.client.infra.ConnectionPool;
import com.ibm.ecmts.client.infra.ECMTSClientLogger;
import com.ibm.ecmts.client.infra.InyoClient;
import com.ibm.ecmts.client.infra.Request;
import com.ibm.ecmts.client.infra.RequestParams;
import com.ibm.ecmts.client.infra.Response;
import com.ibm.es.nuvo.inyo.util.StatusStructure;
import com.ibm.es.nuvo.util.Base64;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class Query {
	static final private String copyright = "Acme Confidential OCO Source Materials "+
	"© Copyright Acme Systems Inc. 2006, 2012.   "+
	"US Government Users Restricted Rights - Use, duplication or "+
	"disclosure restricted by GSA ADP Schedule Contract with Acme Systems Inc.";
	private static final String className = Query.class.getName();
	private static final ECMTSClientLogger s_logger = new ECMTSClientLogger(className); //$NON-NLS-1$

	/**
	 * Compared with a millisecond difference: 1800000 ms is 30 minutes.
	 */
	private static final long NUMBER_OF_MILLISECONDS_BEFORE_PRINTING_QUERY_TO_LOG = 1800000;

	/**
	 * Taken from the collection configuration in the constructor and sent as the collection of
	 * every request.
	 */
	private String collId;
	private String queryLanguage;
	/**
	 * Sent as resultLimit only for "search" requests and only when above 0, so 0 means no limit
	 * line is sent.
	 */
	private int resultLimit = 0;
	/**
	 * Starts at -1, is copied from setResultLimit and is set back to 0 after one selectivity
	 * request sends it. After setResultLimit(50), the first executeSelectivity sends
	 * resultLimit:50 and a second one sends no limit.
	 */
	private int selectivityResultLimit = -1; // If != -1 then this selectivityResultLimit used only for selectivityquery
	/**
	 * Sent only when above 1, so pages 0 and 1 both leave the pageNumber line out.
	 */
	private int pageNumber = 0;
	/**
	 * Sent as firstResult when 0 or more; the page-based setters set it to -1 and the range
	 * setters set pageNumber to 0, so a request carries at most one of the two.
	 */
	private int firstRequestedResult=-1;
	// "_SCORE_SORT", "UNSORTED" or the name of the field to sort by
	private String sortField;
	private boolean scoreWanted;
	/**
	 * Three states: null sends no UseSynonym line, while true or false is sent as given.
	 */
	private Boolean useSynonym = null;
	private boolean returnSummary;
	/**
	 * Set by setDocIds and cleared by buildSearchProperies after encoding, so the IDs go out with
	 * exactly one request.
	 */
	private ArrayList<byte[]> docIds = null;
	private boolean returnHighlight = false;
	private int highlightFragmentSize = -1;
	private String queryTextForHighlight;
	private String queryText;
	private TextSearchServer serverObject;
	/**
	 * Rebuilt from the other fields on every execute call. Because it is shared instance state,
	 * calls on one Query must not overlap.
	 */
	private ArrayList<String> searchProperties;
	/**
	 * Pre-formatted "name:value\n" lines added by setQueryProperty. They are copied into every
	 * request until resetSearchProperies clears them.
	 */
	private ArrayList<String> addedQueryProperties;
	/**
	 * Starts true and no method here changes it, so every built request gets a conPersist:true
	 * line.
	 */
	private boolean persist = true;

	public Query(TextSearchServer serverObject, 
			CollectionConfiguration collectionConf,
			String queryLanguage,
			String queryText) throws GeneralClientException{
		// The shared constructor leaves the text and language unset, so the steps below fill them
		// in.
		this(serverObject, collectionConf);
		this.queryText = queryText;
		setQueryLanguage(queryLanguage);
		this.scoreWanted = true;
		try{
			// Defaults to score ordering with 1000 results on page 1.
			setSortbyScore(1000, 1);
		}catch(GeneralClientException e){
			//can't happen here
		}
	}

	/**
	 * Leaves queryText, queryLanguage and sortField null and scoreWanted false. A request built
	 * from this state sends no query or queryLang line, and sends scoreWanted:false.
	 */
	protected Query(TextSearchServer serverObject,
			CollectionConfiguration collectionConf){
		this.serverObject = serverObject;
		this.collId = collectionConf.getId();
		this.searchProperties = new ArrayList<String>();
		this.addedQueryProperties = new ArrayList<String>();
	}

	public List<SearchResult> execute() throws GeneralClientException {
		s_logger.entering();
		InyoClient client = null;
		try{
			// Acquired first so that the finally block can release it on any later failure,
			// including a failed status.
			client = ConnectionPool.getInstance().acquire(serverObject);
			// Must run before the setProperty call below, because it clears searchProperties and
			// would drop the mode line.
			buildSearchProperies("search", false);
			RequestParams parameters = new RequestParams("search", "select",
					collId, serverObject.getAuthToken(),serverObject.getLocale(), serverObject.getHost());
			setProperty("mode", "streaming"); //$NON-NLS-1$ //$NON-NLS-2$
			// Called after mode is added, so the list handed over already ends with
			// mode:streaming.
			parameters.setSpecialParms(searchProperties);
			Request req = new Request(client, parameters);
			if (s_logger.isLoggable(Level.FINER))
				s_logger.finer("Sending query \"" + queryText + "\"");
			long startTime = System.currentTimeMillis();
			req.send();
			Response resp = new Response(client);
			resp.setResponseType(Response.Response_Type.SearchResults);
			StatusStructure.StatusCode stats = resp.getStatusCode(req);
			// A FAILED status is turned into the exception the response carries; other statuses
			// fall through to the result list.
			if (stats == StatusStructure.StatusCode.FAILED)
				throw resp.getException();
			long totalTime = System.currentTimeMillis()-startTime;
			// Slow queries (over 30 minutes) are logged at INFO even when FINER is off; with FINER
			// on, every query is logged at FINER instead.
			if(totalTime > NUMBER_OF_MILLISECONDS_BEFORE_PRINTING_QUERY_TO_LOG || s_logger.isLoggable(Level.FINER)){
				if(s_logger.isLoggable(Level.FINER))
					s_logger.finer("The query \"" + queryText + "\" returned " + resp.getResultList().size() + " results, took " + totalTime + " ms");
				else if (s_logger.isLoggable(Level.INFO))
					s_logger.info("The query \"" + queryText + "\" returned " + resp.getResultList().size() + " results, took " + totalTime + " ms");
			}
			return resp.getResultList();
		}finally{
			if (client != null)
				ConnectionPool.getInstance().release(client);
		}
	}

	public SearchResultStream executeGetAllDocuments() throws GeneralClientException{
		s_logger.entering();
		InyoClient client = null;
		try{
			client = ConnectionPool.getInstance().acquire(serverObject);
			// Passes false, so unlike executeStreaming no streaming:true line is sent; the
			// getAllDocs and avoidIndexRefreshInterval lines below are added instead.
			buildSearchProperies("search", false);
			RequestParams parameters = new RequestParams("search", "select",
					collId, serverObject.getAuthToken(),serverObject.getLocale(), serverObject.getHost());
			setProperty("mode", "streaming"); //$NON-NLS-1$ //$NON-NLS-2$
			setProperty("getAllDocs", String.valueOf(true));
			setProperty("avoidIndexRefreshInterval", "true");
			parameters.setSpecialParms(searchProperties);
			Request req = new Request(client, parameters);
			if (s_logger.isLoggable(Level.FINER))
				s_logger.finer("Sending the query \"" + queryText + "\"");
			long startTime = System.currentTimeMillis();
			req.send();
			Response resp = new Response(client);
			resp.setResponseType(Response.Response_Type.SearchResultStream);
			StatusStructure.StatusCode stats = resp.getStatusCode(req);
			if (stats == StatusStructure.StatusCode.FAILED)
				throw resp.getException();
			long totalTime = System.currentTimeMillis()-startTime;
			if (totalTime > NUMBER_OF_MILLISECONDS_BEFORE_PRINTING_QUERY_TO_LOG || s_logger.isLoggable(Level.FINER)){
				if(s_logger.isLoggable(Level.FINER))
					s_logger.finer("The query \"" + queryText + "\" started returning streaming results, it took " + totalTime + " ms");
				else if (s_logger.isLoggable(Level.INFO))
					s_logger.info("The query \"" + queryText + "\" started returning streaming results, it took " + totalTime + " ms");
			}
			s_logger.exiting();
			SearchResultStream ret = new SearchResultStream(client, resp);
			// Ownership of the connection moves to the returned stream; nulling the local keeps
			// the finally block from releasing it while the stream still reads from it. An
			// exception before this point still releases it.
			client = null;
			return ret;
		}finally{
			if (client != null)
				ConnectionPool.getInstance().release(client);
		}
	}

	public SearchResultStream executeStreaming() throws GeneralClientException{
		s_logger.entering();
		InyoClient client = null;
		try{
			client = ConnectionPool.getInstance().acquire(serverObject);
			// Passes true, so the request carries streaming:true in addition to mode:streaming.
			buildSearchProperies("search", true);
			RequestParams parameters = new RequestParams("search", "select",
					collId, serverObject.getAuthToken(),serverObject.getLocale(), serverObject.getHost());
			setProperty("mode", "streaming"); //$NON-NLS-1$ //$NON-NLS-2$
			parameters.setSpecialParms(searchProperties);
			Request req = new Request(client, parameters);
			if (s_logger.isLoggable(Level.FINER))
				s_logger.finer("Sending the query \"" + queryText + "\"");
			long startTime = System.currentTimeMillis();
			req.send();
			Response resp = new Response(client);
			resp.setResponseType(Response.Response_Type.SearchResultStream);
			StatusStructure.StatusCode stats = resp.getStatusCode(req);
			if (stats == StatusStructure.StatusCode.FAILED)
				throw resp.getException();
			long totalTime = System.currentTimeMillis()-startTime;
			if (totalTime > NUMBER_OF_MILLISECONDS_BEFORE_PRINTING_QUERY_TO_LOG || s_logger.isLoggable(Level.FINER)){
				if(s_logger.isLoggable(Level.FINER))
					s_logger.finer("The query \"" + queryText + "\" started returning streaming results, it took " + totalTime + " ms");
				else if (s_logger.isLoggable(Level.INFO))
					s_logger.info("The query \"" + queryText + "\" started returning streaming results, it took " + totalTime + " ms");
			}
			s_logger.exiting();
			// The stream keeps the connection, so the caller is responsible for it from here on.
			SearchResultStream ret = new SearchResultStream(client, resp);
			client = null;
			return ret;
		}finally{
			if (client != null)
				ConnectionPool.getInstance().release(client);
		}
	}

	public SelectivityResult executeSelectivity() throws GeneralClientException {
		InyoClient client = null;
		try{
			client = ConnectionPool.getInstance().acquire(serverObject);
			SelectivityResult result = null;
			s_logger.entering();
			// The "selectivity" path skips sort, page and first-result lines and sends a limit
			// only from selectivityResultLimit, which it then zeroes.
			buildSearchProperies("selectivity", false); //$NON-NLS-1$
			RequestParams parameters = new RequestParams("selectivity", "select",
					collId, serverObject.getAuthToken(),serverObject.getLocale(), serverObject.getHost());
			setProperty("mode", "selectivity"); //$NON-NLS-1$ //$NON-NLS-2$
			parameters.setSpecialParms(searchProperties);
			Request req = new Request(client, parameters);
			if (s_logger.isLoggable(Level.FINER))
				s_logger.finer("Sending the query \"" + queryText + "\"");
			long startTime = System.currentTimeMillis();
			req.send();
			Response resp = new Response(client);
			resp.setResponseType(Response.Response_Type.Selectivity);
			StatusStructure.StatusCode stats = resp.getStatusCode(req);
			if (stats == StatusStructure.StatusCode.FAILED)
				throw resp.getException();
			long totalTime = System.currentTimeMillis()-startTime;
			if (totalTime > NUMBER_OF_MILLISECONDS_BEFORE_PRINTING_QUERY_TO_LOG || s_logger.isLoggable(Level.FINER)){
				if(s_logger.isLoggable(Level.FINER))
					s_logger.finer("The query \"" + queryText + "\" returned " + resp.getResultList().size() + " results in a selectivity query, took " + totalTime + " ms");
				else if (s_logger.isLoggable(Level.INFO))
					s_logger.info("The query \"" + queryText + "\" returned " + resp.getResultList().size() + " results in a selectivity query, took " + totalTime + " ms");
			}			
			// Only the first element is used, cast to SelectivityResult. An empty list makes the
			// method return null.
			List resultList = resp.getResultList();
			if (resultList.size() > 0)
				result = (SelectivityResult) resultList.get(0);
			s_logger.exiting();
			return result;
		}finally{
			if (client != null)
				ConnectionPool.getInstance().release(client);
		}
	}

	public SelectivityResult executeEstimate(int accuracy) throws GeneralClientException {
		InyoClient client = null;
		try{
			client = ConnectionPool.getInstance().acquire(serverObject);
			SelectivityResult result = null;
			s_logger.entering();
			buildSearchProperies("selectivity", false); //$NON-NLS-1$
			RequestParams parameters = new RequestParams("selectivity", "select",
					collId, serverObject.getAuthToken(),serverObject.getLocale(), serverObject.getHost());
			// Added after buildSearchProperies has cleared the list, so the accuracy value reaches
			// the request alongside mode:selectivity.
			setProperty("accuracy", String.valueOf(accuracy));
			setProperty("mode", "selectivity"); //$NON-NLS-1$ //$NON-NLS-2$
			parameters.setSpecialParms(searchProperties);
			Request req = new Request(client, parameters);
			if (s_logger.isLoggable(Level.FINER))
				s_logger.finer("Sending the query \"" + queryText + "\"");
			long startTime = System.currentTimeMillis();
			req.send();
			Response resp = new Response(client);
			resp.setResponseType(Response.Response_Type.Selectivity);
			StatusStructure.StatusCode stats = resp.getStatusCode(req);
			if (stats == StatusStructure.StatusCode.FAILED)
				throw resp.getException();
			long totalTime = System.currentTimeMillis()-startTime;
			if (totalTime > NUMBER_OF_MILLISECONDS_BEFORE_PRINTING_QUERY_TO_LOG || s_logger.isLoggable(Level.FINER)){
				if(s_logger.isLoggable(Level.FINER))
					s_logger.finer("The query \"" + queryText + "\" returned " + resp.getResultList().size() + " results in a estimate query, took " + totalTime + " ms");
				else if (s_logger.isLoggable(Level.INFO))
					s_logger.info("The query \"" + queryText + "\" returned " + resp.getResultList().size() + " results in a estimate query, took " + totalTime + " ms");
			}						
			List resultList = resp.getResultList();
			if (resultList.size() > 0)
				result = (SelectivityResult) resultList.get(0);
			s_logger.exiting();
			return result;
		}finally{
			if (client != null)
				ConnectionPool.getInstance().release(client);
		}
	}

	/**
	 * setDocIds must come before execute because buildSearchProperies consumes the IDs and then
	 * clears them.
	 */
	public List<SearchResult> executeScalar(ArrayList<byte[]> docIds) throws GeneralClientException{
		setDocIds(docIds);
		return execute();
	}

	protected void delete() throws GeneralClientException {
		s_logger.entering();
		InyoClient client = null;
		try{
			client = ConnectionPool.getInstance().acquire(serverObject);
			// "deleteByQuery" matches neither branch for limits, so only the query, flag, extra
			// and docId lines are sent, and no mode line is added.
			buildSearchProperies("deleteByQuery", false); //$NON-NLS-1$
			RequestParams parameters = new RequestParams("deleteByQuery", "update",
					collId, serverObject.getAuthToken(),serverObject.getLocale(), serverObject.getHost());
			parameters.setSpecialParms(searchProperties);
			Request req = new Request(client, parameters);
			req.send();
			Response resp = new Response(client);
			resp.setResponseType(Response.Response_Type.Single);
			StatusStructure.StatusCode stats = resp.getStatusCode(req);
			if (stats == StatusStructure.StatusCode.FAILED)
				throw resp.getException();
			s_logger.exiting();
		}finally{
			if (client != null)
				ConnectionPool.getInstance().release(client);
		}
	}


	private void setProperty(String name, String value) {
		// Each property is sent as one "name:value\n" line; line breaks in the value are sent as
		// spaces so the value stays on its line.
		searchProperties.add(name + ':' + value.replace('\r', ' ').replace('\n', ' ') + "\n");
	}
	
	/**
	 * Scans the added lines in insertion order, so with duplicate names the earliest value wins;
	 * null when none match. The value runs from the first colon to the trailing newline, so
	 * "lang:en\n" yields "en".
	 */
	public String getQueryPropertyValue(String name) {		
		String value = null;
		for ( String entry: addedQueryProperties ) {
			// Appending ":" keeps a name like "lang" from matching an entry named "language".
			if (entry.startsWith(name + ":")) {
				value = entry.substring(entry.indexOf(":") + 1, entry.lastIndexOf("\n"));
				break;
			}
		}
		return value;
	}

	public void setQueryProperty(String name, String value) {
		// Line breaks are replaced in the name and the value, so the appended "\n" is the only one
		// and the getter's lastIndexOf finds it. Repeated names are appended, not replaced.
		addedQueryProperties.add( (name + ':' + value).replace('\r', ' ').replace('\n', ' ') + "\n");
	}

	private void buildSearchProperies( String origMethod, boolean isStreaming ) {	
		// Clearing first keeps lines from an earlier execute call on this instance out of the new
		// request.
		searchProperties.clear();
		if (queryLanguage != null && queryLanguage.length() > 0)
			setProperty("queryLang", queryLanguage);
		setProperty("scoreWanted", String.valueOf(scoreWanted));
		if (queryText != null)
			setProperty("query", queryText);
		if (useSynonym != null)
			setProperty("UseSynonym", new Boolean(useSynonym).toString());

		if (origMethod.equals("search")) {
			// A limit of 0 (allowed only for unsorted queries) sends no resultLimit line.
			if (resultLimit > 0)
				setProperty("resultLimit", Integer.toString(resultLimit));
			if (pageNumber > 1)
				setProperty("pageNumber", Integer.toString(pageNumber));
			if (sortField != null && sortField.length() != 0)
				setProperty("sortField", sortField);
			if (firstRequestedResult >= 0)
				setProperty("firstResult", Integer.toString(firstRequestedResult));
		} else {
			// E.g. for "selectivity"... resultLimit seem to be ignored
			if (origMethod.equals("selectivity")) {
				if( selectivityResultLimit > 0  ) {
					setProperty("resultLimit", Integer.toString(selectivityResultLimit));
					// Setting it to 0 rather than -1 still fails the above-0 test, so later
					// selectivity requests send no limit until setResultLimit runs again.
					selectivityResultLimit=0;
				}
			}
		}
		
		if (returnSummary)
			setProperty("returnSummary", String.valueOf(true));
		if (isStreaming)
			setProperty("streaming", String.valueOf(true));

		if (returnHighlight) {
			setProperty("returnHighlight", String.valueOf(true));
			if (highlightFragmentSize > 0)
				setProperty("highlightFragmentSize", String.valueOf(highlightFragmentSize));
			if (queryTextForHighlight != null)
				setProperty("queryTextForHighlight", queryTextForHighlight);
		}
		
		if( persist ) {
			setProperty("conPersist", String.valueOf(true));
		}
		
		// Extra properties go after the built-in ones and before docId, and are sent even when
		// their names repeat a built-in line.
		for ( String addedProp: addedQueryProperties ) {
			searchProperties.add(addedProp);
		}

		if (docIds != null) {
			// IDs are Base64-encoded and joined with "##"; two IDs give "A##B" where A and B are
			// their encodings.
			StringBuffer encodedIds = new StringBuffer();
			for (int i = 0; i < docIds.size(); i++) {
				if (i > 0)
					encodedIds.append("##");
				encodedIds.append(Base64.encode(docIds.get(i)));
			}
			setProperty("docId", encodedIds.toString());
			docIds = null; // clear it
		}
		
	}
	
	/**
	 * Clears the extra properties and restores score sorting with 1000 results on page 1.
	 * Highlight settings and a pending docIds list are kept. useSynonym becomes false rather than
	 * null, so later requests send UseSynonym:false.
	 */
	public void resetSearchProperies(String queryLanguage, String queryText) {
		searchProperties.clear();
		useSynonym = false;
		returnSummary = false;
		addedQueryProperties.clear();
		
		this.queryText = queryText;
		setQueryLanguage(queryLanguage);
		this.scoreWanted = true;
		this.selectivityResultLimit = -1;
		try{
			setSortbyScore(1000, 1);
		}catch(GeneralClientException e){
			//can't happen here
		}
	}

	public String getQueryLanguage() {
		return queryLanguage;
	}

	public void setQueryLanguage(String queryLanguage) {
		// A null or "unknown" language (in any case) is stored as an empty string, which
		// buildSearchProperies leaves out of the request.
		if(queryLanguage == null || queryLanguage.equalsIgnoreCase("unknown"))
			queryLanguage = ""; //$NON-NLS-1$

		this.queryLanguage = queryLanguage;
	}

	public int getResultLimit() {
		return resultLimit;
	}

	/**
	 * Sets the maximal number of results to return
	 * @param resultLimit		0 is accepted only for unsorted queries
	 * @throws GeneralClientException
	 */
	public void setResultLimit(int resultLimit) throws GeneralClientException {
		// With the default score sort from the public constructor, the minimum is 1, so
		// setResultLimit(0) throws unless setUnsorted ran first or sortField is still null.
		int minResultLimit = 1;
		// 0 is accepted only for unsorted queries
		if ( sortField == null || sortField.equals("UNSORTED") )
			minResultLimit = 0;
		
		if(resultLimit < minResultLimit){
			GeneralClientException exToThrow = new GeneralClientException("G0208E.RESULT_LIMIT_NEGATIVE", serverObject.getLocale().toString()); //$NON-NLS-1$
			s_logger.severe(exToThrow.getFormattedText(true));
			throw exToThrow;
		}
		this.resultLimit = resultLimit;
		// Also arms the one-shot selectivity limit with the same value.
		this.selectivityResultLimit = resultLimit; // Using same resultLimit for selectivity query
	}

	public boolean isScoreWanted() {
		return scoreWanted;
	}

	public void setScoreWanted(boolean scoreWanted) {
		this.scoreWanted = scoreWanted;
	}

	public boolean isUseSynonym() {
		// A null setting reads as false here, although no UseSynonym line is sent in that case.
		if (useSynonym == null || useSynonym == false)
			return false;
		else
			return true;
	}

	public void setUseSynonym(boolean useSynonym) {
		this.useSynonym = useSynonym;
	}

	public String getQueryText() {
		return queryText;
	}

	public void setQueryText(String queryText) {
		this.queryText = queryText;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	/**
	 * Sort the result set by a field.
	 *
	 * @param sortField
	 * @param numberOfResults
	 * @param pageNumber
	 * @throws GeneralClientException
	 */
	public void setSortbyField(String sortField, int numberOfResults,
			int pageNumber) throws GeneralClientException {
		// Both checks run before any field changes, so a rejected call leaves the previous sort
		// and paging intact.
		if(numberOfResults < 1){
			GeneralClientException exToThrow = new GeneralClientException("G0208E.RESULT_LIMIT_NEGATIVE", serverObject.getLocale().toString()); //$NON-NLS-1$
			s_logger.severe(exToThrow.getFormattedText(true));
			throw exToThrow;
		}
		if(pageNumber < 1){
			GeneralClientException exToThrow = new GeneralClientException("G0209E.PAGE_NUMBER_NON_POSITIVE", serverObject.getLocale().toString()); //$NON-NLS-1$
			s_logger.severe(exToThrow.getFormattedText(true));
			throw exToThrow;
		}
		this.sortField = sortField;
		this.resultLimit = numberOfResults;
		this.pageNumber = pageNumber;
		// Switching to page-based paging drops any earlier result offset so firstResult is not
		// sent.
		this.firstRequestedResult = -1;
	}

	/**
	 * Sort the result set by a field.
	 *
	 * @param sortField
	 * @param fromResult
	 * @param numberOfResults
	 * @throws GeneralClientException
	 */
	public void setSortbyFieldWithResultRange(String sortField, int fromResult, int numberOfResults) throws GeneralClientException {
		if(numberOfResults < 1){
			GeneralClientException exToThrow = new GeneralClientException("G0208E.RESULT_LIMIT_NEGATIVE", serverObject.getLocale().toString()); //$NON-NLS-1$
			s_logger.severe(exToThrow.getFormattedText(true));
			throw exToThrow;
		}
		if(fromResult < 0){
			GeneralClientException exToThrow = new GeneralClientException("G0208E.RESULT_LIMIT_NEGATIVE", serverObject.getLocale().toString()); //$NON-NLS-1$
			s_logger.severe(exToThrow.getFormattedText(true));
			throw exToThrow;
		}
		this.sortField = sortField;
		this.firstRequestedResult = fromResult;
		this.resultLimit = numberOfResults;
		// Page 0 keeps the pageNumber line out, leaving firstResult to select where results start.
		this.pageNumber = 0;
	}

	public void setSortbyScore(int numberOfResults, int pageNumber)
	throws GeneralClientException {
		if(numberOfResults < 1){
			GeneralClientException exToThrow = new GeneralClientException("G0208E.RESULT_LIMIT_NEGATIVE", serverObject.getLocale().toString()); //$NON-NLS-1$
			s_logger.severe(exToThrow.getFormattedText(true));
			throw exToThrow;
		}
		if(pageNumber < 1){
			GeneralClientException exToThrow = new GeneralClientException("G0209E.PAGE_NUMBER_NON_POSITIVE", serverObject.getLocale().toString()); //$NON-NLS-1$
			s_logger.severe(exToThrow.getFormattedText(true));
			throw exToThrow;
		}
		// Special sort value that asks for ordering by score rather than by a named field.
		this.sortField = "_SCORE_SORT";
		this.resultLimit = numberOfResults;
		this.pageNumber = pageNumber;
		this.firstRequestedResult = -1;
	}

	/**
	 * Sort the result set by a 'SCORE'.
	 *
	 * @param fromResult
	 * @param numberOfResults
	 * @throws GeneralClientException
	 */
	public void setSortbyScoreWithResultRange(int fromResult, int numberOfResults)
	throws GeneralClientException {
		if(numberOfResults < 1){
			GeneralClientException exToThrow = new GeneralClientException("G0208E.RESULT_LIMIT_NEGATIVE", serverObject.getLocale().toString()); //$NON-NLS-1$
			s_logger.severe(exToThrow.getFormattedText(true));
			throw exToThrow;
		}
		if(fromResult < 0){
			GeneralClientException exToThrow = new GeneralClientException("G0208E.RESULT_LIMIT_NEGATIVE", serverObject.getLocale().toString()); //$NON-NLS-1$
			s_logger.severe(exToThrow.getFormattedText(true));
			throw exToThrow;
		}
		this.sortField = "_SCORE_SORT";
		this.firstRequestedResult = fromResult;
		this.resultLimit = numberOfResults;
		this.pageNumber = 0;
	}

	public void setUnsorted(int numberOfResults)
	throws GeneralClientException {
		//by default return page number 1
		setUnsorted(numberOfResults, 1);
	}

	public void setUnsorted(int numberOfResults, int pageNumber)
	throws GeneralClientException {
		// Unlike the sorted variants, 0 results is accepted here. Because 0 is not above 0, no
		// resultLimit line is sent then.
		if(numberOfResults < 0){
			GeneralClientException exToThrow = new GeneralClientException("G0208E.RESULT_LIMIT_NEGATIVE", serverObject.getLocale().toString()); //$NON-NLS-1$
			s_logger.severe(exToThrow.getFormattedText(true));
			throw exToThrow;
		}
		if(pageNumber < 1){
			GeneralClientException exToThrow = new GeneralClientException("G0209E.PAGE_NUMBER_NON_POSITIVE", serverObject.getLocale().toString()); //$NON-NLS-1$
			s_logger.severe(exToThrow.getFormattedText(true));
			throw exToThrow;
		}
		// Marker that also lets setResultLimit accept 0 afterwards.
		this.sortField = "UNSORTED";
		this.resultLimit = numberOfResults;
		this.pageNumber = pageNumber;
		this.firstRequestedResult = -1;
	}

	public void setUnsortedWithResultRange(int fromResult, int numberOfResults)
	throws GeneralClientException {
		if(numberOfResults < 0){
			GeneralClientException exToThrow = new GeneralClientException("G0208E.RESULT_LIMIT_NEGATIVE", serverObject.getLocale().toString()); //$NON-NLS-1$
			s_logger.severe(exToThrow.getFormattedText(true));
			throw exToThrow;
		}
		if(fromResult < 0){
			GeneralClientException exToThrow = new GeneralClientException("G0208E.RESULT_LIMIT_NEGATIVE", serverObject.getLocale().toString()); //$NON-NLS-1$
			s_logger.severe(exToThrow.getFormattedText(true));
			throw exToThrow;
		}
		this.sortField = "UNSORTED";
		this.firstRequestedResult = fromResult;
		this.resultLimit = numberOfResults;
		this.pageNumber = 0;
	}

	public boolean isReturnSummary() {
		return returnSummary;
	}

	public void setReturnSummary(boolean returnSummary) {
		this.returnSummary = returnSummary;
	}


	public boolean isReturnHighlight() {
		return returnHighlight;
	}

	public void setReturnHighlight(boolean returnHighlight) {
		this.returnHighlight = returnHighlight;
	}
	
	public int getHighlightFragmentSize() {
		return highlightFragmentSize;
	}

	/**
	 * Set the size of the pre/post highlight term with suffix or prefix to decide the text region (-1: default value of highlight fragment size)
	 *
	 */
	public void setHighlightFragmentSize( int highlightFragmentSize ) {
		// Sent only when returnHighlight is true and the size is above 0, so -1 or 0 leaves the
		// line out.
		this.highlightFragmentSize = highlightFragmentSize;
	}

	public String getQueryTextForHighlight() {
		return queryTextForHighlight;
	}

	public void setQueryTextForHighlight( String queryTextForHighlight ) {
		// Sent only together with returnHighlight:true and only when not null.
		this.queryTextForHighlight = queryTextForHighlight;
	}

	public int getFirstRequestedResult() {
		return firstRequestedResult;
	}

	/**
	 * This method currently does nothing.
	 *
	 * @throws GeneralClientException
	 */
	public void close() throws GeneralClientException{
	}

	public void setDocIds(ArrayList<byte[]> docIds) {
		// Consumed by the next execute call; the list is encoded then and the field is cleared.
		this.docIds = docIds;
	}
}
