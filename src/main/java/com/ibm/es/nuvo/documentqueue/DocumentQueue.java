package com.ibm.es.nuvo.documentqueue;

import com.ibm.ecmts.common.config.api.AllCollectionProperties;
import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.ecmts.common.config.validation.ValidationException;
import com.ibm.es.nuvo.GlobalSystem;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.configuration.ConfigurationManagerException;
import com.ibm.es.nuvo.inyo.util.InyoConstants;
import com.ibm.es.nuvo.inyo.util.InyoUtil;
import com.ibm.es.nuvo.inyo.util.OOMEShutDown;
import com.ibm.es.nuvo.util.XMLTagger;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * A DocumentQueue is a collection of documents, per collection, that are waiting to be processed.
 * 
 */

public class DocumentQueue {

  private static final String copyright = "Acme Confidential OCO Source Materials " + "\u00A9"
      + " Copyright Acme Ltd. 2006, 2012.   " + "US Government Users Restricted Rights - "
      + "Use, duplication or disclosure restricted by GSA ADP Schedule "
      + "Contract with Acme Ltd.";

  private static String s_className = DocumentQueue.class.getName(); 
  private static final Logger s_logger = Logger.getLogger (s_className);


  private String name = ""; 
  
  private static final String DocQueueElement = "doc_queue";
  private static final String BatchElement = "batch";
  private static final String CollectionIdElement = "collection";

  /**
   * Documents checked out by getDocuments, keyed by collection id and then by URI. An entry stays
   * until removeDocuments, returnDocuments or removeCheckedOutDocs releases it, so the same URI is
   * not handed out twice while it is still checked out.
   */
  private Hashtable<String, Hashtable<String, QueuedDocument>> documentsInBatch;
  private AtomicInteger documentsInBatchCounter = new AtomicInteger(0);
  
  int id;

  volatile long totalDocsProcessed = 0;
  volatile long totalProcessedBytes = 0;
  
  AtomicLong totalDocsSuccessfullyAdded = new AtomicLong(0);
  AtomicLong totalDocsSuccessfullyDeleted = new AtomicLong(0);
  AtomicLong totalNumberOfFailedAdded = new AtomicLong(0);
  AtomicLong totalSizeOfSuccessfullyAdded = new AtomicLong(0);
  AtomicLong totalNumberOfFailedDel = new AtomicLong(0);

  /**
   * A value below 1 turns off the count limit in queueFull.
   */
  int maxSize; // maximum number of documents will not be exceeded
  /**
   * A value of 0 turns off the memory limit. The constructor sets it to 1 MB when neither limit is
   * configured.
   */
  int maxMemorySize; // maximum memory size of all documents will not be exceeded. 
  
  Hashtable<String, LinkedList<QueuedDocument>> documents; // <collectionId, document list>
  Object waitToReceive = new Object();

  /**
   * Number of documents reserved in the queue. It grows in waitOnQueue and shrinks in the removal
   * methods. It is changed only while "waitToReceive" is held, so it stays in step with
   * memoryCounter.
   */
  AtomicInteger counter = new AtomicInteger(0);
  AtomicLong memoryCounter = new AtomicLong(0);

  final Lock lock = new ReentrantLock(true);
  /**
   * Signalled once per freed document, and only when queueFull() is false after the counters drop.
   */
  Condition notFull = null;  
  
  private boolean manageExpirationTime = false;  // if true, implement logic for manage the document expiration time
  
  /**
   * Expiration buckets, oldest first. manageExpiredDocuemnts looks only at the first bucket and
   * then moves lastBucket to the end. Each call therefore starts a new generation, and a document
   * expires only after its bucket reaches the front and the configured timeout has passed.
   */
  private LinkedList<Hashtable<String, Hashtable<String, QueuedDocument>>> documentExpirationBuckets;
  
  private Hashtable<String, Hashtable<String, QueuedDocument>> lastBucket;

  /**
   * Starts at the construction time in ms multiplied by 1000. For example, 1,700,000,000,000 ms
   * becomes 1,700,000,000,000,000. This leaves room for 1000 ids per millisecond before the range
   * of a later restart is reached.
   */
  AtomicLong nextTaskId;  
  Hashtable<Long, String> tasksMap;
  Hashtable<Integer, Long> batchIdMap;
  
  long pushIntoQueueTimeoutMS = 300000; // 300sec
  
  /**
   * Static, so a batch marked as canceled is seen by every queue instance. The value counts the
   * documents rejected from that batch.
   */
  private static ConcurrentHashMap<Integer, AtomicInteger> canceledDocsPerBatch = new ConcurrentHashMap<Integer, AtomicInteger>();
  
  /**
   * Constructor
   * 
   * @param size  number of documents should not be exceeded.
   * @param maxMemorySize maximum memory size of all documents should not be exceeded.
   * @param manageExpirationTime if true, implement logic for manage the document expiration time
   * @param name name of queue
   * @param pushIntoQueueTimeoutSec push document into queue after this timeout
   */
  public DocumentQueue(int size, int maxMemorySize, boolean manageExpirationTime, String name, long pushIntoQueueTimeoutSec) {

    this.documents = new Hashtable<String, LinkedList<QueuedDocument>>();
    this.maxSize = size;
    this.notFull = lock.newCondition();
    this.documentsInBatch =  new Hashtable<String, Hashtable<String, QueuedDocument>>() ;
    this.id = hashCode();
    
    this.maxMemorySize = maxMemorySize;
    // With both limits unset, the queue falls back to a 1 MB memory limit and never becomes
    // unbounded.
    if (this.maxSize < 1 && this.maxMemorySize == 0){
      this.maxMemorySize = 1024 * 1024; //if size and memory size are not configured, set 1mb.
    }

    //set manage expiration time flag:
    this.manageExpirationTime = manageExpirationTime;
    
    this.documentExpirationBuckets = new LinkedList<Hashtable<String, Hashtable<String, QueuedDocument>>>();
    this.lastBucket = new Hashtable<String, Hashtable<String, QueuedDocument>>();
    
    this.tasksMap = new Hashtable<Long, String>();
    this.batchIdMap = new Hashtable<Integer, Long>();
    // Seeded from the clock so task ids from one run are unlikely to repeat ids from an earlier
    // run.
    this.nextTaskId = new AtomicLong(Calendar.getInstance().getTimeInMillis()*1000);    
    this.name = name;
    
    // The timeout is given in seconds and stored in ms. For example, 300 s becomes 300000 ms.
    this.pushIntoQueueTimeoutMS = pushIntoQueueTimeoutSec * 1000;    
  }
  
 
  /**
   * Constructor, without managing the document expiration time
   * 
   * @param size  number of documents should not be exceeded.
   * @param maxMemorySize maximum memory size of all documents should not be exceeded.
   * @param name name of queue
   * @param pushIntoQueueTimeoutSec push document into queue after this timeout
   */
  public DocumentQueue(int size, int maxMemorySize, String name, long pushIntoQueueTimeoutSec) {
    this(size, maxMemorySize, false, name, pushIntoQueueTimeoutSec);
  }

  /**
   * get all collections in this queue
   * 
   * @param allCollections
   */
  public void getAllCollections(Vector<String> allCollections){
    synchronized (documents){
      Enumeration<String> keys = documents.keys();
      while(keys.hasMoreElements()){
        String collectionId = keys.nextElement();
        allCollections.add(collectionId);      
      }
    }
  }
  
  /**
   * generate a list of all collection queue info
   * 
   * @param allCollections
   */
  public void getAllCollectionsQueueInfo(List<CollectionQueueInfo> allCollections){
    synchronized (documents){
      Enumeration<String> keys = documents.keys();
      while(keys.hasMoreElements()){
        String collectionId = keys.nextElement();
        LinkedList<QueuedDocument> collectionDocs = documents.get(collectionId);
        if ((collectionDocs != null) && (collectionDocs.size() > 0))
        {
          QueuedDocument doc = collectionDocs.getFirst();
          if (doc != null) {
            allCollections.add(new CollectionQueueInfo(collectionId, doc.getCreationTime()));
          }
        }
      }
    }
  }
  
  /**
   * Add a document into queue.
   * Blocks until there is room in the queue, then places the document on the queue.
   * 
   * @param collectionId the collection id
   * @param document  doc to add
   * @throws DocumentQueueInsertException
   */  
  public boolean addDocument(String collectionId, BaseDocument document) throws DocumentQueueInsertException {
    boolean spotReserved = false;    
    
    try {
      // first, wait on the queue. It can take a long time.
      spotReserved = this.waitOnQueue(collectionId, document);
    }
    catch (InterruptedException e) {
      throw new DocumentQueueInsertException(new Message( "I0008E.CANNOT_INSERT_DOCUMENT" , collectionId , document ),e);
    }
    catch (OutOfMemoryError e)
    {
      // After an OutOfMemoryError the queue is shut down, spotReserved stays false, and the
      // document is not placed.
      OOMEShutDown.shutDown(e);
    }
    //if a spot has been reserved in the document queue, put the document on the queue
    if (spotReserved) {
      this.placeDocOnQueue(collectionId, document);
      return true;
    }
    
    return (spotReserved);
  }
  
 
  public long getTotalDocsProcessed() {
    return totalDocsProcessed;
  }
  
  public long getTotalDocsSuccessfullyAdded() {
    return totalDocsSuccessfullyAdded.get();
  }

  public long getTotalDocsSuccessfullyDeleted() {
    return totalDocsSuccessfullyDeleted.get();
  }

  
  public long getTotalProcessedBytes() {
    return totalProcessedBytes;
  }
  
  /**
   * Get a list of documents of a particular collection.
   * @param collectionId the collection id
   * @param documentList returned document list
   * @param batchMemorySize memory size limit
   */
  public void getDocuments(String collectionId, LinkedList<QueuedDocument> documentList, int batchMemorySize){
    getDocuments(collectionId, documentList, batchMemorySize, -1);
  }
  /**
   * Get a list of documents of a particular collection based on a configured limit of memory size.
   * Also getting specific number of delete docs to a batch. If the configured number of delete docs is 0, 
   * then put all delete docs to a batch.
   * 
   * @param collectionId the collection id
   * @param documentList returned documents
   * @param batchMemorySizeBytes memory size limit
   * @param maxNumOfDeleteDocs number of delete doc to be fetched
   */
  public void getDocuments(String collectionId, LinkedList<QueuedDocument> documentList, int batchMemorySizeBytes, int maxNumOfDeleteDocs)
  {
    // This lookup happens outside the lock. The list is read again under "documents" only through
    // this reference, so a list swapped in by a concurrent rename is not seen.
    LinkedList<QueuedDocument> list = documents.get(collectionId);
    if (list != null) {
      synchronized (documents) {
        Hashtable<String, QueuedDocument> collDocsInBatch = documentsInBatch.get(collectionId);
        if (collDocsInBatch == null) {
          collDocsInBatch = new Hashtable<String, QueuedDocument>();
          documentsInBatch.put(collectionId, collDocsInBatch);
        }
        // decide if these docs are deleteDocuments
        boolean isFirstDelete = false;
        // With -1, deletes and adds are mixed in one batch, limited by memory only. Otherwise a
        // batch holds only deletes or only non-deletes, depending on the type of the first queued
        // document.
        if (maxNumOfDeleteDocs != -1){
          QueuedDocument firstDocument = (list.size() > 0) ? list.get(0) : null;
          isFirstDelete = ((firstDocument != null) && (firstDocument.getDocument() instanceof DeleteDocument));
        }
        
        ListIterator<QueuedDocument> iterator = list.listIterator();
        int currenBatchMemorySize = 0; 
        boolean batchFull = false;
        while (iterator.hasNext() && !batchFull) {

          QueuedDocument queuedDocument = iterator.next();
          //if this is a canceled docs batch, then skip it: 
          if (isTaskErrorBatch(queuedDocument.getDocument().getBatchId())) {
            continue;
          }
          
          String url = queuedDocument.getDocument().getUri();
          boolean isCommandDoc = isCommandDocument(url);

          //check if there's a pending command document in the batch. If so, fetch only docs before the command
          if (isCommandDoc) {
            if (queuedDocument.isRetrievePending()) {
              break;
            }
          }
          
          // Skips documents already checked out and any URI already in the batch, so each URI
          // appears at most once in documentsInBatch.
          if (!queuedDocument.isRetrievePending() && url != null && !collDocsInBatch.containsKey(url)) {
        	  // handle with delete command
        	  if ((maxNumOfDeleteDocs != -1) && (isFirstDelete || (queuedDocument.getDocument() instanceof DeleteDocument))){
        		  //process delete document
        		  if (isFirstDelete && (queuedDocument.getDocument() instanceof DeleteDocument))
        		  {
        			  queuedDocument.setRetrievePending(true);
        			  documentList.add(queuedDocument);        			  
        			  // A limit of 0 means take every leading delete. A positive value caps the
        			  // number of deletes in the batch.
        			  batchFull = ((maxNumOfDeleteDocs > 0) && (documentList.size() >= maxNumOfDeleteDocs)); 
        		  }
        		  else {
        			  // When the first document is a delete, non-deletes are left for a later
        			  // batch. When it is not, deletes are left.
        			  continue;
        		  }
        	  }
        	  else {
          			// The first document is always taken, even when it is larger than
          			// batchMemorySizeBytes, so an oversized document cannot block its collection.
          			if (documentList.size() != 0 && (currenBatchMemorySize + queuedDocument.getDocument().getDocumentSize() > batchMemorySizeBytes ) ) {
          				batchFull = true;
          				continue; // batchFull ends the loop without taking this document
          			}
          			
            	  queuedDocument.setRetrievePending(true);
            	  documentList.add(queuedDocument);
            	  currenBatchMemorySize += queuedDocument.getDocument().getDocumentSize();
        	  }
        	  
        	  if (url != null){
                  collDocsInBatch.put(url, queuedDocument);
                  documentsInBatchCounter.incrementAndGet();
                  iterator.remove();
                  
                  // Dropping the empty list keeps getAllCollections and getAllCollectionsQueueInfo
                  // limited to collections that still have waiting documents.
                  if (list.size() == 0) {
                      documents.remove(collectionId);
                    }
        	  }
          }
        }
      }
    }
  }
  
  /**
   * Get a list of documents of a particular collection based on a default limit of memory size.
   * 
   * @param collectionId the collection id
   * @param documentList returned documents
   */
  public void getDocuments (String collectionId, LinkedList<QueuedDocument> documentList){
	  // Uses the configured system batch memory size and allows any number of deletes.
	  int batchMemorySize = CFG.Preloaded.System.documentBatchMemorySize.intValue();
	  getDocuments(collectionId, documentList, batchMemorySize);
  }

  /**
   * remove a list of committed documents.
   * @param collectionId the collection id
   * @param queuedDocuments document list to be removed
   * @param successfulDocuments input Queue: used to figure out the size of successfully added documents. Output Queue: returns a list of documents successfully added.
   */
  public void removeDocuments(String collectionId, LinkedList<QueuedDocument> queuedDocuments, List<String> successfulDocuments){
    int size = 0;
    int calculatedTotalProcessedBytes = 0;
    int successfullAdds = 0 ; int failedAdds = 0; int successfulDels = 0; int failedDels = 0;
    long addedSize = 0;
    int alreadyReleased = 0;
    
    // The queue name decides the statistics: "input" counts added sizes and delete results, and
    // any other name counts PreparedDocument adds.
    boolean thisIsInputQueue = name.equalsIgnoreCase("input"); 
    
    // update documentsInBatch
    synchronized (documents) {

      Hashtable<String,QueuedDocument> collDocsInBatch = documentsInBatch.get(collectionId);
      ListIterator<QueuedDocument> iterator = queuedDocuments.listIterator();
      while(iterator.hasNext()) {
        QueuedDocument queuedDocument = iterator.next();
        String url = queuedDocument.getDocument().getUri();
        Long taskId = queuedDocument.getDocument().getTaskId();
        if ( (url != null) && (collDocsInBatch != null) ) {
          QueuedDocument doc = collDocsInBatch.get(url);
          // A URI already released makes doc null here, and the document is skipped; its
          // reservation was already freed or kept by the path that released it.
          if (doc == null) {
            alreadyReleased++;
            continue;
          }
          BaseDocument bDoc = doc.getDocument();
          String docURI = bDoc.getUri(); 
          
          if (thisIsInputQueue){
              if (bDoc instanceof DocumentImpl) {
        		  if ( (successfulDocuments != null) && (docURI != null) && (successfulDocuments.contains(docURI)) ) {
        			  // Added and processed sizes subtract 4000 bytes per document from the memory
        			  // size. For example, a 10000-byte document counts as 6000 processed bytes.
        			  addedSize += bDoc.getDocumentSize() - 4000;
        			  // Removing the URI leaves only the entries that were not matched. On the
        			  // output queue the same list instead collects the successful URIs.
        			  successfulDocuments.remove(docURI);
        		  }
              }
        	  else if (bDoc instanceof DeleteDocument) {
              	if (bDoc.getSuccess()) {
              		successfulDels += 1;
            	} else {
            		failedDels += 1;
            	}
        	  } else {
        		  s_logger.warning("Got a document in input queue that is not DocumentImpl and not DeleteDocument. The document is of type: " +
        				  bDoc.getClass().toString());
        	  }
          } else {
        	  if (bDoc instanceof PreparedDocument) {
              	if (bDoc.getSuccess()) {
            		successfullAdds += 1;
            		if ( (successfulDocuments != null) && (docURI != null)) {
            			successfulDocuments.add(docURI);
            		}
            	} else {
            		failedAdds += 1;
            	}
              } else if (bDoc instanceof DeleteDocument){
                // deleted docs are not counted in the output queue
              } else {
            	  s_logger.warning("Got a document in output queue that is not PreparedDocument and not DeleteDocument. " +
            	  		"The document is of type: " +
            	  		bDoc.getClass().toString());
              }
          }
          size += bDoc.getDocumentSize();
          calculatedTotalProcessedBytes += bDoc.getDocumentSize() - 4000;
          collDocsInBatch.remove( url );
          if (collDocsInBatch.size() == 0){
            documentsInBatch.remove(collectionId);
          }
          documentsInBatchCounter.decrementAndGet();
          doc.dispose();
          // Must run for every released document, or the batchIdMap and tasksMap entries remain
          // and getNumberOfDocsInProcessPerBatch never reaches 0.
          updateCounters(bDoc, collectionId, taskId, url);
        }
      }
    }
    
    // The condition requires the fair lock. Counters are updated under "waitToReceive" inside it,
    // so waiters see consistent totals when they wake.
    lock.lock();
    try {
      synchronized (waitToReceive) {
          int queuedSize = queuedDocuments.size() - alreadyReleased;
          // Decrements by the size of the list passed in, less the documents already released.
          counter.addAndGet( ( -1 * queuedSize) );
          totalDocsSuccessfullyAdded.addAndGet( successfullAdds );
          totalNumberOfFailedAdded.addAndGet( failedAdds );
          totalDocsSuccessfullyDeleted.addAndGet( successfulDels );
          totalNumberOfFailedDel.addAndGet( failedDels );          
          totalSizeOfSuccessfullyAdded.addAndGet(addedSize);
          memoryCounter.addAndGet( ( -1 * size) );

          totalProcessedBytes += calculatedTotalProcessedBytes;
          totalDocsProcessed+=queuedDocuments.size();

          // Wake up threads which are waiting for a spot in the queue:
          if(!queueFull()){
            // Signals once per freed slot, so several blocked producers can recheck the limits.
            for(int i = 0; i < queuedDocuments.size(); i++){
              this.notFull.signal();
            }
          }
        }	  	  
    } finally {
      lock.unlock();
    }
  }

  /**
   * Just update the document queue memory counter
   * @param size the memory size differential
   */
  public void updateMemoryCounter(long size){
    // Adjusts memory without changing the count. A negative size releases memory.
    synchronized (waitToReceive) {
      memoryCounter.addAndGet(size);      
    }
  }
  
  /**
   * Added document into document expiration time buckets
   * @param collectionId
   * @param doc
   */
  private void addDocumentToExpirationTimeBucket(String collectionId, BaseDocument doc){
    if (manageExpirationTime){
      // "documentExpirationBuckets" also guards lastBucket, which is replaced under this monitor.
      synchronized (this.documentExpirationBuckets) {
        QueuedDocument qDoc = new QueuedDocument(doc);
        // Each start of processing adds a try, and a later bucket entry for the same URI replaces
        // the earlier one. manageExpiredDocuemnts compares this count with the retry limit.
        qDoc.increaseDocumentTriesNumber();
        qDoc.setTimeStamp(Calendar.getInstance());
        Hashtable<String, QueuedDocument> collectionList = lastBucket.get(collectionId);
        if(collectionList == null)
        {
          collectionList = new Hashtable<String, QueuedDocument>(); 
          lastBucket.put(collectionId, collectionList);
        }
          
        // Keyed by URI, so two documents with the same URI in one collection share one entry.
        collectionList.put(doc.getUri(), qDoc);        
      }
    }
  }
  
  /**
   * remove document from any of expiration time bucket
   * @param collectionId
   * @param url
   */
  private void removeDocumentFromExpirationTimeBucket(String collectionId, String url){
    synchronized (this.documentExpirationBuckets) {
      //try to remove document from LastBucket
      if (removeDocFromBucket(collectionId, url, lastBucket))
        return;
      Iterator<Hashtable<String, Hashtable<String, QueuedDocument>>> bucketsIter = documentExpirationBuckets.iterator();
      Hashtable<String, Hashtable<String, QueuedDocument>> currentBucket = null;
      while (bucketsIter.hasNext()){
        currentBucket = bucketsIter.next();
        if (removeDocFromBucket(collectionId, url, currentBucket))
          return;
      }      
    }
  }
  /**
   * manage document process start time 
   * @param collectionId
   * @param doc
   */
  public void documentProcessStartTimeCount(String collectionId, BaseDocument doc){
    if (manageExpirationTime){
      addDocumentToExpirationTimeBucket(collectionId, doc);
    }
  }

  /**
   * manage document process done  
   * @param collectionId
   * @param url
   */
  public void documentProcessDone(String collectionId, String url){
    if (manageExpirationTime){
      removeDocumentFromExpirationTimeBucket(collectionId, url);
    }
  }

  /**
   * remove document from a expiration time bucket
   * @param collectionId
   * @param url
   * @param bucket
   * @return true if this bucket contains the document url
   */
  private boolean removeDocFromBucket(String collectionId, String url,
      Hashtable<String, Hashtable<String, QueuedDocument>> bucket) {
    Hashtable<String, QueuedDocument> collList  = bucket.get(collectionId); 
    if (collList == null)
      return false;
    QueuedDocument doc = collList.get(url);
    if (doc != null){
      collList.remove(url); 
      if (collList.isEmpty())
        bucket.remove(collectionId);
      return true;
    }else
      return false;
  }


  /**
   * get counter which reflects number of documents under process
   * @return
   */
  public int getCounter(){    
    return counter.get();
  }

  /**
   * get memory size of all documents under process
   * @return
   */
  public long getMemoryCounter(){    
    return memoryCounter.get();
  }

  /**
   * get number of documents for specific collection under process
   */
  public int getQueueSize(String key){
    // really we just want the size for that collection
    if (documents.get(key)==null) {
      return 0;
    } else {
      return documents.get(key).size();
    }
  }


  /**
   * Place a document on the queue
   * @param collectionId the collection id
   * @param document the basedocument
   */
  private void placeDocOnQueue(String collectionId, BaseDocument document){

    synchronized (this.documents){
      this.ensureCollectionID(collectionId, document);
      
      LinkedList<QueuedDocument> list = this.documents.get(collectionId);
      if(list == null){
        list = new LinkedList<QueuedDocument>();
        documents.put(collectionId, list);
      }
      
      synchronized(list){
        // Added at the tail. returnDocuments puts documents back at the head, so returned
        // documents are retried before newer ones.
        list.add(new QueuedDocument(document));
      }
      
      // Only DocumentImpl and DeleteDocument are counted per batch. updateCounters applies the
      // same test, so increments and decrements match.
      int batchId = -1;
      if (document instanceof DocumentImpl || document instanceof DeleteDocument)
    	  batchId = document.getBatchId();
      
      if (batchId > -1){ // there is batchID
        synchronized (batchIdMap) {
        	Long counter = batchIdMap.get(batchId);
        	if(counter == null)
        		batchIdMap.put(batchId, new Long(1));
        	else
        		batchIdMap.put(batchId, ++counter);          
        }      
      }
      
      if (manageExpirationTime){
        // Task ids exist only when expiration is managed. Without it the task id is never set
        // here.
        document.setTaskId(nextTaskId.getAndIncrement());
        tasksMap.put(document.getTaskId(), document.getUri());
      }
    }
    

  }


	/**
	 * Changes the collectionId of the document if the given collectionId is a
	 * nested collectionId of the document's collectionId.
	 * 
	 * @param collectionID the collectionId
	 * @param document    the document
	 */
	private void ensureCollectionID(String collectionID, BaseDocument document) {
		if (document instanceof TeeStreamDocument) {
			String documentCollectionName = ((TeeStreamDocument) document).getCollectionId();
			if (documentCollectionName != null) {
				// Adopts the given id only when it differs and contains "/name" or "\name", that
				// is, when it is a nested path of the document's own collection.
				if (!documentCollectionName.equalsIgnoreCase(collectionID)
						&& (collectionID.contains("/" + documentCollectionName) || collectionID.contains("\\" + documentCollectionName))) {
					((TeeStreamDocument) document).setCollectionId(collectionID);
				}
			}
		}
	}
	

  /**
   * return document's uri for this task id
   * @param taskId
   * @return
   */
  public String getDocUriByTaskId(long taskId){
    return tasksMap.get(taskId);
  }
  /**
   * Waits for room in the queue and reserves a spot. If no room, it will block.  
   * When it returns true, it must be followed by a call to the placeDocOnQueue method.
   * 
   * @param collectionId the collection id
   * @param document    the basedocument
   */
  private boolean waitOnQueue(String collectionId, BaseDocument document) throws InterruptedException {

    lock.lock();
    try {
      long startTime = System.currentTimeMillis(); 
      long now = 0;
      int waitCount = 0 ;
      int expiredCount = 0;
      boolean pushIntoQueue = false;
      // Waits while adding this document would exceed either limit. Each wait lasts at most 5 s,
      // so the timeout check runs even if no signal arrives.
      while(queueFull(document.getDocumentSize())){
        now = System.currentTimeMillis();
        // After the timeout the document is pushed even if the count limit is exceeded, but only
        // while current memory is within maxMemorySize. This prevents a permanent stall without
        // letting memory grow without bound.
        if (( now- startTime > pushIntoQueueTimeoutMS) && (maxMemorySize == 0 || memoryCounter.get() <= maxMemorySize )){
          //force push into queue after pushIntoQueueTimeoutMS, to avoid stuck
          pushIntoQueue = true;
          break;
        }
        if (!this.notFull.await(5, TimeUnit.SECONDS))
           expiredCount++ ; 
        waitCount++;
      }
      
      // If the batch got canceled while waiting to be put in the DocumentQueue, then ignore the document.
      if ( isTaskErrorBatch(document.getBatchId()) ) {
        return false;
      }      
      
      synchronized (waitToReceive) {
        counter.incrementAndGet();
        memoryCounter.addAndGet(document.getDocumentSize());        
      }
      
      if (pushIntoQueue){
          s_logger.fine("waitOnQueue batchId "+document.getBatchId()+" waitCount "+ waitCount +" waitDuration "+(System.currentTimeMillis() - startTime) +" ms memoryCounter "
                  +memoryCounter.get()+" maxMemorySize "+maxMemorySize+" maxSize "+maxSize+" counter "+counter.get()+" documentSize "+document.getDocumentSize()+" expiredCount "+expiredCount+" numberOfDocsInProcessPerBatch "+getNumberOfDocsInProcessPerBatch(document.getBatchId()) +" batchIdMapSize "+batchIdMap.size());                
      }       
    } finally {
      lock.unlock();
    }

    return true; // true means the caller must complete the queue processing
  }
  

  /**
   * write all documents in this queue to an out put stream
   * @param os
   * @throws IOException
   */
  public void writeTo(OutputStream os) throws IOException{
            
    XMLTagger xmlTagger = new XMLTagger(true, true);
    xmlTagger.openStartElement(DocQueueElement);
    xmlTagger.writeAttr("version", "1.0");
    xmlTagger.closeTag();
    
    synchronized (this.documents){
      Enumeration<String> keys = this.documents.keys();
      while(keys.hasMoreElements())
      {
        String collectionId = keys.nextElement();
        LinkedList<QueuedDocument> sourceList = this.documents.get(collectionId);
        if( (sourceList!= null) && (sourceList.size() > 0)){ // found a non-empty collection list         
          xmlTagger.startElement(BatchElement);
          xmlTagger.startElement(CollectionIdElement);
          xmlTagger.writeText(collectionId);
          xmlTagger.endElement(CollectionIdElement);
        
          // copy the collection docs to the output docs
          ListIterator<QueuedDocument> iterator = sourceList.listIterator();
          while(iterator.hasNext()) {
            QueuedDocument queuedDocument = iterator.next();
            BaseDocument doc = queuedDocument.getDocument();
            doc.writeTo(xmlTagger);
          }
          xmlTagger.endElement(BatchElement);
        }
      }
    }
    xmlTagger.endElement(DocQueueElement);
    String xml = xmlTagger.getXML();
    try {
      // Written only after "documents" is released. If an element throws, nothing is written to
      // the stream.
      os.write(xml.getBytes("UTF-8"));
    } catch (UnsupportedEncodingException e) {
      // cannot happen because "UTF-8" is always supported
    }
  }
  
  /**
   * check if input string is a command doc.
   * @param uri
   * @return
   */
  private boolean isCommandDocument(String uri){    
    return uri != null && uri.startsWith("command://");
  }
  

  /**
   * 
   * @param oldCollectionId the collection id
   * @param newCollectionId rename the collection id to new collection id *
   */
  public void renameCollection(String oldCollectionId, String newCollectionId){   
    
    synchronized (documents){
      LinkedList<QueuedDocument> list = this.documents.get(oldCollectionId);
      if(list != null){
        // The checked-out map moves with the list, so later removeDocuments calls must use the new
        // id.
        this.documents.remove(oldCollectionId);
        documents.put(newCollectionId, list);
      }
      Hashtable<String,QueuedDocument> collDocsInBatch = this.documentsInBatch.get(oldCollectionId);
      if(collDocsInBatch != null){
        this.documentsInBatch.remove(oldCollectionId);
        documentsInBatch.put(newCollectionId, collDocsInBatch);
      }
    }    
  }
  
   
  /**
   * is queue full?
   * @return
   */
  private boolean queueFull(){
    // Uses strict greater-than, so it is true only once a limit has been passed. The one-argument
    // form also checks the incoming size.
    if ( ( (this.maxSize >= 1 ) && (this.counter.get() > this.maxSize ) ) ||
         ( (this.maxMemorySize != 0) && (this.memoryCounter.get() > this.maxMemorySize ) ) )
      return true;
    return false;        
  }
  /**
   * will the queue be full after adding new document?
   * @param waitingDocSize
   * @return
   */
  private boolean queueFull(int waitingDocSize){
    if(queueFull()){
      return true;
    }else{
      // An empty queue always accepts a document, even one larger than maxMemorySize, so large
      // documents cannot wait forever.
      if(maxMemorySize != 0 && memoryCounter.get() > 0 ){
        // A limit of 0 turns off this memory check.
        if((memoryCounter.get() + waitingDocSize) > maxMemorySize)
          return true;
        else
          return false;
      }else{
        return false;
      }
    }
    
  }

  /**
   * Returns checked out documents to the front of the queue of their collection.
   * @param collectionId the collection id
   * @param queuedDocuments return document list
   */
  public void returnDocuments(String collectionId, LinkedList<QueuedDocument> queuedDocuments){
    synchronized (documents){
      Hashtable<String,QueuedDocument> collDocsInBatch = this.documentsInBatch.get(collectionId);
      ListIterator<QueuedDocument> iterator = queuedDocuments.listIterator();
      LinkedList<QueuedDocument> sourceList = this.documents.get(collectionId);
      if(sourceList == null){
        sourceList = new LinkedList<QueuedDocument>(); 
        documents.put(collectionId, sourceList);
      }
      while(iterator.hasNext()) {
        QueuedDocument queuedDocument = iterator.next();              
        String url = queuedDocument.getDocument().getUri();
        
        // Cleared so getDocuments can hand the document out again.
        queuedDocument.setRetrievePending(false);
        
        synchronized (sourceList){
          // Adding each document at the head reverses the order of the returned list: its last
          // element becomes the first in the queue.
          sourceList.addFirst(queuedDocument);
        }
        if ( (url != null) && (collDocsInBatch != null) ) {                    
          // Counter and counters of memory are left as is, because the document remains reserved
          // in the queue.
          collDocsInBatch.remove( url );
          this.documentsInBatchCounter.decrementAndGet();
        }
      }      
    }
  }


  /**
   * check if DocumentQueue is configured to manage expiration time of documents
   * @return
   */
  public boolean getManageExpirationTime() {    
    return this.manageExpirationTime;
  }

  /**
   * manage expired documents
   * @param docsToRemove
   */
  public void manageExpiredDocuemnts(Hashtable<String, LinkedList<QueuedDocument>> docsToRemove) {
    // The output map is cleared first, so it holds only this call's removals. It stays empty when
    // expiration is not managed.
    docsToRemove.clear();
    if (!this.manageExpirationTime)
      return;
    synchronized (this.documentExpirationBuckets) {
      if (!documentExpirationBuckets.isEmpty()){
        Hashtable<String, Hashtable<String, QueuedDocument>> currentBucket = documentExpirationBuckets.getFirst();
        
        boolean expVerified = false;
        Iterator<String> collectionIter;
        if(currentBucket.size() > 0){
          collectionIter = currentBucket.keySet().iterator();
          while (collectionIter.hasNext()){
            String collectionId = collectionIter.next();
            AllCollectionProperties  collection = null ;
            try {
              collection = GlobalSystem.getSingleInstance().getConfigurationManager().getCollection(collectionId);
              if (collection == null) { // collection does not exist
                collectionIter.remove();
                continue;
              }
            }catch (ConfigurationManagerException e) {
              collectionIter.remove();
              continue; 
            }
            Hashtable<String, QueuedDocument> collList  = currentBucket.get(collectionId);
            Iterator<String> docsIter = collList.keySet().iterator();
            LinkedList<QueuedDocument> docsToReturn = new LinkedList<QueuedDocument>();
            LinkedList<QueuedDocument> collDocsToRemove = new LinkedList<QueuedDocument>();
            QueuedDocument doc;
            while (docsIter.hasNext()){
              doc = collList.get(docsIter.next());
              // Only the first document's timestamp is compared. Once one document is found
              // expired, the whole bucket is treated as expired.
              if (!expVerified ){
                Calendar nowMinusExpTime = Calendar.getInstance();
                try {
                  // If the timeout cannot be read, the current time is used, so the first document
                  // always counts as expired.
                  nowMinusExpTime.add(Calendar.SECOND, (-1 * CFG.System().getDocumentTimeout().intValue()));
                }catch (ValidationException e) {
                  //just ignore
                }
                if (nowMinusExpTime.before(doc.getTimeStamp()))
                  break;// bucket has not expired yet
                else
                  expVerified = true;
              } 

              try {
                // Documents over the retry limit are given to the caller for removal. The rest go
                // back to the head of their collection queue.
                if (doc.getDocumentTriesNumber() > CFG.System().getDocumentRetryNumber().intValue() ){
                  collDocsToRemove.add(doc);
                  s_logger.log(Level.WARNING, new Message("G0049E.DOCUMENT_EXCEEDED_RETRY_LIMIT", 
                          InyoUtil.base64ToString(doc.getDocument().getUri(), "UTF-8") ,
                          collectionId ).getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
                  s_logger.info("Document ["+ InyoUtil.base64ToString(doc.getDocument().getUri()) +
                  		"] of collection ["+collectionId+"] was removed. Creation time="+doc.getCreationTime()+ ", Timestamp="+  doc.getTimeStamp() + ", batchId="+doc.getDocument().getBatchId());
                }else{
                  docsToReturn.add(doc);
                  s_logger.log(Level.WARNING, new Message("G0048E.DOCUMENT_EXPIRATION_TIME_ELAPSED", 
                          InyoUtil.base64ToString(doc.getDocument().getUri(), "UTF-8") ,
                          collectionId ).getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));  
                }
              }catch (ValidationException e) {
              }              
            }

            // The first bucket is not expired yet, so it and the newer buckets are kept for a
            // later call.
            if(!expVerified)
              break;
            if (!collDocsToRemove.isEmpty())
              docsToRemove.put(collectionId, collDocsToRemove);
            if (!docsToReturn.isEmpty())
              this.returnDocuments(collectionId, docsToReturn);
          }
        }
        // Buckets are dropped only when expired or empty. Collections whose configuration is
        // missing are removed from the bucket without being returned.
        if (expVerified || currentBucket.isEmpty()){
          documentExpirationBuckets.removeFirst();
        }
      }
      // An empty lastBucket is not queued, so idle periods add no empty buckets.
      if (!lastBucket.isEmpty()){
        documentExpirationBuckets.addLast(lastBucket);
        lastBucket = new Hashtable<String, Hashtable<String, QueuedDocument>>();
      }
    }
  }

  /**
   * get number of documents in process for all collections.
   * @return
   */
  public int getNumberOfDocsInProcess(){
    return documentsInBatchCounter.get();
  }

  /**
   * get number of documents in process for a specific batch
   * @param batchId
   * @return
   */
  public int getNumberOfDocsInProcessPerBatch(int batchId){
	  int number = 0;
	  Long numberInProcess = batchIdMap.get(batchId);
	  if (numberInProcess != null)
		  number = numberInProcess.intValue();
	  return number;   
  }
  
  /**
   * get number of documents in process for given collection
   * @param collection
   * @return
   */
  public int getNumberOfDocsPerCollection(String collection) {
    int size = 0;
    
    synchronized (documents){
      LinkedList<QueuedDocument> waitingDocs = this.documents.get(collection);
      Hashtable<String,QueuedDocument> checkedOutDocs = this.documentsInBatch.get(collection);            
      if (waitingDocs != null) {
        size = waitingDocs.size();
      }
      if (checkedOutDocs != null) {
        size += checkedOutDocs.size();
      }
    }
    return size;
  }

  /**
   * Method to write out to data the number of documents that have been successfully deleted
   * Only useful on an input queue
   * @return
   */
  public long getTotalNumberOfSuccessfullyDelDocs() {
    return totalDocsSuccessfullyDeleted.get();
  }

  /**
   * Method to write out to data the number of documents that have been successfully added
   * Only useful on an output queue
   * @return
   */
  public long getTotalNumberOfSuccessfullyAddedDocs() {
    return totalDocsSuccessfullyAdded.get();
  }

  /**
   * Method to write out to data the number of documents that failed added
   * @return
   */
  public long getTotalNumberOfFailedAddedDocs() {
    return totalNumberOfFailedAdded.get();
  }

  /**
   * Method to write out to data the total size of added successfully added documents
   * Only useful on an input queue
   * @return
   */
  public long getTotalSizeOfSuccessfullyAddedDocs() {
    return totalSizeOfSuccessfullyAdded.get();
  }
  
  /**
   * Method to write out the total number of failed DelDoc Documents
   * @return totalNumberOfFailedDel
   */
  public long getTotalNumberOfFailedDelDocs() {
    return totalNumberOfFailedDel.get();
  }

  /**
   * Returns true if the batch was marked as non-recoverable.
   *  
   * @param batchId
   * @return
   */
  private boolean isTaskErrorBatch(Integer batchId) {
      if (batchId != null)
    	return canceledDocsPerBatch.containsKey(batchId);
      return false;
  }

  /**
   * Set the a batch as contaminated
   * @param batchId
   */
  public static void setTaskErrorBatch(Integer batchId) {
      // Only non-negative ids are stored. putIfAbsent keeps an existing rejection count when a
      // batch is marked more than once.
      if (batchId != null && batchId.intValue() > -1)
    	  canceledDocsPerBatch.putIfAbsent(batchId, new AtomicInteger(0));
      else
    	  s_logger.log(Level.WARNING, "Could not set batch as contaminated since parameters are invalid (batchId="+(batchId != null ? batchId : "null)") );
  }
  
  /**
   * Remove the contaminated batch from its matching list.
   * @param batchId
   */
  public static synchronized void removeTaskErrorBatch(Integer batchId) {
	
	if (batchId != null && batchId.intValue() > -1)
		canceledDocsPerBatch.remove(batchId);
  }
  
  /**
   * Get the number of documents that were rejected due to their corresponding task being canceled
   * @return the number of rejected documents
   */
  public static int getNumOfRejectedDocs(Integer batchId) {
	  
    if (batchId != null) {
    	AtomicInteger res = canceledDocsPerBatch.get(batchId);
    	if (res != null)
    		return res.intValue();
    }
    return 0;
  }

  
  

  /**
   * This method allows marking all non checked out docs as failed and removing them from the document queue.
   * 
   * @param collId Collection which is processed
   * @param batchId batch that is processed.
   * 
   */
  public void removeNonCheckedOutDocs(String collId, Integer batchId){
	  
    ArrayList<String> failedUris = new ArrayList<String>();
    ArrayList<Long> failedTaskIDS = new ArrayList<Long>();
    int addedDocsRemoved = 0;
    int deletedDocsRemoved = 0;
    int calculatedTotalProcessedBytes = 0;
    long removedDocsSize = 0;
    
    boolean thisIsInputQueue = name.equalsIgnoreCase("input"); 
    
    synchronized (documents) {
      LinkedList<QueuedDocument> collectionsDocuments = documents.get(collId);
      if ( (collectionsDocuments != null) && (collectionsDocuments.size() > 0) ) {
        ListIterator<QueuedDocument> documentIterator = collectionsDocuments.listIterator();
          
    	  while(documentIterator.hasNext()) {
    		  QueuedDocument doc = documentIterator.next();
    		  //remove canceled documents from collection queue
    		  if (doc != null){
    			  	BaseDocument bDoc = doc.getDocument();
    			  	// Throws if batchId is null, unlike isTaskErrorBatch.
    			  	if ( (bDoc != null) && (batchId.intValue() == bDoc.getBatchId()) ) {
						removedDocsSize += bDoc.getDocumentSize();

						calculatedTotalProcessedBytes += bDoc.getDocumentSize() - 4000;

						if ( thisIsInputQueue ) {
							if ( bDoc instanceof DeleteDocument ) {
								deletedDocsRemoved++;
							} else {
								addedDocsRemoved++;
							}
							//log canceled document 
							AtomicInteger cancelled = canceledDocsPerBatch.get(bDoc.getBatchId());
							if ( cancelled != null )
								cancelled.incrementAndGet();
							else
								s_logger.warning("Could not count cancelled document " + bDoc.getUri() + " of batch " + bDoc.getBatchId());
						} else {
							if ( bDoc instanceof DeleteDocument )
								deletedDocsRemoved++;
							else
								addedDocsRemoved++;
							// On a non-input queue, the documents of the same batch that are
							// checked out in the system document queue are collected for removal
							// after the locks are released.
							failedUris.add(bDoc.getUri());
							failedTaskIDS.add(bDoc.getTaskId());
						}

						documentIterator.remove();

						doc.dispose();

						updateCounters(bDoc, collId, bDoc.getTaskId(), bDoc.getUri());
					}
    		  }
    	  }
      }
    }

    // Both adds and deletes are freed on every queue.
    int totalDocsRemoved = addedDocsRemoved + deletedDocsRemoved;
    
    lock.lock();
    try {
      synchronized (waitToReceive) {
          counter.addAndGet( (-1 * totalDocsRemoved) );
          memoryCounter.addAndGet( (-1 * removedDocsSize) );
          
          if (name.equalsIgnoreCase("input"))
          {
            totalProcessedBytes += calculatedTotalProcessedBytes;
            totalDocsProcessed+=totalDocsRemoved;
            totalNumberOfFailedDel.addAndGet( deletedDocsRemoved );
            totalNumberOfFailedAdded.addAndGet( addedDocsRemoved );            
          }

          // Wake up threads which are waiting for a spot in the queue:
          if(!queueFull()) {
            for(int i = 0; i < (totalDocsRemoved); i++){
              this.notFull.signal();
            }
          }
      }
    } finally {
      lock.unlock();

      // Remove the batch's "checked out" docs from the system document queue
      if ( failedUris.size() > 0 ) {
    	  // Called in the finally block after this queue's fair lock is released, so the two
    	  // queues' locks are never held together here.
    	  GlobalSystem.getSingleInstance().getDocumentQueue().removeCheckedOutDocs(collId, failedUris, failedTaskIDS);
      }
    }
  }
  
  /**
   * This method allows marking all "checked out" docs as failed and removing them from the document queue.
   * No other docs in the document queue will be marked as failed.
   * 
   */
  public void removeCheckedOutDocs(String collectionId, ArrayList<String> docsUri, ArrayList<Long> taskIds){
    int removedDocsSize  = 0;
    int addedDocsRemoved = 0;
    int deletedDocsRemoved = 0;
    int calculatedTotalProcessedBytes = 0;
    
    synchronized (documents) {
      Hashtable<String,QueuedDocument> collDocsInBatch = documentsInBatch.get(collectionId);  
    
      for(int i = 0; i < docsUri.size(); i++) { 
        
        String url = docsUri.get(i);
        // docsUri and taskIds are matched by index and must have the same length.
        Long taskId = taskIds.get(i);
        if ( (url != null) && (collDocsInBatch != null) ) {
          // If the document is found in the documentsInBatch, then it means it was "checked out"
          QueuedDocument doc = collDocsInBatch.get(url);
          if (doc != null) {
	          BaseDocument bDoc = doc.getDocument();
	          if (bDoc != null && collDocsInBatch.containsKey( url ) ) {
		          
		          if (bDoc instanceof DeleteDocument) 
		        	  deletedDocsRemoved++;
		          else
		        	  addedDocsRemoved++;
		          
		          removedDocsSize += bDoc.getDocumentSize();
		          
		          calculatedTotalProcessedBytes += bDoc.getDocumentSize() - 4000;
		          
		          collDocsInBatch.remove( url );
		          
		          if (collDocsInBatch.size() == 0){
		            documentsInBatch.remove(collectionId);
		          }
		          documentsInBatchCounter.decrementAndGet();
		          
		          //log canceled document 
		          AtomicInteger cancelled = canceledDocsPerBatch.get(bDoc.getBatchId());
				  if ( cancelled != null )
						cancelled.incrementAndGet();
				  else
						s_logger.warning("Could not count cancelled document " + bDoc.getUri() + " of batch " + bDoc.getBatchId());
		          
		          doc.dispose();
		          
		          updateCounters(bDoc, collectionId, taskId, url);
	          }
          }
        }
      }
    }
    
    
    
    lock.lock();
    try {
	  int totalDocsRemoved = addedDocsRemoved + deletedDocsRemoved;
	  
      synchronized (waitToReceive) {
	      counter.addAndGet( (-1 * totalDocsRemoved) );
	      memoryCounter.addAndGet( (-1 * removedDocsSize) );
	      
          totalProcessedBytes += calculatedTotalProcessedBytes;
          totalDocsProcessed+=totalDocsRemoved;
          totalNumberOfFailedDel.addAndGet( deletedDocsRemoved );
          totalNumberOfFailedAdded.addAndGet( addedDocsRemoved );
	      
          // Wake up threads which are waiting for a spot in the queue:
	      if(!queueFull()) {
	        for(int i = 0; i < (totalDocsRemoved); i++){
	          this.notFull.signal();
	        }
	      }
      }
    } finally {
      lock.unlock();
    }
  }
  
  /**
   * This method allows updating all the counters after removing a document from the document queue.
   * 
   */
  private void updateCounters(BaseDocument doc, String collectionId, Long taskId, String docUrl) {
    int batchId = -1;
    if (doc instanceof DocumentImpl || doc instanceof DeleteDocument)
    	batchId = doc.getBatchId();
    
    if (batchId > -1) {
      synchronized ( batchIdMap ){
        Long counter = batchIdMap.get(batchId);
        // Assumes the batch was counted in placeDocOnQueue. A missing entry makes counter null
        // here.
        if ( counter.longValue() == 1 )
          batchIdMap.remove(batchId);
        else
          batchIdMap.put(batchId, --counter);
      }      
    }
    
    if (manageExpirationTime){
      if(taskId != null){
        // The task entry is removed only when it still maps to this URI, so an id that now belongs
        // to another document is kept.
        if(tasksMap.get(taskId) != null && tasksMap.get(taskId).equals(docUrl)){
          tasksMap.remove(taskId);
        }        
      }
    }
  }
  
  
  


}
