/*
 * Runs a query for one client request. After validation and a check that the collection is not
 * marked for deletion, it either replays a cached response or searches with a results writer
 * attached to the query. On a cache miss the writer also fills a cache buffer from queryManager,
 * and the search runs in a queryManager thread that this method joins. Without caching, the search
 * runs on the calling thread and the writer is flushed afterward. A concurrent-query counter
 * brackets the cache lookup and search.
 */
package com.ibm.es.nuvo.inyo.search;

import com.ibm.es.nuvo.cache.CacheResultBuffer;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.configuration.ConfigurationManager;
import com.ibm.es.nuvo.inyo.util.DB2Logger;
import com.ibm.es.nuvo.inyo.util.InyoConstants;
import com.ibm.es.nuvo.inyo.util.InyoException;
import com.ibm.es.nuvo.inyo.util.InyoResultsSocketWriter;
import com.ibm.es.nuvo.inyo.util.InyoResultsWriter;
import com.ibm.es.nuvo.inyo.util.InyoTracer;
import com.ibm.es.nuvo.search.QueryImpl;
import com.ibm.es.nuvo.search.SearchableImpl;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Runs a query and streams its results to the client, taking them
 *  from or storing them in the query cache when it is used.
 */
public class StreamingHandler extends SelectionHandler {
  private static final String copyright = "Acme Confidential OCO Source Materials \u00A9 Copyright Acme Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Corp.";
  private static final String sourceClass = StreamingHandler.class.getName();
  private static final Logger s_logger = Logger.getLogger(sourceClass);
  
  public StreamingHandler(QueryManager queryManager, QueryParameters queryParameters) {
    super(queryManager,queryParameters);
  }
  
  /** 
   * Processes query, streaming the results to the client through
   * an InyoResultsSocketWriter.
   * @param params a Hashtable of query parameters
   * @throws InyoException
   **/
  @Override
  public void execute(Hashtable<String,String> params, DataInputStream in, DataOutputStream out) throws InyoException {
    InyoTracer.entering(sourceClass, "execute");
    m_startExecutionTime = System.currentTimeMillis();
    long t0 = 0;
    if (debug) DB2Logger.println("DEBUG: Begin StreamingHandler exececute()");
    if (profile) t0 = System.currentTimeMillis();
    // Validation and the deletion check sit outside the try, so their exceptions bypass both the
    // counter and the ExtendedException mapping below.
    validateQuery(params);
    //
    // Verify that collection is not marked for deletion
    //
    String colId = queryParameters.getCollection();
    String locale = queryParameters.getLocale();
    boolean avoidIndexRefreshInterval = queryParameters.isAvoidIndexRefreshInterval();
    if (ConfigurationManager.isMarkedForDeletion(colId)) {
      Message msg = new Message("D0010E.ACTION_FAILED_COLLECTION_BEING_DELETED", "executeQuery", colId);
      InyoException ae = new InyoException(msg);
          s_logger.log(Level.SEVERE, ae.getFormattedText(true));
          throw ae;
    }
    
    String queryString  = queryParameters.getQueryString();
    String mode  = queryParameters.getMode();
    
    // srTag is attached to trace and log lines, the writer and the query so output can be tied to
    // this request.
    InyoTracer.trace("StreamingHandler: queryString " + queryString + " [" + srTag + "]");
    
    boolean storeResult = false;
    boolean useQueryCache = queryParameters.getUseQueryCache();
    try {
      // Mark our concurrent use of the engine
      incrementNumConcurrentQueries();
      
      if (useQueryCache) {
        // A true result means the cached response is already written to out, so the method marks
        // ResponseSent, logs the query details and returns; the finally still decrements the
        // counter.
        boolean writeResponse = queryManager.tryToWriteResultsFromCache(queryParameters, out, true, avoidIndexRefreshInterval);
        if (writeResponse) {
          params.put("ResponseSent", "true");
        
          long endTime = System.currentTimeMillis();
          long runDuration = endTime - m_startExecutionTime;
          SearchableImpl.logQueryDetails(queryParameters, runDuration);
          if (s_logger.isLoggable(Level.FINE))
            s_logger.log(Level.FINE, new StringBuilder().append("Found results in cache for query: ").append(queryString).append(" On collection: ").append(queryParameters.getCollection()).append(". Time to get query: ").append(runDuration).append(" MS. ").append('[').append(srTag).append(']').toString());
        
          return;
        }
        storeResult = true;
      }
      
      InyoResultsSocketWriter writer = null;
      CacheResultBuffer resultBuffer = null;
      
      if(storeResult) {
        // add can return null; caching is then dropped and the client-only writer is used, so
        // writer is never null after the next branch.
        resultBuffer = queryManager.add(queryParameters);
        
        if(resultBuffer == null)
          storeResult = false;
        else
          writer = InyoResultsWriter.getInstanceWithStreamToClientAndCache(out,resultBuffer);
      }
      if(!storeResult)
        writer = InyoResultsWriter.getInstanceWithStreamToClient(out);
      writer.setSearchRequestTag(srTag);
      if (profile) writer.setProfileState(true);
      if (debug) writer.setDebugState(true);
      
      QueryImpl query = searchBean.getSkeletonQuery(queryString);
      populateQuery(queryParameters, query);
      
      query.setHandlerCreationTime(m_handlerCreationTime);
      query.setStartExecutionTime(m_startExecutionTime);
      query.setWriter(writer);
      query.setSRTag(srTag);

      // Scalar mode sets conPersist, asking the caller to keep the connection open.
      if (mode.equals("scalar")) params.put("conPersist", "true");
      
      // An optional system property in seconds; a non-numeric value makes Long.parseLong throw
      // NumberFormatException.
      String keepAliveInterval = System.getProperty("queryKeepAliveIntervalSecs");
      if (keepAliveInterval != null) writer.setKeepAliveIntervalSecs(Long.parseLong(keepAliveInterval));
      // The writer is a Runnable started on its own thread before the search begins; that thread
      // is not joined here.
      Thread keepAlive = new Thread(writer);
      keepAlive.start();
      
      // On the caching path the search runs in a queryManager thread and is joined before
      // continuing, with no flush here; otherwise the search runs on this thread and the writer is
      // flushed with the query's streaming flag.
      if (storeResult) { 
          queryManager.searchInNewThread(colId, query,
            avoidIndexRefreshInterval, queryParameters);
        queryManager.joinOnQuerySearch(queryParameters);
      } else {
        searchBean.search(colId, query, avoidIndexRefreshInterval);
        if (s_logger.isLoggable(Level.FINER)) s_logger.finer("execute2 flush");//$NON-NLS-1$
        writer.flush(query.isStreaming());
      }
      // Both timings count from t0 at the start of execute, so they include validation and the
      // cache lookup.
      if (profile) DB2Logger.println("PROFILE: Time taken by Search (before flush() in milliseconds " + (System.currentTimeMillis() - t0));
      if (profile) {
              t0 = System.currentTimeMillis() - t0;
              DB2Logger.println("PROFILE: Time taken by Search in milliseconds " + t0);
              DB2Logger.println("PROFILE: Time taken by writer in milliseconds : "+ writer.getProfileInfo());
      }
      if (debug) DB2Logger.println("DEBUG: End StreamingHandler exececut()");
            
      params.put("ResponseSent", "true");
     if (s_logger.isLoggable(Level.FINER)) {
      long endTime = System.currentTimeMillis();
        long runDuration = endTime - m_startExecutionTime;      
        s_logger.log(Level.FINER, new StringBuilder().append("Time to execute query: ").append(queryString).append(" is ").append(runDuration).append(" MS. ").append('[').append(srTag).append(']').toString());
      }
    } catch (ExtendedException ex) {
      // Text containing S0032E is also logged at INFO as D0069W with query and collection; every
      // ExtendedException is rethrown as an INFO-level InyoException carrying the locale.
      if (ex.getFormattedText().indexOf("S0032E") != -1) { // $NON-NLS-1$
        // bad query syntax is logged at INFO level
        s_logger.logp(Level.INFO, sourceClass, "execute", new Message("D0069W.QUERY_BAD_SYNTAX", queryString, colId).getFormattedText(InyoConstants.LOG_LOCALE)); // $NON-NLS-1$
      }
      InyoException e = new InyoException(Level.INFO, ex);
      e.setLocale(locale);
      throw e;
    } finally {
      // Mark our departure from concurrent use of the engine
      decrementNumConcurrentQueries();
    }
    // Reached only when the try completes normally; the cache-hit return skips this trace.
    InyoTracer.exiting(sourceClass, "execute");
  }
  

}
