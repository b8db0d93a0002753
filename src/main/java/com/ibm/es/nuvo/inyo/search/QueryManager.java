package com.ibm.es.nuvo.inyo.search;

import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.es.nuvo.cache.CacheResultBuffer;
import com.ibm.es.nuvo.cache.QueryCache;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.inyo.NamedDefaultThreadFactory;
import com.ibm.es.nuvo.inyo.util.InyoException;
import com.ibm.es.nuvo.inyo.util.SelectivityInfo;
import com.ibm.es.nuvo.search.QueryImpl;
import com.ibm.es.nuvo.search.SearchBean;
import com.ibm.es.nuvo.search.SearchBeanInstantiationException;
import com.ibm.es.nuvo.util.remoteprocess.RemoteProcessException;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is the responsible for executing selectivity InYO by itself and
 * streaming search InYO methods in a separate service thread returning the
 * requested data to the output stream
 */
public class QueryManager {

  private static final String copyright = "Confidential Source Materials (c) Example Vendor.";

  private static final String sourceClass = QueryManager.class.getName();

  private static final Logger s_logger = Logger.getLogger(sourceClass);

  private static final int SEARCH_RESULTS_CHUNK_SIZE = 1024;

  /**
   * The cache size comes from configuration in megabytes and is read once, when the manager is
   * built.
   */
  private QueryCache queryCache = new QueryCache(CFG.System().getQueryCacheSizeMB());
  private SearchBean searchBean;
  private final ExecutorService executorService = Executors
      .newCachedThreadPool(new NamedDefaultThreadFactory("Searcher Task Thread"));
  /**
   * Maps each query to its running search task so that a later reader can wait for that task;
   * joinOnQuerySearch removes the entry.
   */
  private Hashtable<QueryParameters,Future<Void>> taskByQuery = new Hashtable<QueryParameters,Future<Void>>();

  /**
   * First time constructor, constructing the search bean
   */
  public QueryManager() {
    try {
      // If the bean cannot be created, the error is only logged and searchBean stays null, so a
      // later search fails.
      this.searchBean = SearchBean.getInstance();
    } catch (SearchBeanInstantiationException e) {
      s_logger.logp(Level.SEVERE, sourceClass, "SelectionHandler", e.getFormattedText(true));

    }
  }

  /* ***********************************************************************************************************************
   * 
   * Query Cache Business
   * 
   *************************************************************************************************************************/

  public QueryCache getQueryCache() {
    return this.queryCache;
  }

  public void destroy() {
    // shutdown() stops new tasks from being accepted but does not wait for or interrupt searches
    // already running.
    this.executorService.shutdown();
    this.queryCache.destroy();
  }

  /**
   * Adds a new stream result query to the query cache
   * 
   * @param queryParameters
   */
  public CacheResultBuffer add(QueryParameters queryParameters) {
    return this.queryCache.add(queryParameters);
  }

  /**
   * Retrieve streaming result query parameters from the cache
   * 
   * @param queryParameters
   * @return the cached result buffer, or null if none is found
   */
  private CacheResultBuffer get(QueryParameters queryParameters, boolean avoidIndexRefreshInterval) {
    return this.queryCache.get(queryParameters, avoidIndexRefreshInterval);
  }

  /**
   * Retrieve search results from the cache, and if found write the results to
   * the OutputStream
   * 
   * @param queryParameters
   * @param out
   * @return true if succeeded creating results based on an existing cached
   *         result buffer
   * @throws ExtendedException
   */
  public boolean tryToWriteResultsFromCache(QueryParameters queryParameters, DataOutputStream out,
      boolean throwException, boolean avoidIndexRefreshInterval) throws ExtendedException {

    CacheResultBuffer buffer = get(queryParameters,avoidIndexRefreshInterval);

    // A buffer that holds an error counts as a miss, so the caller runs the search again.
    if (buffer != null && !buffer.isError()) {
      writeResultsFromBuffer(buffer, queryParameters, out, throwException);
      return true;
    }

    return false;

  }

  /**
   * Write results to the output stream
   * 
   * @param buffer
   *          - the result buffer
   * @param queryParameters
   * @param out
   *          - the output stream to write to
   * @throws ExtendedException
   */
  public void writeResultsFromBuffer(CacheResultBuffer buffer, QueryParameters queryParameters, DataOutputStream out,
      boolean throwException) throws ExtendedException {

    // Send to client
    boolean isFirst = true;
    boolean streaming = queryParameters.isStreaming();

    int byteSendbetweenFlush = 0;

    if (buffer != null) {

      CacheResultBuffer.CacheResultBufferIterator iter = null;

      try {

        iter = buffer.iteratorForAllResutls();
        while (iter.hasNext()) {
          byte[] byteArray = iter.next();
          out.write(byteArray);
          byteSendbetweenFlush += byteArray.length;
          // The first chunk is always flushed so the client gets data early. After that, only
          // streaming output is flushed once more than 1024 bytes have built up since the last
          // flush. For example, if 600-byte chunks follow the first one, the flush comes after the
          // second chunk, at 1200 bytes.
          if (isFirst || (streaming && byteSendbetweenFlush > SEARCH_RESULTS_CHUNK_SIZE)) {
            isFirst = false;
            out.flush();
            byteSendbetweenFlush = 0;
          }
        }

        // A final flush sends whatever is left over, including all non-streaming output after the
        // first chunk.
        out.flush();

      } catch (NoSuchElementException e) {
        ExtendedException ee = new ExtendedException("Unable to write result from cache ", e);
        s_logger.log(Level.SEVERE, ee.getFormattedText(true));
      } catch (IOException e) {
        // A streaming consumer may simply have disconnected, so the write failure is logged only
        // for non-streaming requests.
        if (!streaming) { // ignore exception for streaming, the consumer of
          // the stream may have disconnected
          ExtendedException ee = new ExtendedException("Unable to write result from cache ", e);
          s_logger.log(Level.SEVERE, ee.getFormattedText(true));
        }
      } finally {
        if (iter != null) {
          // The iterator is closed even when writing fails, so it does not stay open on the
          // buffer.
          iter.close();
        }
      }

      // The stored search error is raised only after every buffered result has been written, so
      // the client receives partial results first.
      if (throwException) {
        ExtendedException e = buffer.getException();
        if (e != null) {
          throw e;
        }
      }

    }

  }

  public void setFinished(QueryParameters queryParameters) {
    this.queryCache.setFinished(queryParameters);

  }

  /**
   * If there is a thread running the search, wait for the thread to be done
   * 
   * @param queryParameters
   * @throws ExtendedException
   */
  public void joinOnQuerySearch(QueryParameters queryParameters) throws ExtendedException {
    Future<Void> f = taskByQuery.get(queryParameters);

    /*
     * Means there is another task writing stuff to the buffer or to the cache,
     * in any case wait for it to end
     */
    if (f != null) {
      try {
        // Blocks until the search task finishes, whether it succeeds or fails.
        f.get();
      } catch (InterruptedException e) {
        throw new RemoteProcessException(e);
      } catch (ExecutionException e) {
        Throwable t = e.getCause();
        // ExtendedException causes are passed on as they are; any other task failure is wrapped
        // and thrown.
        if (t instanceof ExtendedException) {
          ExtendedException ee = (ExtendedException) t;
          throw ee;
        }
        throw new RemoteProcessException(e);
      } finally {
        // The entry is removed whatever the outcome, so a later call with the same parameters does
        // not wait on an old task.
        taskByQuery.remove(queryParameters);
      }
    }

  }

  /**
   * Create a thread and start creating the search results
   * 
   * @param collectionID
   *          - index name
   * @param query
   *          - Query object for the search
   * @param avoidIndexRefreshInterval
   * @param queryParameters
   * @throws RemoteProcessException
   * @throws InyoException
   */
  public void searchInNewThread(String collectionID, QueryImpl query, boolean avoidIndexRefreshInterval,
      QueryParameters queryParameters) throws RemoteProcessException, InyoException {

    SearchTask writeCacheResultsTask = new SearchTask(this, collectionID, query, avoidIndexRefreshInterval);

    // The task is submitted before it is registered, so a join that runs in between finds no entry
    // and does not wait.
    Future<Void> f = this.executorService.submit(writeCacheResultsTask);
    this.taskByQuery.put(queryParameters, f);

  }

  /**
   * Performs the search
   * 
   * @param collectionID
   *          - index name
   * @param query
   *          - Query object for the search
   * @param avoidIndexRefreshInterval
   * @throws ExtendedException
   */
  public void search(String collectionID, QueryImpl query, boolean avoidIndexRefreshInterval) throws ExtendedException {
    try {
      this.searchBean.search(collectionID, query, avoidIndexRefreshInterval);

    } catch (ExtendedException e) {
      // Report the error to the write buffer
      query.getWriter().write(e, true);
      // And rethrow the exception
      throw e;
    }

    if (s_logger.isLoggable(Level.FINER)) {
      s_logger.finer("search flush");
    }
    // Flushing runs only after a successful search; on failure, the writer got only the error
    // record.
    query.getWriter().flush(query.isStreaming());

  }

  /* ***********************************************************************************************************************
   * 
   * Selectivity Cache Business
   * 
   *************************************************************************************************************************/

  /**
   * Closes the cache for this collection
   * 
   * @param collectionId
   */
  public void closeCollection(String collectionId) {
    // A closed collection is handled like an updated index, so its cached results are dropped.
    this.queryCache.indexUpdated(collectionId);
  }

  /**
   * Add a selectivity result to the query cache
   * 
   * @param queryParameters
   * @param result
   * @param startExecutionTime
   */
  public void add(QueryParameters queryParameters, SelectivityInfo result, long startExecutionTime) {
    this.queryCache.add(queryParameters, result, startExecutionTime);
  }

  /**
   * Get selectivity info object from query cache
   * 
   * @param queryParameters
   * @return the cached selectivity info
   */
  public SelectivityInfo getSelectivityInfo(QueryParameters queryParameters) {
    return this.queryCache.getSelectivityInfo(queryParameters);
  }

  public void updateQueryCache(String name) {
    this.queryCache.indexUpdated(name);

  }

  public void clearQueryCache() {
    this.queryCache.clearCahce();
  }

  public String getQueryCacheState() {
    return this.queryCache.getQueryCacheState();
  }

}
