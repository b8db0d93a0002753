package com.ibm.es.nuvo.inyo.search;

import com.ibm.ecmts.common.config.api.AllCollectionProperties;
import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.ecmts.common.config.validation.ValidationException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.inyo.util.InyoException;
import com.ibm.es.nuvo.inyo.util.InyoHandler;
import com.ibm.es.nuvo.inyo.util.InyoTracer;
import com.ibm.es.nuvo.inyo.util.InyoUtil;
import com.ibm.es.nuvo.inyo.util.StatusStructure;
import com.ibm.es.nuvo.search.QueryImpl;
import com.ibm.es.nuvo.search.SearchBean;
import com.ibm.es.nuvo.search.SearchBeanInstantiationException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;

/**
 *  Abstract class defining behavior that all selection handlers should have.
 *  All Selection handlers should extend this abstract class.
 */
public abstract class SelectionHandler implements InyoHandler
{
	//ATTRIBUTES
	
	// Static attributes
	private static final String sourceClass = SelectionHandler.class.getName();
	private static final String copyright = "Example Corp Confidential OCO Source Materials \u00a9 Copyright Example Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
	private final static Logger s_logger = Logger.getLogger(sourceClass);      
	
	//Handler attributes
	volatile long m_handlerCreationTime = 0;
	volatile long m_startExecutionTime = 0;
	static AtomicInteger s_numConcurrentQueries = new AtomicInteger();
	static AtomicLong s_numTotalQueries = new AtomicLong();
	private static AtomicInteger s_SRTagGenerator = new AtomicInteger(0);
	
	// Query attributes
	protected QueryManager queryManager;
	protected QueryParameters queryParameters;
	/**
	 * Taken from a static counter at construction, so each handler instance gets its own tag,
	 * starting at 1 and rising by one per instance across all handler types.
	 */
	protected final int srTag = s_SRTagGenerator.incrementAndGet();
	
	protected boolean debug;
	protected boolean profile;
	protected SearchBean searchBean;
	
	/**
	 * If SearchBean cannot be created, the error is only logged and searchBean stays null, so the
	 * handler is still built and callers must allow for a null bean.
	 */
	public SelectionHandler(QueryManager queryManager, QueryParameters queryParameters) {
		InyoTracer.entering(sourceClass, "SelectionHandler");
		m_handlerCreationTime = System.currentTimeMillis();
		try {
			searchBean = SearchBean.getInstance();
		} catch (SearchBeanInstantiationException e) {
			s_logger.logp(Level.SEVERE, sourceClass, "SelectionHandler", e.getFormattedText(true));
		}
		this.queryManager = queryManager;
		this.queryParameters = queryParameters;
		InyoTracer.exiting(sourceClass, "SelectionHandler");
	}
	
	//abstract methods
	/**
	 * This method executes the given handler, but here we must do some processing to to represent the
	 * formats to call the Query object
	 * @param parms a Hashtable with the parmeter names and their values
	 * @param dataIn an InputStream to be used to get data from an input stream (this one can be modified during the execution of the handler)
	 * @param dataOut an OutputStream used to get data to an output stream, like the results of a query
	 * @exception InyoException If a problem occurs during the execution of the handler
	 */
	public abstract void execute(Hashtable<String,String> parms, DataInputStream dataIn, 
															DataOutputStream dataOut) throws InyoException;
	
	public StatusStructure getStatus() throws InyoException {
		InyoTracer.entering(sourceClass, "");
		return null;
	}
	
	protected static void incrementNumConcurrentQueries() {
		s_numConcurrentQueries.incrementAndGet();
	}
	
	/**
	 * Counting a query as finished here means the total only covers queries that completed; each
	 * call must follow one increment, or the concurrent count drifts and can go negative.
	 */
	protected static void decrementNumConcurrentQueries() {
		s_numConcurrentQueries.decrementAndGet();
		s_numTotalQueries.incrementAndGet();
	}
	
	public static int getNumConcurrentQueries() {
		return s_numConcurrentQueries.get();
	}
	
	public static long getNumTotalQueries() {
		return s_numTotalQueries.get();
	}

      public void shutdown(Hashtable headers, OutputStream out) throws InyoException {}
      
      public void shutdown() throws InyoException {}
      
      public void register(InyoHandler handler) {}
      
      public void setProfileState(boolean val) {
	InyoTracer.entering(sourceClass, "setProfileState");
    	  profile = val;
      }
      
      public void setDebugState(boolean val) {  
	InyoTracer.entering(sourceClass, "setDebugState");
    	  debug = val;
      }
      
      public boolean done() {  
	InyoTracer.entering(sourceClass, "done");
    	 return true;
      }
      
      
      // Validates the query in the request that is specified by the "query parm"
      // Defined static so that can be called by requestHandlers and streamHandlers
      public static void validateQuery(Hashtable params) throws InyoException 
      {
    	InyoTracer.entering(sourceClass, "validateQuery");    
	// Locale may be null; it is only passed through to any InyoException raised below.
	String locale = (String)params.get("locale");        
	String queryString = (String)params.get("query");          
	String docIdFilter = (String)params.get("docId");          
	String allDocs = (String)params.get("getAllDocs");
	
	// Validate the query String exists and is not empty
	if (queryString == null && docIdFilter == null && allDocs == null)
	{
	  throw new InyoException(new Message("D0021E.NULL_QUERY_STRING"), locale);
	}
	
	if (queryString != null)
	{
	  // Validate the query String is not too large (too slow)
	  int len = queryString.length();
	  // The limit is the configured maximum, or 1024*1024 characters when none is set; for example
	  // a query of 1,048,577 characters fails with the default.
	  if (len > getMaxQueryCharacterLength())
	  {
	    throw new InyoException(new Message("D0020E.MAX_QUERY_LENGTH", len, getMaxQueryCharacterLength()), locale);
	  }
	  
	  // Validate the query String is not malformed
	  int j = 0;
	  // Counts leading whitespace; if every character is whitespace (or the string is empty, len
	  // 0), j equals len and the query is rejected.
	  for (int i = 0; i < len; i++)
	  {
	    if (!Character.isWhitespace(queryString.charAt(i)))
	    {
	      break;
	    }
	    j++;
	  }
	  if (j == len)
	  {
	    throw new InyoException(Level.INFO, new Message("D0022E.MALFORMED_QUERY_STRING"), locale);
	  }
	}
      
	InyoTracer.exiting(sourceClass, "validateQuery");    	      	
      }
 
      // Cached Max Query Character Length
      private static int getMaxQueryCharacterLength()
      {
	// Lazy initialize our cached max length.
	if (CFG.Preloaded.System.maxQueryCharacterLength == null)
	{
	  try
	  {
	    // A ValidationException leaves the cached value null so the default below applies; nothing
	    // is rethrown.
	    CFG.Preloaded.System.maxQueryCharacterLength = CFG.System().getMaxQueryCharacterLength();
	  }
	  catch (ValidationException e)
	  {
	    // Nothing required here, we provide a default below
	  }
	  
	  // Fall back to a default when no value is configured
	  if (CFG.Preloaded.System.maxQueryCharacterLength == null)
	  {
	    CFG.Preloaded.System.maxQueryCharacterLength = Integer.valueOf(1024*1024);  //1MB max query string length
	  }
	}
	// Return our lazy initialized value
	return CFG.Preloaded.System.maxQueryCharacterLength.intValue();
      }

      
  
  /**
   * This method populates a query from already parsed query parameters
   * @param queryParameters the parameters used to fill the query object
   * @param query the Query bean to be modified
   */
  protected void populateQuery(QueryParameters queryParameters, QueryImpl query) {
	  InyoTracer.entering();
	  
	  // Copy the parsed parameters onto the query
	  query.setQueryLanguage(queryParameters.getLanguage());
	  // Always set, so the query carries an explicit true or false rather than relying on a
	  // default.
	  query.setProperty("synonymExpansion", Boolean.toString(queryParameters.isSynonymExpansion()));
	  if(queryParameters.getScalarFilter() != null)
		  query.setProperty("scalarFilter", queryParameters.getScalarFilter());
	  query.setSummaryWanted(queryParameters.isSummary());
	  query.setStreaming(queryParameters.isStreaming());
	  query.setHighlightWanted(queryParameters.isHighlight());
	  query.setHighlightFragmentSize(queryParameters.getHighlightFragmentSize());
	  query.setQueryTextForHighlight(queryParameters.getTextForHighlight());
	  query.setSortNeeded(queryParameters.isSort());
	  query.setSortField(queryParameters.getSortField());
	  query.setNumberOfRequestedResults(queryParameters.getNumberOfRequestedResults());
	  query.setPageNumber(queryParameters.getPageNumber());
	  query.setFirstRequestedResult(queryParameters.getFirstRequestedResult());
	  query.setScoreWanted(queryParameters.isScore());
	  query.setAllDocuments(queryParameters.isAllDocuments());
	  query.setEnableConcurrentSearchOptimization(queryParameters.getEnableConcurrentSearchOptimization());
	  
	  InyoTracer.exiting();
  }
  
  /**
   * This method is the caller for the population of a query using a file or a stream
   * @param query the Query bean to be modified
   * @param params the Hashtable of values used to fill the query object
   */
  public static void populateQuery(QueryImpl query, Hashtable params) throws InyoException {
         InyoTracer.entering();     
         String mode = null;  //streaming means paging supported ralling means no paging information
         
         String queryLang = (String)params.get("queryLang");
         // "unknown" is treated as absent; an empty language string makes query parsing use its
         // default.
         if(queryLang != null && !queryLang.equalsIgnoreCase("unknown")) 
         {
             // If the queryLang parm exists, then use it. 
        	 query.setQueryLanguage(queryLang);
         }
         else 
         {     	 
        	 // Otherwise the query parsing will interpret it as "use default"
            query.setQueryLanguage("");
         }

         // Check is UseSynonym parm was set
         String synonyms = (String)params.get("UseSynonym");
         // Any value other than "true" (case-insensitive) counts as false; only a missing
         // parameter falls back to the collection setting.
         if(synonyms!=null) {
        	 // Parm found, store it
        	 if(synonyms.equalsIgnoreCase("true")) {
        		 query.setProperty("synonymExpansion", Boolean.toString(true));
        	 }
        	 else {
        		 query.setProperty("synonymExpansion", Boolean.toString(false));
        	 }
         }
         else {
        	 // Parm not found, get it's value from the configuration;
        	 AllCollectionProperties collection = CFG.Collection(new File(InyoUtil.getCollectionIdFromRequest(params)));
                // A missing collection is only an error on this path; when UseSynonym is given the
                // collection is never looked up.
                if(collection == null){
                        Message msg = new Message("D0006E.NONEXISTANT_COLLECTION");
                        msg.addArgument((String)params.get("index"));
                        throw new InyoException(msg);
                }
        	 // Set the syn expansion value from the collection properties
        	 query.setProperty("synonymExpansion", 
        		 CFG.Collection(new File(InyoUtil.getCollectionIdFromRequest(params))).getUseSynonyms().toString());
         }          
      
	  mode = (String)params.get("mode"); //may be null
	  String docId = (String)params.get("docId");
	  
	  if(docId != null) 
	  {
		  // Scalar filter query is primarily designed to retrieve a
		  // specific document  but may also be used for scalar filters
		  query.setProperty("scalarFilter", docId );           
	  }
	  String getAllDocs = (String)params.get("getAllDocs");
	  // Boolean.parseBoolean is false for null and for anything but "true", so these flags can
	  // only be switched on here, never off.
	  if (getAllDocs != null && Boolean.parseBoolean(getAllDocs)) 
	  {
		  query.setAllDocuments(true);
	  }
	  String returnSummary = (String)params.get("returnSummary");
	  if (returnSummary != null && Boolean.parseBoolean(returnSummary)) 
	  {
		  query.setSummaryWanted(true);
	  }
	  //all queries above ar streaming based.  This one is conditionally streaming based.
	  String paramStreaming = (String)params.get("streaming");
	  if (paramStreaming != null && Boolean.parseBoolean(paramStreaming)) 
	  {
		  query.setStreaming(true);
	  }
	  String returnHighlight = (String)params.get("returnHighlight");
	  if (returnHighlight != null && Boolean.parseBoolean(returnHighlight)) {
		  query.setHighlightWanted(true);
		  String highlightFragmentSize = (String)params.get("highlightFragmentSize");
		  if (highlightFragmentSize != null) {
			  // A non-numeric size throws NumberFormatException, which is not turned into an
			  // InyoException.
			  query.setHighlightFragmentSize(Integer.parseInt(highlightFragmentSize));
		  }
		  String queryTextForHighlight = (String)params.get("queryTextForHighlight");
		  if (queryTextForHighlight != null) {
			  query.setQueryTextForHighlight(queryTextForHighlight);
		  }
	  }
	  String concurrentSearchModeStr = (String)params.get("EnableConcurrentSearchOptimization");
	  if (concurrentSearchModeStr != null) {	  
		  query.setEnableConcurrentSearchOptimization(Boolean.parseBoolean(concurrentSearchModeStr));
	  }
	  int numberOfResults = 0;
	  int pageNumber = 1;
	  Sort sortField = Sort.RELEVANCE;
	  int firstRequestedResult = -1;
	  // Paging and sorting parameters are read only in "streaming" mode; any other or missing mode
	  // turns sorting off and keeps the defaults of 0 results, page 1 and first result -1.
	  if (mode != null && mode.equals("streaming")) 
	  {
		  // Process sort parameters
		  String sortFieldName = (String)params.get("sortField");
		  
		  // Process paging parameters		  
		  String resultNumString = (String)params.get("resultLimit");
		  if (resultNumString != null && resultNumString.length() > 0) 
		  {
			  numberOfResults = Integer.parseInt(resultNumString);
		  }		    
		  String pageNumberAsString = (String)params.get("pageNumber");
		  if (pageNumberAsString != null && pageNumberAsString.length() > 0) 
		  {
			  pageNumber = Integer.parseInt(pageNumberAsString);
			  // Pages start at 1; zero or negative values are clamped to 1.
			  if(pageNumber < 1)
			  {
				  pageNumber = 1;
			  }
		  }
		  String firstRequestedResultAsString = (String)params.get("firstResult");
		  if (firstRequestedResultAsString != null && firstRequestedResultAsString.length() > 0) 
		  {
			  firstRequestedResult = Integer.parseInt(firstRequestedResultAsString);
			  // Any negative first result becomes -1, the same value used when none was given.
			  if(firstRequestedResult < 0)
			  {
				  firstRequestedResult = -1;
			  }
		  }

		  if (sortFieldName != null) 
		  {
			  if (sortFieldName.equals("_SCORE_SORT")) 
			  {
				  query.setSortNeeded(true);
			  } 
			  else if (sortFieldName.equals("UNSORTED")) 
			  {
				  query.setSortNeeded(false);
			  } 
			  else 
			  {
				  // A named sort field maps to the indexed field name plus "_$0_sort", compared as
				  // strings; "_SCORE_SORT" keeps relevance order.
				  sortField = new Sort(new SortField(sortFieldName+"_$0_sort", SortField.STRING));            	   
				  query.setSortNeeded(true);  
			  }  
		  }
          // Runs after the checks above, so asking for an output format with no sort field
          // overrides a sort turned on earlier.
          if (sortFieldName == null || sortFieldName.equals(""))
          {
              //no sort field given; an output format is enough to skip sorting
                          String responseFormat = (String)params.get("output");
                          if(responseFormat != null)
                          {
                                   query.setSortNeeded(false);
                          } 
          }
          
         String locale = (String)params.get("locale");
         // The cap applies only to an explicit result count; the 1000 default below is set after
         // this check and is never tested against the cap.
         if(query.isSortNeeded() && numberOfResults > CFG.System().getMaxSortedResultsAllowed().intValue())
         {
        	 throw new InyoException(new Message("G0214E.REACHED_MAX_SORTED_RESULTS_ALLOWED", 
        			 CFG.System().getMaxSortedResultsAllowed()), locale);
         }
         
         // When sorting is needed and the number of requested results is not
         // specified, default to 1000 results
         if(query.isSortNeeded() && numberOfResults == 0)
         {
        	 numberOfResults = 1000;
         }
	  
	  query.setSortField(sortField);
	  
	  }
	  else
	  {
		  //these results we dont set a sort.
		  query.setSortNeeded(false);
	  }
	  query.setNumberOfRequestedResults(numberOfResults);
	  query.setPageNumber(pageNumber);
	  query.setFirstRequestedResult(firstRequestedResult);
	  
	  // Indicates whether result scores should be returned when streaming
	  String toReturnScore = (String)params.get("scoreWanted");
	  // An explicit score request can still be undone below when the query has no text.
	  if(toReturnScore != null && toReturnScore.equalsIgnoreCase("true")) 
	  {
		  query.setScoreWanted(true);
	  }
	  
	  // Check if the query text was specified. If a queryText is not present, 
	  // and the request is only for a particular document then check to see 
	  // whether various parameters could be automatically changed. 
	  // (1) If the query text is not present, automatically set "scoreWanted" 
	  //     query parm to false. 
	  // (2) If the query text is not present, and the sort parm was "score" 
	  //     (does not matter if this is the default value of the sort query parm) 
	  //     then automatically set the "sort" query parm to false.
	  // (3) If the query text and queryTextForHighlight are not present, 
	  //     automatically set the "returnHighlight" query parm to false.
	  if (query.getText() == null) 
	  { 
		  query.setScoreWanted(false); 
		  // Only relevance sorting is dropped, since with no query text there is nothing to score;
		  // a sort on a named field is kept.
		  if (query.isSortNeeded() && query.getSortField().equals(Sort.RELEVANCE)) 
		  { 
			  query.setSortNeeded(false); 
		  } 
		  if (query.getQueryTextForHighlight() == null) 
		  { 
			  query.setHighlightWanted(false); 
		  } 
	  }
	  InyoTracer.exiting();	  
    }

    public void setTimeOut(int timeinMillis){}  
}
