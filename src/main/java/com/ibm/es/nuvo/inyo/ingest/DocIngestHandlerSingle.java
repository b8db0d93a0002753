package com.ibm.es.nuvo.inyo.ingest;

import com.ibm.ecmts.common.IMessage;
import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.es.nuvo.GlobalSystem;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.configuration.ConfigurationManager;
import com.ibm.es.nuvo.documentqueue.BaseDocument;
import com.ibm.es.nuvo.documentqueue.DeleteDocument;
import com.ibm.es.nuvo.documentqueue.DocumentQueueInsertException;
import com.ibm.es.nuvo.documentqueue.IOutputDocMessage;
import com.ibm.es.nuvo.documentqueue.StreamedDocument;
import com.ibm.es.nuvo.indexer.DocumentIndexerListenerInterface;
import com.ibm.es.nuvo.inyo.util.DocParseResult;
import com.ibm.es.nuvo.inyo.util.InyoConstants;
import com.ibm.es.nuvo.inyo.util.InyoDocument;
import com.ibm.es.nuvo.inyo.util.InyoException;
import com.ibm.es.nuvo.inyo.util.InyoLogger;
import com.ibm.es.nuvo.inyo.util.InyoSocketUtil;
import com.ibm.es.nuvo.inyo.util.InyoStreamUtil;
import com.ibm.es.nuvo.inyo.util.InyoTracer;
import com.ibm.es.nuvo.inyo.util.InyoUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handler for a single collection batch: opens and closes the collection,
 * queues documents for indexing and streams the parse results back to the
 * client.
 */
public class DocIngestHandlerSingle extends DocIngestHandler {

  private static String s_className = DocIngestHandlerSingle.class.getName();

  /** Class logger */
  private static final Logger s_logger =
          Logger.getLogger(s_className);
  
  private static final String copyright = "Acme Confidential OCO Source Materials \u00a9 " +
          "Copyright Acme Corp. 2006, 2012.   " +
          "US Government Users Restricted Rights - Use, duplication or disclosure " +
          "restricted by GSA ADP Schedule Contract with Acme Corp.";

  /** Queue on which processed documents are stored */
  private ArrayBlockingQueue<DocParseResult> outDocQue;

  /** state of parsed results retrieval */
  private ParsedResultsState parsedResultsState;

  /**
   * parsedResultsState possible values
   * 
   */
  private enum ParsedResultsState {
    INITAL, PROCESSING, DONE_SUCESSFUL, DONE_FAILED
  }

  /** flag set by close to indicate close pending */
  private AtomicBoolean closePending;

  /** set to true when the last dummy doc received in execute() */
  private volatile boolean lastDocRcvd;

  /** stores time (in ms) on which the collection was last accessed */
  private AtomicLong lastUsedTime;

  /** Time taken in writing/loading docs. */
  private long parseTime;

  /** Time taken in getDocParseResult */
  private long parseResTime;

  /** profile flag */
  protected boolean profile;

  /** true if during batch execution doc indexing is disabled */
  protected boolean doNotIndex = false;
  
  /** Counter for tracking number of add/replace document requests sent by client. */
  private int addDocsCounter;
  
  /** Counter for tracking number of delete document requests sent by client. */
  private int delDocsCounter;

  /** Read Timeout. */
  private int timeout;

  /** Time taken in indexing only. */
  private long idxTime;

  /**
   * Object used for synchronizing openCollection() and closeCollection().
   */
  private Object semaphore = new Object();
  
  private InFlightDocumentTracker inFlightDocumentTracker = null;
  
  private static ConcurrentHashMap<String, Integer> currentBatchPerCollection = new ConcurrentHashMap<String, Integer>();
  
  private volatile boolean outDocQOverloadWarningPrinted;

  /** Message level stored in the task metadata of each opened batch. */
  IMessage.MessageType out_message_level = IMessage.MessageType.END_TASK;

  /**
   * Constructor
   * @param id Worker ID
   */
  public DocIngestHandlerSingle(String id) {
    super(id);
    
    Integer cap = CFG.System().getResultQueueCapacity();
    // A missing or too small configured capacity becomes 100, so the queue always has room beyond
    // the 2 slots addDocToQ keeps free.
    if (cap == null || cap < 100) {
      cap = 100;
    }
    outDocQue =
            new ArrayBlockingQueue<DocParseResult>(cap, false);

    this.parsedResultsState = ParsedResultsState.INITAL;
    this.closePending = new AtomicBoolean(false);
    this.lastDocRcvd = false;
    this.lastUsedTime = new AtomicLong(0);
    this.parseTime = 0;
    this.parseResTime = 0;
    addDocsCounter = 0;
    delDocsCounter = 0;
    this.profile = false;
    this.idxTime = 0;
    outDocQOverloadWarningPrinted = false;
  }

  /**
   * Private constructor to avoid default being used.
   */
  private DocIngestHandlerSingle() {
    super(null);
  }
  
  public int getDocumentTrackerSize() {
	  if (inFlightDocumentTracker != null) {
		  return inFlightDocumentTracker.size();
	  }
	  else {
		  // -1 means no collection has been opened on this handler yet.
		  return -1;
	  }
  }


  /**
   * Set the new state of the parsed results state
   * 
   * @param state
   */
  private void setParsedResultsState(ParsedResultsState state) {
    InyoTracer.entering();
    this.parsedResultsState = state;
    InyoTracer.exiting();
  }

  /**
   * Getter for Parsed Results State
   * 
   * @return
   */
  public ParsedResultsState getParsedResultsState() {
    return this.parsedResultsState;
  }

  /**
   * 
   * @return true if parse results retrieval has finished, successfully or not.
   */
  public boolean parseResultsStateDone() {
    return ((this.parsedResultsState == ParsedResultsState.DONE_FAILED)
            || (this.parsedResultsState == ParsedResultsState.DONE_SUCESSFUL));
  }

  /**
   * Set last used timer to the current time
   */
  protected void updateTimer() {
    lastUsedTime.set(System.currentTimeMillis());
  }

  /**
   * Add a parse result to the parsedResults queue. If parse results were not
   * requested by the user, do not waste memory to store them unless there is
   * enough space in result queue.
   * 
   * @param parseResult
   * @throws InterruptedException
   */
  private void addDocToQ(DocParseResult parseResult) throws InterruptedException {
    // Holding the queue lock keeps the capacity check and the put together, so two listener
    // threads can not both pass the check for the last free slots.
    synchronized(outDocQue) {
      // If there is only place for 2 more results in parsed results queue and user never requested
      // parse results for work in progress, ignore parse results.
      if (getParsedResultsState() != ParsedResultsState.INITAL || outDocQue.remainingCapacity() > 2) {
        outDocQue.put(parseResult);
      }
      else {
        if (!outDocQOverloadWarningPrinted) {
          Integer batchId = currentBatchPerCollection.get(colID);
          s_logger.log(Level.WARNING, "Parsed document results for collection " + colID +
                  " (batch: " + (batchId != null? batchId : "-1") + ") were never requested by any user. " +
                  "To prevent system's overload, some results might be omitted.");
          outDocQOverloadWarningPrinted = true;
        }
      }
    }
  }
  
  /**
   * 
   * @return true if parse results were ever requested for current collection, false otherwise.
   */
  private boolean parsedResultsRequested() {
    return getParsedResultsState() != ParsedResultsState.INITAL;
  }

  /**
   * Determines if collection was last accessed within timeout period
   * 
   * @return boolean - true if it has timedout, false otherwise
   */
  public boolean isTimedOut() {
    if (isCollectionIsOpened()) {
      // A closed collection never times out.
      return (CFG.Preloaded.System.idleBatchTimeoutMillis < (System
              .currentTimeMillis() - lastUsedTime.get()));
    }
    return false;
  }
  
  /**
   * Get collection idle time
   * 
   * @return long - time in ms that since the collection was last accessed
   */
  public long getTimeOutMs() {
    return (System.currentTimeMillis() - lastUsedTime.get());
  }

  /**
   * Sets the closePending to the passed boolean value
   * 
   * @param flag
   */
  private void setClosePending(boolean flag) {
    InyoTracer.entering();
    closePending.set(flag);
    InyoTracer.exiting();
  }

  /**
   * Returns boolean indicated if closePending is true or false
   * 
   * @return boolena indicated is closePending is true or false
   */
  public boolean isClosePending() {
    InyoTracer.entering();
    return closePending.get();
  }

  /**
   * Sets lastdocRecvd with the passed boolean value
   * 
   * @param flag
   */
  private void setLastDocRecvd(boolean flag) {
    InyoTracer.entering();
    lastDocRcvd = flag;
    InyoTracer.exiting();
  }

  /**
   * @return boolean indicating the value of lastDocRecvd
   */
  private boolean lastDocRecvd() {
    InyoTracer.entering();
    return lastDocRcvd;
  }

  /**
   * We continue to process results as long as documents are in flight, parse
   * results are queued, task messages are pending for the client or we have
   * NOT reached the last doc marker
   * 
   * @return boolean to continue or not
   */
  private boolean toProcessResults(Integer clientId) {
    InyoTracer.entering();

    // Without a tracker no batch was ever opened, so there is nothing to wait for.
    if (inFlightDocumentTracker == null)
      return false;

    int inFlightDocumentTrackerSize = inFlightDocumentTracker.size();
    // See if there are no elements in queue without removing the element.
    boolean bPeekNull = (outDocQue.peek() == null);

    // for replace and delete doc, document is removed from tracker but does not end up in outDocqueue.
    // so we need to consider trackerSize and outDocque both.
    if ((inFlightDocumentTrackerSize <= 0 && bPeekNull) && lastDocRecvd()) {
      // Pending TASK_ERROR messages for this client keep the loop alive so they are still sent.
      if (supportWarningAndTaskError) {
        LinkedList<DocParseResult> list = outMessageListTable.get(clientId);
        if (list != null && !list.isEmpty()) {
          return true;
        }
      }
      // probably a timing issue, recheck the tracker
      if(inFlightDocumentTracker.size() <= 0 && lastDocRecvd()){
        return false;
      }
      return true;
    } else {
      return true;
    }
  }

  /**
   * Set Timeout for read
   */
  @Override
  public void setTimeOut(int timeinMillis) {
    InyoTracer.entering();
    timeout = timeinMillis;
  }

  /**
   * Set profile ON
   */
  @Override
  public void setProfileState(boolean val) {
    InyoTracer.entering();
    profile = val;
  }

  /**
   * Executes the action requested by the client. Handled actions are:
   * getParseResult, asyncAddDocument, openCollection, closeCollection,
   * deleteDocument, deleteByQuery and setConstructorConfiguration.
   */
  @Override
  public void execute(Hashtable headers, DataInputStream in, DataOutputStream out)
          throws InyoException {

    InyoTracer.entering();

    String action = (String) headers.get("action");
    if (debug) {
      InyoLogger.println("DEBUG : in AsyncAddDoc and Action " + action + " on thread "
              + Thread.currentThread().getId());
    }
    if (action.equals("getParseResult")) {
      headers.put("ResponseSent", "true");
      getDocParseResult(headers, out);
    }
    else if (action.equals("asyncAddDocument")) {
      headers.put("ResponseSent", "true");
      addDocument(headers, in, out);
    }
    else if (action.equals("openCollection")) {
      locale = (String) headers.get("locale");
      headers.put("ResponseSent", "true");

      // Any value other than "true" leaves the earlier setting unchanged; it is not reset to
      // false.
      openCollection(out, (String) headers.get("supportWarningAndTaskError"));
      // The connection is kept open after open so the batch requests that follow can use it.
      headers.put("conPersist", "true");
    }
    else if (action.equals("closeCollection")) {
      closeCollection();
    }
    else if (action.equals("deleteDocument")) {
      deleteDocument(headers);
    }
    else if (action.equals("deleteByQuery")) {
      headers.put("ResponseSent", "true");
      deleteDocumentsByQuery(headers, out);
    }
    else if (action.equals("setConstructorConfiguration")) {
      headers.put("ResponseSent", "true");
      setConstructorConfiguration(headers, in, out);
    }

    InyoTracer.exiting();
  }

  /**
   * Determines whether or not the worker is ready for shutdown: the
   * collection must be closed and no documents of the collection may remain
   * in the document queue.
   */
  @Override
  public boolean done() {
    InyoTracer.entering();
    return (!isCollectionIsOpened() &&
            documentQueue.getNumberOfDocsPerCollection(colID) == 0);
  }

  /**
   * Perform cleanup when closing down
   */
  @Override
  public void shutdown() throws InyoException {
    InyoTracer.entering();
    // No data cleanup for Async DocHandlers
  }

  /**
   * Opens the collection and registers a new batch for it.
   * 
   * @param dout
   * @param stopIndexAfterTaskErrorParam
   * @throws InyoException
   */
  public void openCollection(DataOutputStream dout, String stopIndexAfterTaskErrorParam)
          throws InyoException {

    InyoTracer.entering();

    InyoTracer.trace(new Message("D0075I.REQUEST_RECVD",
            new Object[] { "openCollection", colID }).getFormattedTextWithDisplayKey());

    if (debug) {
      InyoLogger.println("DEBUG : in openCollection thread id "
              + Thread.currentThread().getId());
    }
    
    
    if (stopIndexAfterTaskErrorParam != null && stopIndexAfterTaskErrorParam.equals("true")){
    	supportWarningAndTaskError = true;
    }

    synchronized (semaphore) {
      // When the collection is marked for deletion with a stream present, the error is sent and
      // the collection is not opened.
      if (ConfigurationManager.isMarkedForDeletion(colID)) {
        Message msg = new Message("D0010E.ACTION_FAILED_COLLECTION_BEING_DELETED",
                new Object[] { "openCollection", colID });
        InyoException ae = new InyoException(msg, locale);
        if (dout != null) {
          s_logger.log(Level.SEVERE,ae.getFormattedText(true));
          InyoSocketUtil.sendResponse(dout, ae);
        }
        else {
          throw ae;
        }
      }
      // A second open while open is refused; the current batch is kept unchanged.
      else if (isCollectionIsOpened()) {
        InyoException ae = new InyoException(new Message("D0003W.COLLECTION_IS_ALREADY_OPEN",
                colID), locale);
        if (dout != null) {
          s_logger.severe("Error while opening collection: " + ae.getFormattedText(true));
          InyoSocketUtil.sendResponse(dout, ae);
        }
        else {
          throw ae;
        }
      }
      else {
        setCollectionOpened(true);
        setLastDocRecvd(false);
        setClosePending(false);
        setParsedResultsState(ParsedResultsState.INITAL);
        
        if (inFlightDocumentTracker == null) {
        	inFlightDocumentTracker = new InFlightDocumentTracker();
        }
        else
        	docIndexer.removeListener(inFlightDocumentTracker);
        
        
        docIndexer.addListener(inFlightDocumentTracker);

        if (outDocQue == null) {
          Integer cap;
          cap = CFG.System().getResultQueueCapacity();
          if (cap == null || cap < 100) {
            cap = 100;
          }
          outDocQue =
                  new ArrayBlockingQueue<DocParseResult>(cap, false);
        }
        else
          outDocQue.clear();
        
        outDocQOverloadWarningPrinted = false;
        addDocsCounter = 0;
        delDocsCounter = 0;
        
        Integer batchId = InyoUtil.getNextBatchTaskId();
        Integer clientId = InyoUtil.getNextClientId();
        
        // Must run before the new batch id is stored, because it finds the previous batch through
        // currentBatchPerCollection.
        cleanProcessedBatches();
        currentBatchPerCollection.put(colID, batchId);

        BatchInfo batchInfo = new SingleHandlerBatchInfo(colID, this, batchId,
                clientId, locale, supportWarningAndTaskError);
        batchesProcessing.put(batchId, batchInfo);

        BatchMetaData taskMD = new BatchMetaData(batchId);
        taskMD.setClientID(clientId);
        taskMD.setLocale(locale);

        ConcurrentHashMap<Integer, BatchMetaData> batchesPerCol = batchesPerCollection.get(colID);
        if(batchesPerCol == null){
          batchesPerCollection.putIfAbsent(colID, new ConcurrentHashMap<Integer, BatchMetaData>());
          batchesPerCol = batchesPerCollection.get(colID);
        }

        batchesPerCol.putIfAbsent(batchId, taskMD);

        BatchMetaData taskMetaData = new BatchMetaData(batchId,
                out_message_level);

        // If there is an old task for this client, remove it from map.
        ConcurrentHashMap<Integer, BatchMetaData> tasks = tasksPerClientMap.get(clientId);

        // A client id comes from a fresh counter, so an old entry for it is replaced instead of
        // merged.
        if (tasks != null)
          tasksPerClientMap.remove(clientId);

        tasks = new ConcurrentHashMap<Integer, BatchMetaData>();
        tasks.put(batchId, taskMetaData);
        tasksPerClientMap.put(clientId, tasks);

        // Starts the idle clock; isTimedOut measures idle time from here while the collection is
        // open.
        updateTimer();
        
        if (dout != null)
          InyoSocketUtil.sendResponse(dout);

        s_logger.info("Opened collection: " + colID + ".");
        
        if (debug)
          InyoLogger.println("DEBUG : out openCollection ");
      }
    }
    InyoTracer.exiting();
  }

  /**
   * Removes any prevous batches that were not removed before.
   */
  private void cleanProcessedBatches() {
    // Get previous batch.
    Integer batchId = currentBatchPerCollection.get(colID);

    if (batchId != null){
      SingleHandlerBatchInfo currBatch = (SingleHandlerBatchInfo) batchesProcessing.get(batchId);

      if (currBatch != null) {
        s_logger.log(Level.WARNING, "Cleaning up batch remains. Removing Batch " + batchId + " upon open collection." +
                " \n\tBatch Info: " + currBatch.toString());
        synchronized (currBatch) {
          currBatch.close();
        }
        batchesProcessing.remove(batchId);
        currentBatchPerCollection.remove(colID);      
      }
    }
  }

  /**
   * Close an opened collection. We set a close pending flag, wait a short
   * while for requested parse results to finish, then remove the current
   * batch and clear the tracked documents and any unrequested parse results.
   */
  public void closeCollection() {
    InyoTracer.entering();

    InyoTracer.trace(new Message("D0075I.REQUEST_RECVD",
            new Object[] { "closeCollection", colID }).getFormattedTextWithDisplayKey());

    if (debug) 
      InyoLogger.println("DEBUG : in closeCollection thread id "
              + Thread.currentThread().getId());

    if (profile) {
      InyoLogger.println("Time taken to index only " + idxTime);
    }

    synchronized (semaphore) {
      if (isCollectionIsOpened()) {
        StringBuffer status = new StringBuffer();
        status.append("Closing collection " + colID + " after " +
                addDocsCounter + " add/replace requests and " +
                delDocsCounter + " delete requests.");
        
        Integer bId = currentBatchPerCollection.get(colID);
        if (s_logger.isLoggable(Level.FINE)) {
          status.append("Collection status: " +
                  "BatchId=" + (bId != null ? bId : "-1") +
                  "Last document received=" + lastDocRecvd() +
                  ", ParsedResultState=" + getParsedResultsState().name() +
                  ", Docs to be processed=" + inFlightDocumentTracker.size() + 
                  ", Results to be send=" + outDocQue.size() + ".\n");
        }

        if ((addDocsCounter > 0 || delDocsCounter > 0) && !parsedResultsRequested()) {
          s_logger.log(Level.WARNING, "Closing collection " + colID + 
                  " without sending the parsed results " +
                  "(getDocParsedResults never requested for batch: " + (bId != null ? bId : "-1") + ").");
        }
        long start = System.currentTimeMillis();
        // Set before the listener is removed so a running getDocParseResult loop and new add or
        // delete requests stop at once.
        setClosePending(true);

        // With the listener removed, indexing events that arrive later create no results for this
        // handler.
        if (inFlightDocumentTracker != null)
          docIndexer.removeListener(inFlightDocumentTracker);

        if (parsedResultsRequested()) {
          int countSec = 0;

          // Waits for the result reader to finish for at most about 10 seconds; an interrupt is
          // ignored and the wait continues.
          while (!parseResultsStateDone() && countSec++ < 10) {
            try {
              Thread.sleep(1000);
            }
            catch (InterruptedException ex) {
              if (debug)
                InyoLogger.println("Interrupted in closecollection.. continuing");
            }
          }
        }
        
        Integer currBatchID = currentBatchPerCollection.get(colID);
        Integer clientId = null;
        if(currBatchID != null) {
          SingleHandlerBatchInfo batch =  (SingleHandlerBatchInfo) batchesProcessing.get(currBatchID);
          if (batch != null) {
              clientId = batch.getClientId();
              synchronized (batch) {
                batch.collectionClosed();
              }
              int docsInQueue = documentQueue.getNumberOfDocsPerCollection(batch.getCollectionId());
              // Documents still in the document queue or a failed retrieval mean the batch is
              // removed unfinished; this is only logged.
              if (docsInQueue > 0 || getParsedResultsState() == ParsedResultsState.DONE_FAILED) {
                s_logger.warning("Removing Batch " + currBatchID + " upon close collection. " +
                        "Batch might not have finished as planned.\n" +
                        "Batch Info: " + batch.toString() +
                        ",Documents in Queue: " + docsInQueue);
              }
              synchronized (batch) {
                batch.close();
              }
              batchesProcessing.remove(currBatchID);
              currentBatchPerCollection.remove(colID);
          } else
            s_logger.warning("CPPBatchInfo is null");

        } else
          s_logger.warning("currBatchId is null");

        if (currBatchID != null) {
          // Remove batch from list.
          ConcurrentHashMap<Integer, BatchMetaData> batchesPerCol = batchesPerCollection.get(colID);
          if(batchesPerCol != null)
            batchesPerCol.remove(currBatchID);
        }
        
        if (clientId != null) {
          tasksPerClientMap.remove(clientId);
          outMessageListTable.remove(clientId);
        }
        
        // Clear records from documents tracker.
        if (inFlightDocumentTracker != null)
          inFlightDocumentTracker.clear();
        // Clear records of unrequested parsed results.
        if (outDocQue != null)
          outDocQue.clear();
        addDocsCounter = 0;
        delDocsCounter = 0;
        if (debug) 
          InyoLogger.println("DEBUG : out closeCollection ");

        status.append("Closing collection took: " + (System.currentTimeMillis() - start) + " ms.");
        s_logger.log(Level.INFO, status.toString());

        // Marked closed last, so done() can not report ready while the batch maps are still being
        // cleaned.
        setCollectionOpened(false);
      }
      else {
        s_logger.log(Level.FINE, "Collection: " + colID + " is already closed.");
      }
    }
    InyoTracer.exiting();
  }

  /**
   * Queues the deletion of the document whose uri is passed in the docId
   * header.
   * 
   * @param headers
   * @throws InyoException
   */
  private void deleteDocument(Hashtable headers) throws InyoException {

    InyoTracer.entering();
    if (debug) 
      InyoLogger.println("Begin Delete Document");
    headers.put("conPersist", "true");
    String uri = (String) headers.get("docId");

    updateTimer();

    validateCollectionState("deleteDocument");

    InyoDocument doc = new InyoDocument(uri, true);
    String untrackUri = null;
    try {
      Integer currBatchID = currentBatchPerCollection.get(colID);
      delDocsCounter++;      
      DeleteDocument delDoc = new DeleteDocument(doc.getURI());
      if (currBatchID != null)
        delDoc.setBatchId(currBatchID);
      // Delete is tracked before it is queued so an indexer event that comes quickly still finds
      // the uri.
      if (inFlightDocumentTracker != null)
    	  inFlightDocumentTracker.add(doc.getURI());
      
      if (inFlightDocumentTracker != null)
        untrackUri = doc.getURI();
      boolean docAddedSucessfully = documentQueue.addDocument(colID, delDoc);
      untrackUri = null;
      if (!docAddedSucessfully && inFlightDocumentTracker != null)
        inFlightDocumentTracker.remove(doc.getURI());
      
      if (docAddedSucessfully) {
           if(currBatchID != null) {
             SingleHandlerBatchInfo batch = (SingleHandlerBatchInfo) batchesProcessing.get(currBatchID);
             if(batch != null) {
             synchronized(batch) {
               batch.incNumOfDocumentsDelete();
             }
              
             }
             else
              s_logger.warning("CPPBatchInfo is null");
             }
             else
              s_logger.warning("batchId is null");
           }
      
    } 
    catch (DocumentQueueInsertException ex) {
      s_logger.log(Level.SEVERE, ex.getFormattedText(true));
      if (untrackUri != null)
        inFlightDocumentTracker.remove(untrackUri);
      // A queue insert failure becomes an error result for the client instead of an exception, and
      // the request connection is kept.
      processException(ex.getChainedMessages(), doc.getURI(), doc.getBatchId());
    } catch (Exception ex) {
      if (untrackUri != null)
        inFlightDocumentTracker.remove(untrackUri);
      InyoException en = new InyoException(ex);
      s_logger.log(Level.SEVERE, en.getFormattedText(true));
      throw en;
    }
    
    updateTimer();
    InyoTracer.exiting();
  }

  /**
   * Add a document to the indexer queue
   * 
   * @param headers
   * @param in
   * @throws InyoException
   */
  private void addDocument(Hashtable headers, DataInputStream in, DataOutputStream out)
          throws InyoException {

    InyoTracer.entering();

    if (this.locale == null) {
      locale = (String) headers.get("locale");
    }
    validateCollectionState("addDocument");

    String collectionId = (String) headers.get("index");
    String documentURI = "UNKNOWN";
    headers.put("conPersist", "true");
    updateTimer();
    try {
      if (debug) {
        InyoLogger.println("DEBUG: InyoAsyncDocHandler.executeRequest()");
      }

      // deserialize document in thread that was assigned for addDocument request
      long t0 = System.currentTimeMillis();
      InyoDocument document = InyoStreamUtil.getDocument(in,
              InyoUtil.getLocale(locale), collectionId);
      parseTime += (System.currentTimeMillis() - t0);

      if (debug) {
        InyoLogger.println("DEBUG: After deserialize(), document null?"
                + (null == document ? "yes" : "no"));
      }
      SingleHandlerBatchInfo batch = null;
      
      Integer currBatchID = currentBatchPerCollection.get(colID);
      
      // A null document from the stream is the client's end-of-batch marker: no document is
      // queued, and later adds or deletes in this batch are refused.
      if (document == null) {
        s_logger.info("Last document received for batch" +
                (currBatchID != null ? currBatchID : "-1") +
                ", collection: " + colID + "." +
                " Received " +
                (addDocsCounter + delDocsCounter) + " requests (add/replace=" + addDocsCounter + ",delete=" + delDocsCounter + ")." +
                " Close took: " + parseTime + " ms.");
        
        setLastDocRecvd(true);
        if (debug) {
          InyoLogger.println("DEBUG: LastDoc Recd set");
        }
        if (profile) {
          InyoLogger.println("PROFILE: Time taken for reading docs " + addDocsCounter
                  + " in milliseconds " + parseTime);
        }
        
        if (currBatchID != null) {
          batch = (SingleHandlerBatchInfo) batchesProcessing.get(currBatchID);
          if (batch != null){
            synchronized (batch) {
              batch.updateLastDucumentRecieved();
            }
          }
          else
            s_logger.warning("CPPBatchInfo is null");
        } else
          s_logger.warning("batchId is null");
        return;
      }
      
      addDocsCounter++;
      if (debug) {
        documentURI = document.getURI();
        InyoLogger.println("DEBUG: colid=" + colID + " uri " + documentURI);
      }
      if (!doNotIndex) {
        // In TASK_ERROR state the document is read from the stream, counted and then dropped
        // without indexing.
        if (supportWarningAndTaskError &&
        	currBatchID != null &&
            GlobalSystem.getSingleInstance().isTaskErrorBatch(currBatchID)) {
          if (s_logger.isLoggable(Level.FINE))
            s_logger.log(Level.FINE,"In TASK_ERROR state. Reject document " + document.getURI());
        }
        else {
          boolean docAddedSucessfully = index(document, currBatchID);
          if (docAddedSucessfully) {
           if(currBatchID != null) {
             batch = (SingleHandlerBatchInfo) batchesProcessing.get(currBatchID);
             if(batch != null) {
             synchronized(batch) {
               batch.incNumOfDocumentsAdded();
               batch.addToBatchSize(document.getDocument()
                   .getOriginalDocumentSize());
             }
              
             }
             else
              s_logger.warning("CPPBatchInfo is null");
             }
             else
              s_logger.warning("batchId is null");
           }
          }

      }

      if (debug) {
        InyoLogger.println("DocumentAddAction for doc no. " +
                addDocsCounter + " URI " + documentURI);
      }

      updateTimer();

    }
    catch (InyoException e) {
      throw e;
    }
    catch (Exception e) {

      InyoException ae = new InyoException(new Message("R0004E.DOCUMENT_INSERT_ERROR",
              new Object[] { documentURI, colID }), e);

      throw ae;
    }
    InyoTracer.exiting();
  }

  /**
   * Validates the state of the collection to make sure it is still in an open
   * state.
   * 
   * @param actionName
   * @throws InyoException
   */
  private void validateCollectionState(String actionName) throws InyoException {

    if (!isCollectionIsOpened()) {
      Message msg = new Message("D0008E.INVALID_COLLECTION_STATE");
      msg.addArgument(colID);
      msg.addArgument(actionName);
      msg.addArgument("collectionOpen=true");
      msg.addArgument("collectionOpen=false");
      InyoException ae = new InyoException(Level.WARNING, msg, locale);
      throw ae;
    }
    else if (isClosePending()) {
      Message msg = new Message("D0008E.INVALID_COLLECTION_STATE");
      msg.addArgument(colID);
      msg.addArgument(actionName);
      msg.addArgument("closePending=false");
      msg.addArgument("closePending=true");
      InyoException ae = new InyoException(Level.WARNING, msg, locale);
      throw ae;
    }
    else if (lastDocRecvd()) {
      Message msg = new Message("D0008E.INVALID_COLLECTION_STATE");
      msg.addArgument(colID);
      msg.addArgument(actionName);
      msg.addArgument("lastDocRecvd=false");
      msg.addArgument("lastDocRecvd=true");
      InyoException ae = new InyoException(Level.WARNING, msg, locale);
      throw ae;
    }
    else if (parseResultsStateDone()) {
      Message msg = new Message("D0008E.INVALID_COLLECTION_STATE");
      msg.addArgument(colID);
      msg.addArgument(actionName);
      msg.addArgument("ParsedResultsState=INITIAL/PROCESSING");
      msg.addArgument(getParsedResultsState().name());
      InyoException ae = new InyoException(Level.WARNING, msg, locale);
      throw ae;
    }
  }

  /**
   * Retrieves the parse results from the outgoing response queue and streams
   * them out to the client
   * 
   * @param headers
   * @param out
   * @throws InyoException
   */
  private void getDocParseResult(Hashtable headers, DataOutputStream out)
          throws InyoException {

    InyoTracer.entering();
    if (!isCollectionIsOpened()) {
      InyoException ae = new InyoException(Level.WARNING,
              new Message("D0005E.COLLECTION_IS_NOT_OPEN", colID), locale);
      throw ae;
    }
    else if (ConfigurationManager.isMarkedForDeletion(colID)) {
      Message msg = new Message("D0010E.ACTION_FAILED_COLLECTION_BEING_DELETED",
              new Object[] { "parseResults", colID });
      InyoException ae = new InyoException(msg, locale);
      throw ae;
    }
	
    // Checking and setting PROCESSING under the semaphore lets only one getParseResult per opened
    // batch through; a second call fails even after the first has finished.
    synchronized (semaphore) {
      if (parsedResultsRequested()) {
        InyoException ae = new InyoException(Level.WARNING, new Message(
                "D0008E.INVALID_COLLECTION_STATE", new Object[] { colID,
                        "getDocParseResult", ParsedResultsState.INITAL.name(),
                        getParsedResultsState().name() }), locale);
        throw ae;
      }
      this.setParsedResultsState(ParsedResultsState.PROCESSING);
    }

    int docs = 0;
    
    Integer clientId = null;
    Integer batchId = currentBatchPerCollection.get(colID);
    if (batchId != null) {
      BatchInfo bi = batchesProcessing.get(batchId);
      
      if (bi != null) {
    	  clientId = bi.getClientId();
      }
    }
    
    try {
      parseResTime = System.currentTimeMillis();
      s_logger.info("Start parsing results for batch: " + (batchId == null? "-1" : batchId) + 
              ", collection: " + colID + ".");
      DocParseResult pr = null;
      InyoSocketUtil.sendResponse(out);
      long t1 = 0;
      long t0 = 0;
      
      int written = 0;
      int expired = 0;
      boolean taskErrorOccured = false;
      // Starting at 2 makes the first poll timeout flush, so the response header sent above
      // reaches the client without waiting for 1024 units of writes.
      written = 2;
      // The loop also ends as soon as close is pending, so closeCollection, which waits at most
      // about 10 s, is not held up by a slow reader.
      while (!isClosePending() && toProcessResults(clientId)) {
        // Before retrieving parse results, retrieve TASK_ERRORs.
        if (supportWarningAndTaskError) {
          LinkedList<DocParseResult> list = outMessageListTable.get(clientId);

          if (list != null) {
            // Retrieve tasks in FIFO order. Send it even if client has requested parseResults for before.
            synchronized (list) {
              while (!list.isEmpty()) {
                pr = list.poll();
                if (pr != null) {
                  // Only status 15 (TASK_ERROR) entries are sent; other entries polled from the
                  // list are discarded.
                  if (pr.getStatusCode() == InyoConstants.STATUS_TASK_ERR_MESG) {
                    s_logger.log(Level.SEVERE, "Sending TASK_ERROR on batch " + pr.getBatchId() +
                            ": " + pr.getMessageText(InyoConstants.LOG_LOCALE));
                    written += InyoSocketUtil.sendResponse(out, pr);
                    out.flush();
                    taskErrorOccured = true;
                  }
                }
              }
            }
            
            // Stop retriving other parse results.
            if (taskErrorOccured)
              break;
          }
        }
        

        pr = outDocQue.poll(5L,
                DEFAULT_OUTDOCQUEUE_POLL_TIMEOUT_UNITS);
        if (pr != null) {
          docs++;

          if (profile) {
            t0 = System.currentTimeMillis();
          }

          written += InyoSocketUtil.sendResponse(out, pr);
          updateTimer();
        }
        else{
          // Counts seconds waited; the poll waits 5 time units, assumed to be seconds as the debug
          // line below says.
          expired += 5;
        }
        if (debug) {
          InyoLogger.println("waited in secs to flush " + expired + " in thread id "
                  + Thread.currentThread().getId());
        }
        // Flush when a poll timed out with data pending or when lots of data was written.
        if (((expired > 0) && (written > 0)) ||
                (written > (1024))) {
          out.flush();
          written = 0;
          expired = 0;
        }

        if ((pr != null) && (profile)) {
          t1 += (System.currentTimeMillis() - t0);
        }
      }

      if(profile){
        t0 = System.currentTimeMillis();
      }
      
      InyoSocketUtil.sendTerminator(out);
      // The terminator is always sent, even when the loop left early because of a close or a task
      // error; this only logs that work was still outstanding.
      if (toProcessResults(clientId)) {
          s_logger.log(Level.WARNING, "Terminator sent before completing entire batch (batchID "
                  + (batchId == null? "-1" : batchId) + ")." +
              		"Current status: last document received=" + lastDocRcvd + 
              		",document tracker size=" + inFlightDocumentTracker.size() +
                  	",parsed results=" + outDocQue.size());
      }
      
      if (taskErrorOccured)
        setParsedResultsState(ParsedResultsState.DONE_FAILED);
      else
        setParsedResultsState(ParsedResultsState.DONE_SUCESSFUL);

      if (debug) {
        InyoLogger.println("Sent terminator in parse result after sending " + docs);
      }

      parseResTime = System.currentTimeMillis() - parseResTime;
      s_logger.info("Finished parsing results for batch " + (batchId == null? "-1" : batchId) +
              ", collection " + colID + ". Terminator sent after handling " + docs +
              ", took: " + parseResTime + " ms.");

      if(profile){
        t1 += (System.currentTimeMillis() - t0);
        InyoLogger.println("Time taken in writing parse Result " + t1);
        InyoLogger.println("Total Time taken in GetParse Result " + parseResTime);
      }
    }
    catch (Exception e) {
      // Any failure while streaming marks retrieval done, so validateCollectionState then refuses
      // more adds and deletes for this batch.
      setParsedResultsState(ParsedResultsState.DONE_FAILED);
      throw new InyoException(new Message("D0002E.SERIALIZATION_ERROR", new Object[] {
              colID, "getParseResult" }), e);
    }

    InyoTracer.exiting();
  }

  /**
   * Indexes a single document in the IndexQueue
   * 
   * @param doc
   * @param currBatchID
   */
  private boolean index(InyoDocument doc, Integer currBatchID) {
    InyoTracer.entering();
    long t0 = 0;
    String untrackUri = null;

    try {
      StreamedDocument aDoc = doc.getDocument();
      if (currBatchID != null)
        aDoc.setBatchId(currBatchID);

      if (profile) {
        t0 = System.currentTimeMillis();
      }
      // Tracked before it is queued, for the same reason as in deleteDocument.
      if (this.inFlightDocumentTracker != null)
    	  inFlightDocumentTracker.add(aDoc.getUri());
      
      if (this.inFlightDocumentTracker != null)
        untrackUri = aDoc.getUri();
      boolean res = documentQueue.addDocument(colID, aDoc);
      untrackUri = null;
      if (!res && this.inFlightDocumentTracker != null)
        inFlightDocumentTracker.remove(aDoc.getUri());

      if (profile) {
        idxTime += (System.currentTimeMillis() - t0);
      }
      return res;
    }
    
    catch (DocumentQueueInsertException ex) {
      s_logger.log(Level.SEVERE, ex.getFormattedText(true));
      processException(ex.getChainedMessages(), doc.getURI(), doc.getBatchId());
      if (untrackUri != null)
        inFlightDocumentTracker.remove(untrackUri);
    }
    catch (Exception ex) {
      // Other insert failures are only logged; the caller sees false and does not count the
      // document as added.
      s_logger.log(Level.SEVERE, ExtendedException.getFormattedText(ex));
      if (untrackUri != null)
        inFlightDocumentTracker.remove(untrackUri);
    }
    InyoTracer.exiting();
    return false;
  }

  /**
   * Keeps track of the documents sent to the indexer queue and turns the
   * indexer listener events into parse results.
   * 
   * A uri tracked more than once is kept in a list beside the set. For every
   * tracked uri the collected messages and the most critical status are kept
   * until the document is finished, then a parse result is placed in the
   * output document queue and the uri is removed from the tracker.
   */
  private class InFlightDocumentTracker implements DocumentIndexerListenerInterface {

    /**
     * Collection that tracks the documents sent to the indexer queue.
     */
    private Set<String> inFlightSet = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Tracks documents sent again while already present in inFlightSet.
     */
    private Vector<String> inFlightList = new Vector<String>();

    /**
     * container holding incoming doc messages to send OK with warning and error
     * back to client.
     */
    private Map<String, ArrayList<Message>> inFlightDocToMessagesMap =
            Collections
                    .synchronizedMap(new HashMap<String, ArrayList<Message>>());

    /**
     * container holding incoming doc status. If a document has more than one
     * message we save the more critical one using the value of this map.
     */
    private Map<String, Short> inFlightDocToStatusMap =
            Collections.synchronizedMap(new HashMap<String, Short>());

    /**
     * Used to track the documents being added into the queue.
     */
    InFlightDocumentTracker() {

    }

    @Override
    public boolean isListeningOnDocumentIndexingEvents() {
      return true;
    }

    @Override
    public void indexUpdated(String collectionId) {

    }

    @Override
    public void batchTerminated(String collectionId, int batchId) {

    }

    @Override
    /**
     * @param collectionId
     * @param document
     * @param operation
     * @param message
     */
    public void documentOperationSuccessful(String collectionId,
            BaseDocument document, OperationType operation, IOutputDocMessage message) {

      // Once the batch is in TASK_ERROR state no further per-document results are produced for it.
      if(supportWarningAndTaskError && GlobalSystem.getSingleInstance().isTaskErrorBatch(document.getBatchId())) return;

      if (DocIngestHandlerSingle.this.colID.equals(collectionId)) {
        String uri = document.getUri();
        DocParseResult parseResult = null;
        
        ArrayList<Message> messages = null;
        short status = 0;
        
        if (message != null) {
          // Warnings (status 9) and plain messages (status 5) are gathered only when the client
          // opened with supportWarningAndTaskError; otherwise status stays 0 and messages null, so
          // only errors produce a result before END_DOCUMENT.
          if (message.getType() == IMessage.MessageType.WARNING && supportWarningAndTaskError) {
            status = 9;
            messages = message.getChainedMessages();
          }
          else if (message.getType() == IMessage.MessageType.ERROR ||
                  message.getType() == IMessage.MessageType.TASK_ERROR ||
                  message.getType() == IMessage.MessageType.EXCEPTION) {
            // Document status is error or exception: build an error result
            // and stop tracking the document.
            ArrayList<Message> msg = message.getChainedMessages();
            for(int i=0;i<msg.size();i++){
              // On an IOException text a fatal IO message is put first in the chain; the loop
              // stops after one insert because the list just grew.
              if(msg.get(i).getFormattedText().contains("java.io.IOException")){
                Message mesg = new Message("D0066E.FATAL_IO_ERROR");
                msg.add(0, mesg);
                break;
              }
            }
            parseResult = new DocParseResult(
                    uri, InyoConstants.STATUS_ERR_MESG, msg);
            parseResult.setLocale(locale);
            try {
              if (isExists(uri) && !parseResultsStateDone())
                DocIngestHandlerSingle.this.addDocToQ(parseResult);
            }
            catch (InterruptedException ex) {
              s_logger.log(Level.SEVERE, ExtendedException.getFormattedText(ex));
            }
            // Remove it no matter what for this case.
            remove(uri);
          }
          else if (supportWarningAndTaskError) {
            status = 5;
            messages = message.getChainedMessages();
          }
        }

        try {

          // A parse result is produced only for a uri still tracked; events for untracked uris
          // (cleared on close or already finished) are ignored apart from setSuccess below.
          if ((operation.equals(OperationType.Upsert) || operation.equals(OperationType.Delete)) &&
                  isExists(uri)) {
            // Once the client has finished reading results nobody will read new ones, so the uri
            // is only untracked instead of being queued.
            if ((parseResultsStateDone())) {
              remove(uri);
            }
            else if (message == null) {
              // A document can be sent with no results, parse as OK
              parseResult = new DocParseResult(uri, InyoConstants.STATUS_OK_MESG); 
              DocIngestHandlerSingle.this.addDocToQ(parseResult);
              remove(uri);
            }
            else if (message.getType() != IMessage.MessageType.END_DOCUMENT) {
              // Keep the most critical message (highest status code).
              if (inFlightDocToStatusMap.get(uri) < status)
                inFlightDocToStatusMap.put(uri, status);
              if(messages != null) {
                inFlightDocToMessagesMap.get(uri).addAll(messages);
              }
            }
            else {
              // END_DOCUMENT closes a document: the status and messages gathered from earlier
              // events become one parse result. A document that saw only END_DOCUMENT keeps status
              // 1, the value set when it was tracked.
              if (inFlightDocToMessagesMap.get(uri).size() == 0) {
                parseResult = new DocParseResult(uri, inFlightDocToStatusMap.get(uri));
              }
              else {
                // The list is copied because remove() below clears or drops the tracked list,
                // which would empty a result that still shared it.
                ArrayList<Message> messagesForResponse = copyMessagesList(inFlightDocToMessagesMap.get(uri));
                parseResult = new DocParseResult(uri, inFlightDocToStatusMap.get(uri), messagesForResponse);
              }
              DocIngestHandlerSingle.this.addDocToQ(parseResult);
              remove(uri);
            }
          }

        }
        catch (InterruptedException ex) {
          s_logger.log(Level.SEVERE, ExtendedException.getFormattedText(ex));
        }
        document.setSuccess(true);
      }
    }
    
    private ArrayList<Message> copyMessagesList(ArrayList<Message> messages) {
      ArrayList<Message> result = new ArrayList<Message>();
      
      Iterator<Message> iter = messages.iterator();
      while(iter.hasNext()) {
        result.add(iter.next());
      }
      
      return result;
    }
    

    @Override
    /**
     * @param collectionId
     * @param document
     * @param operation
     * @param message
     */
    public void documentOperationFailed(String collectionId, BaseDocument document,
            OperationType operation, IOutputDocMessage message) {

      if (DocIngestHandlerSingle.this.colID.equals(collectionId)) {
        String uri = document.getUri();
        if (isExists(document.getUri())) {
          if (!parseResultsStateDone()) {
            // If we are adding or replacing document and it failed, create a
            // parse result with all chained messages in message object.
            // TODO: a message for failure to delete?
            DocIngestHandlerSingle.this.processException(message
                    .getChainedMessages(), uri, document.getBatchId());
          }
          // Otherwise, just remove identifier from tracked docs.
          this.remove(uri);
        }

        document.setSuccess(false);
      }
    }

    @Override
    public void batchOperationFailed(String collectionId, int batchId,
            IOutputDocMessage message) {

    }

    @Override
    public void batchOperationFailed(String collectionId, int batchId,
            int clientId, String locale, IOutputDocMessage message) {

    }

    /**
     * Clears the document tracked sets. Method does not affect document
     * processing results queue.
     */
    private void clear() {
      inFlightSet.clear();
      inFlightList.clear();
      inFlightDocToMessagesMap.clear();
      inFlightDocToStatusMap.clear();
    }

    /**
     * A method that insert's the documents into the tracking collections. If a
     * document is already an element in the inFlightSet then the document is
     * added in the inFlightList collection.
     * 
     * @param uri
     */
    private void add(String uri) {

      // A second add of a uri already in flight goes to the list instead of the set, so size()
      // counts both sends and the uri stays tracked until both are finished.
      if (!inFlightSet.add(uri)) {
        inFlightList.add(uri);

      }
      else {
        inFlightDocToMessagesMap.put(uri, new ArrayList<Message>());
        inFlightDocToStatusMap.put(uri, InyoConstants.STATUS_OK);
      }
    }

    private boolean isExists(String uri) {

      boolean exists = inFlightSet.contains(uri);
      if (!exists) {
        exists = inFlightList.contains(uri);
      }

      return exists;
    }

    /**
     * Removes the uri form the tracking collection
     * 
     * @param uri
     */
    private boolean remove(String uri) {
      boolean remove;
      // The set copy is removed first; the list holds only repeat sends, so a uri in the list
      // always also had a set entry when it was added.
      if (!inFlightSet.remove(uri)) {
        remove = inFlightList.remove(uri);
      }
      else {
        remove = true;
      }

      // The uri was tracked twice and one copy remains, so its gathered messages and status are
      // reset to the fresh-tracking state (empty list, status 1) for the remaining copy.
      if (this.isExists(uri)) {
        inFlightDocToMessagesMap.get(uri).clear();
        inFlightDocToStatusMap.put(uri, InyoConstants.STATUS_OK);
      }
      else {
        inFlightDocToMessagesMap.remove(uri);
        inFlightDocToStatusMap.remove(uri);
      }

      return remove;
    }

    /**
     * Number of documents still being tracked.
     * 
     * @return
     */
    public int size() {
      // Counts repeat sends too: a uri sent twice and not yet finished counts as 2.
      return inFlightSet.size() + inFlightList.size();
    }
  }

  /** true if the client asked for warning and task error support on open. */
  private boolean supportWarningAndTaskError = false;

  /**
   * Builds an error parse result for the document from the given messages and
   * queues it for the client. A TASK_ERROR message raises the status to task
   * error.
   * 
   * @param msg
   * @param uri
   * @param batchId
   */
  private void processException(ArrayList<Message> msg, String uri, Integer batchId) {
    InyoTracer.entering();
    
    if (supportWarningAndTaskError && GlobalSystem.getSingleInstance().isTaskErrorBatch(batchId)) return;

    // 6 is the document error status; a TASK_ERROR message in the chain raises it to 15, which
    // getDocParseResult sends and then stops on.
    short status = 6;
    for(int i=0;i<msg.size();i++){
      // The loop stops at the first IOException text, so a TASK_ERROR message later in the chain
      // does not raise the status.
      if(msg.get(i).getFormattedText().contains("java.io.IOException")){
        Message mesg = new Message("D0066E.FATAL_IO_ERROR");
        msg.add(0, mesg);
        break;
      }

      if (msg.get(i).getType() == IMessage.MessageType.TASK_ERROR) {
        status = 15;
        s_logger.severe("Sending TASK_ERROR. Message: " + 
                msg.get(i).getFormattedText(InyoConstants.LOG_LOCALE));
      }
    }

    DocParseResult parseResult = new DocParseResult(uri, status, msg);
    parseResult.setLocale(locale);

    try {

      this.addDocToQ(parseResult);

    }
    catch (InterruptedException e) {
      InyoLogger.println("problem with doc indexing for doc  " + uri + " collection " + colID);
      e.printStackTrace();
      s_logger.log(Level.SEVERE,ExtendedException.getFormattedText(e));
    }
    InyoTracer.exiting();
  }

}
