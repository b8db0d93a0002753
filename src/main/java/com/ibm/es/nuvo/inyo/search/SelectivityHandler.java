/*
 * Estimates how many documents match a query and sends that estimate to the client. execute calls
 * computeSelectivity. That method validates the request, rejects a collection marked for deletion
 * and returns a cached SelectivityInfo if the query cache has one. Otherwise it narrows the query
 * to a hashed slice of seed values and runs it with a SelectivityCollector. getSeed supplies that
 * seed from the query text, so the same query always samples the same slice. A concurrent-query
 * counter is raised and lowered around the cache lookup and the search.
 */
package com.ibm.es.nuvo.inyo.search;

import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.configuration.ConfigurationManager;
import com.ibm.es.nuvo.inyo.util.DB2Logger;
import com.ibm.es.nuvo.inyo.util.InyoException;
import com.ibm.es.nuvo.inyo.util.InyoResultsWriter;
import com.ibm.es.nuvo.inyo.util.InyoTracer;
import com.ibm.es.nuvo.inyo.util.SelectivityInfo;
import com.ibm.es.nuvo.search.QueryImpl;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SelectivityHandler extends SelectionHandler {

  private static final String copyright = "Acme Confidential OCO Source Materials \u00A9 Copyright Acme Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Corp.";
  private static final String sourceClass = SelectivityHandler.class.getName();
  private static final Logger s_logger = Logger.getLogger(sourceClass);

  /**
   * Read once at construction, and a null config value counts as false; it decides whether getSeed
   * lowercases the query before hashing.
   */
  private final boolean enableCaseInsensitveEstimate;
  
  public SelectivityHandler(QueryManager queryManager, QueryParameters queryParameters) {
    super(queryManager,queryParameters);
    Boolean configValue = CFG.System().getEnableCaseInsensitiveEstimate();
    enableCaseInsensitveEstimate = (configValue != null ? configValue.booleanValue() : false);
  }
  
  /** 
   * Computes the selectivity estimate of the query and writes it
   * to the client.
   * @param parameters a Hashtable of query parameters
   * @throws InyoException
   **/
  @Override
  public void execute(Hashtable<String,String> parameters, DataInputStream in, DataOutputStream out) throws InyoException {
    InyoTracer.entering(sourceClass, "execute");
    m_startExecutionTime = System.currentTimeMillis();
    long t0 = 0;
    if (debug) DB2Logger.println("DEBUG: Begin StreamingHandler exececute()");
    if (profile) t0 = System.currentTimeMillis();
    // The estimate is fully computed before this method creates its writer, so a failure in
    // computeSelectivity throws before this method writes anything.
    SelectivityInfo selInfo = computeSelectivity(parameters, out);
    InyoResultsWriter writer = InyoResultsWriter.getInstanceWithStreamToClient(out);
    writer.write(selInfo);
    if (s_logger.isLoggable(Level.FINER)) s_logger.finer("execute1 flush");//$NON-NLS-1$
    writer.flush(false);
    if (profile) {
        t0 = System.currentTimeMillis() - t0;
            DB2Logger.println("PROFILE: Time taken by Selectivity in milliseconds " + t0);
    }
    if (debug) DB2Logger.println("DEBUG: End StreamingHandler exececut()");
    // Tells the caller that the reply has already been written on the stream.
    parameters.put("ResponseSent", "true");      
    InyoTracer.exiting(sourceClass, "execute");
  }
  
  /**
   * The seed is the MD5 digest of the UTF-8 query bytes, with the first four digest bytes combined
   * (byte 0 lowest), negated if negative and reduced modulo 10000; computeSelectivity uses it as
   * an index into SelectivityCollector.getSeeds().
   */
  private int getSeed(String query) throws InyoException {
    InyoTracer.entering(sourceClass,"getSeed");
    int ret = -1;
    try {
        String queryStrForSeedCalc = null;
        // With this on, queries differing only in letter case hash to the same seed and so to the
        // same sample.
        if ( enableCaseInsensitveEstimate ) {
            queryStrForSeedCalc = query.toLowerCase();
        } else {
            queryStrForSeedCalc = query;
        }
        byte[] passBytes = queryStrForSeedCalc.getBytes("UTF-8");

        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[]        outMesg = md.digest(passBytes);
        ret =   (outMesg[3] << 24) | (outMesg[2] << 16) | (outMesg[1] << 8) | outMesg[0];
        if (ret < 0) {
            ret = -ret;
        }

        ret = ret % 10000;
    } catch (NoSuchAlgorithmException e) {
        InyoException ex = new InyoException(e);
        s_logger.log(Level.SEVERE, ex.getFormattedText(true));
        throw ex; 
    } catch (UnsupportedEncodingException e) {
        // seed stays -1
    }
    InyoTracer.exiting(sourceClass,"getSeed");
    return ret;
  }
  
  /**
   * Computes the selectivity info of the query, taking it from the
   * query cache when it is there.
   * @param parameters a Hashtable of query parameters
   * @param out the stream to the client
   * @return SelectivityInfo
   * @throws InyoException
   */
  private SelectivityInfo computeSelectivity(Hashtable<String,String> parameters, DataOutputStream out) throws InyoException{
    InyoTracer.entering(sourceClass,"computeSelectivity");
    String locale = queryParameters.getLocale();
    String queryString = queryParameters.getQueryString();
    String colId = queryParameters.getCollection();
    boolean avoidIndexRefreshInterval = queryParameters.isAvoidIndexRefreshInterval();
    int accuracyLevel = queryParameters.getAccuracyLevel();
    
    // Validation and the deletion check run before the try, so an exception here leaves the
    // concurrency counter untouched.
    validateQuery(parameters);

    //Handle collection name marked for deletion here
    if (ConfigurationManager.isMarkedForDeletion(colId)) {
      Message msg = new Message("D0010E.ACTION_FAILED_COLLECTION_BEING_DELETED", 
          "executeQuery", colId); // $NON-NLS-1$
      InyoException ae = new InyoException(msg);
          s_logger.log(Level.SEVERE, ae.getFormattedText(true));
          throw ae;
    }
    
    boolean storeResult = false;
    boolean useQueryCache = queryParameters.getUseQueryCache();
    try {
      // Mark our concurrent use of the engine
      incrementNumConcurrentQueries();
      if (useQueryCache) {
        // A hit returns the cached estimate without searching; a miss sets storeResult so the
        // fresh result is added to the cache after the search.
        SelectivityInfo result = queryManager.getSelectivityInfo(queryParameters);
        if (result != null) {
          if (s_logger.isLoggable(Level.FINE)) {
            long endTime = System.currentTimeMillis();
            long runDuration = endTime - m_startExecutionTime;
          
            s_logger.log(Level.FINE, "Found results in cache for query: " + queryString
              + " Time to get query from query cache is " + runDuration + " MS.");
          }
        
          return result;
        }
        storeResult = true;
        }
      int resultsLimitInt       = queryParameters.getNumberOfRequestedResults();
      //Append the Scalar Condition to the query
    
      String seedVal = null;
      String newQuery = queryString;
      int factor = 1;
      
      // Picks the sampling factor. A level of 10000 or more is clamped to 10000 with factor 1. At
      // or above the configured threshold, factor is 10000/accuracyLevel by integer division: 2500
      // gives 4, and 6000 gives 1, which is raised to 2. Below the threshold the factor stays 1.
      if(accuracyLevel >= 10000) {
          accuracyLevel = 10000;
      } else if (accuracyLevel >= CFG.System().getEstimateAccuracyThreshold().intValue()) {
          factor = 10000/accuracyLevel;
          if(factor == 1){
              factor = 2;
          }
      }

      // Exact counting happens only below the threshold, and there the query runs unchanged; at
      // level 10000 the query is still restricted, to the single seed value.
      boolean isExactCount = (factor < 2) && (accuracyLevel != 10000);
      if(!isExactCount) {
          int seedInt = getSeed(queryString);
          seedVal = Integer.toString(seedInt);
      
          String scalarCondition = seedVal;
          if (factor > 1) {
              // The clamp keeps the upper index seedInt + factor - 1 inside the seed list: with
              // factor 4, a seed of 9998 becomes 9995 and the range spans indexes 9995 to 9998.
              if (seedInt > (10000 - factor - 1)) {
                  seedInt = (10000 - factor - 1);
              }
              scalarCondition = "[ " + SelectivityCollector.getSeeds().get(seedInt) + " TO " + SelectivityCollector.getSeeds().get(seedInt + factor - 1) + " ]";
          }
          // With factor 1 and seed 42, for example, the search text becomes _seed:42 AND (original
          // query).
          newQuery = "_seed:" + scalarCondition + " AND " + "(" + queryString + ")";
      }
    
      if (debug) DB2Logger.println("New Query " + newQuery);
      QueryImpl query = null;
      SelectivityInfo res = null;
      try {
        query = searchBean.getSkeletonQuery(newQuery);
        populateQuery(queryParameters, query);

        // Test that the query created from the parameters matches the original
        QueryImpl query2 = searchBean.getSkeletonQuery(newQuery);
        populateQuery(query2, parameters);
        if (!query.equals(query2))
          s_logger.log(Level.INFO, "Test of creating query from parameter fail for query: "
              + queryString);

        query.setHandlerCreationTime(m_handlerCreationTime);
        query.setStartExecutionTime(m_startExecutionTime);
        SelectivityCollector collector = new SelectivityCollector();
        // The collector gets the results limit along with the factor and seed used to narrow the
        // query.
        collector.setResultsLimitAndFactor(resultsLimitInt, factor, seedVal);
        res = searchBean.search(colId, query, collector, avoidIndexRefreshInterval);
        // Stored only after a cache miss, keyed by the query parameters, together with the start
        // time.
        if (storeResult)
          queryManager.add(queryParameters, res, m_startExecutionTime);
        if (debug) DB2Logger.println(" Estimate " + res.getEstimatedResults() + " ndocs " + res.getTotalDocs() + " cost  " + res.getEstimatedCost());
        if (debug)DB2Logger.println("Hits count : " + collector.getHitCount());
      } catch (ExtendedException ex) {
        // Error text containing G0031E becomes a G0037W warning naming the collection, with the
        // original as cause; any other ExtendedException is wrapped at INFO, and both carry the
        // request locale.
        if (ex.getFormattedText().indexOf("G0031E") != -1) { // $NON-NLS-1$
          // collection no longer exists
          InyoException e = new InyoException(Level.INFO, new Message(
              "G0037W.REMOVE_COLLECTION_NOT_EXISTS", colId)); // $NON-NLS-1$
          e.setLocale(locale);
          e.initCause(ex);
          throw e;
        }
        InyoException e = new InyoException(Level.INFO, ex);
        e.setLocale(locale);
        throw e;
      }
      
      InyoTracer.exiting(sourceClass,"computeSelectivity");
      return res;
    } finally {
      // Mark our departure from concurrent use of the engine
      decrementNumConcurrentQueries();
    }
  }
}
