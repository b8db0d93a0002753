package com.ibm.es.nuvo.manager;

import com.ibm.es.nuvo.GlobalSystem;
import com.ibm.es.nuvo.documentqueue.BaseDocument;
import com.ibm.es.nuvo.documentqueue.CollectionQueueInfo;
import com.ibm.es.nuvo.documentqueue.DocumentQueue;
import com.ibm.es.nuvo.documentqueue.DocumentQueueInsertException;
import com.ibm.es.nuvo.documentqueue.QueuedDocument;
import com.ibm.es.nuvo.documentqueue.StreamedDocument;
import com.ibm.es.nuvo.documentqueue.TeeStreamDocument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Takes documents from the document queue, hands streamed documents to preparation threads
 * and adds the other documents to the prepared document queue.
 */
public class DocumentPreparationManager
    implements Runnable
{
    private static final String     copyright       = "IBM Confidential OCO Source Materials \u00a9 Copyright IBM Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

   private final static Logger      s_logger            = Logger.getLogger(DocumentPreparationManager.class.getName());
    
    public static final String		PreparationThreadNamePrefix	= "PreparationThread";

    DocumentQueue                 documentQueue;
    DocumentQueue                 preparedDocumentQueue;
    private PreparationThread[]               threads;
    /**
     * Used only when the priority strategy is off, to pick a random collection with queued
     * documents.
     */
    private Random					generator = new Random();
    /**
     * Soft limit on the number of entries in m_priorityCollections; a new collection gets a slot
     * only below this count or after an eviction.
     */
    private int maxConcurrentIndexingCollections;
    /**
     * The period below which we still don't consider a collection to be
     * "expired" and surely want documents from it if any
     */
    private long queuePriorityCollectionTimeoutMS;
    private boolean enablePriorityStrategy;
    
    public DocumentPreparationManager(int concurrentPreparers, int concurrentIndexingCollections, int queuePriorityCollectionTimeoutMillis,
    	       boolean doEnablePriorityStrategy, DocumentQueue documentQueue, DocumentQueue preparedDocumentQueue ) 
    {
        this.documentQueue=documentQueue;
        this.preparedDocumentQueue=preparedDocumentQueue;
        this.threads = new PreparationThread[concurrentPreparers];
      
        maxConcurrentIndexingCollections = concurrentIndexingCollections;
    	queuePriorityCollectionTimeoutMS = queuePriorityCollectionTimeoutMillis;
    	enablePriorityStrategy = doEnablePriorityStrategy;
    }
    
    /**
     * Lease bookkeeping for one priority collection. The lease lasts
     * queuePriorityCollectionTimeoutMS from its last renewal, and lastActivityTime is the last
     * time documents were checked out.
     */
    class PriorityCollectionInfo {
        String collectionId;
        long leaseExpirationTime;
        long lastActivityTime;
        
        PriorityCollectionInfo(String colId) {
            this.collectionId = colId;
            this.leaseExpirationTime = 0;
            this.lastActivityTime = 0;
        }
        
        String getCollectionId() { return collectionId; }
        
        boolean hasExpired() {
            return leaseExpirationTime < System.currentTimeMillis();
        }
        
        void renewExpirationTime() {
        	leaseExpirationTime = System.currentTimeMillis() + DocumentPreparationManager.this.queuePriorityCollectionTimeoutMS;
        }
        
        long getExpirationTime() {
            return leaseExpirationTime;
        }

        void updateLastActivityTime() {
        	lastActivityTime = System.currentTimeMillis();
        }
        
        long getLastActivityTime() {
            return lastActivityTime;
        }
        
        public String toString() {
        	return "["+leaseExpirationTime+","+lastActivityTime+"]"; 
        }
    }
    
    /**
     * Map from collection id to its priority information.
     */
    private Map<String, PriorityCollectionInfo> m_priorityCollections = new HashMap<String, PriorityCollectionInfo>();
    /**
     * A lower bound on the earliest lease expiry, so the map is scanned only when some entry may
     * have expired. Zero forces a scan on the first call.
     */
    private volatile long m_earliestExpirationTime = 0;
    
    /**
     * CALL ONLY FROM A SYNCHRONIZED BLOCK ON m_priorityCollections!!!!
     *
     * Attempt to clear expired priority collections.
     * The map is only scanned if m_earliestExpirationTime indicates that some collection has expired already.
     */
    private void tryClearingExpiredCollections() {
        long now = System.currentTimeMillis();
        if (m_earliestExpirationTime < now) {
        	if (s_logger.isLoggable(Level.FINER)) {
        		s_logger.finer("Trying to clear expired collections");
        	}
        	// Remove stale entries
        	List<String> collectionsToRemove = new ArrayList<String>();
        	// This starts at the latest expiry a lease renewed now could have. For example, with a
        	// timeout of 60000 ms and no non-expired entries, the next scan is put off by 60
        	// seconds.
        	long earliestExpirationTimeOfNonExpiredCollections = now + queuePriorityCollectionTimeoutMS;
        	for(Map.Entry<String, PriorityCollectionInfo> pair : m_priorityCollections.entrySet()) {
        		if (pair.getValue().hasExpired()) {
        			collectionsToRemove.add(pair.getKey());
        		}
        		else {  // non-expired
        			if (pair.getValue().getExpirationTime() < earliestExpirationTimeOfNonExpiredCollections) {
        				earliestExpirationTimeOfNonExpiredCollections = pair.getValue().getExpirationTime();
        			}
        		}
        	}
        	for (String colId : collectionsToRemove) {
            	if (s_logger.isLoggable(Level.FINER)) {
            		s_logger.finer("Removing expired collection "+colId);
            	}        		
        		m_priorityCollections.remove(colId);
        	}
        	if (s_logger.isLoggable(Level.FINER)) {
        		s_logger.finer("After removing expired collections: m_priorityCollections (size="+m_priorityCollections.size()+"): "+m_priorityCollections);
        	}
        	// Later renewals can only push expiry times later, so this value stays a valid lower
        	// bound.
        	m_earliestExpirationTime = earliestExpirationTimeOfNonExpiredCollections;
        }
    	
    }

    /**
     * Helper method for getDocuments()
     */
    private int countPriorityCollectionsInQueue(List<CollectionQueueInfo> queuedCollections) {
    	// Counts the queued collections that already hold a priority slot.
    	int numPriorityCollectionsInQueue = 0;
    	for (CollectionQueueInfo colQueueInfo : queuedCollections) {
    		PriorityCollectionInfo colInfo = m_priorityCollections.get(colQueueInfo.getCollectionId());
    		if (colInfo != null) {
    			++numPriorityCollectionsInQueue;
    		}
    	}
    	if (s_logger.isLoggable(Level.FINER)) {
    		s_logger.finer("countPriorityCollectionsInQueue returning "+numPriorityCollectionsInQueue);
    	}
    	return numPriorityCollectionsInQueue;
    }
    
    /**
     * Helper method for getDocuments()
     * Returns null if none can be found.
     */
    private PriorityCollectionInfo getOldestInactiveWithNoDocuments(List<CollectionQueueInfo> queuedCollections) {
    	Set<String> queuedCollectionsSet = new HashSet<String>(queuedCollections.size());
    	for (CollectionQueueInfo colQueueInfo : queuedCollections) {
    		queuedCollectionsSet.add(colQueueInfo.getCollectionId());
    	}
    	
    	// Only priority collections with nothing queued are candidates; among them the one with
    	// the oldest lastActivityTime wins.
    	PriorityCollectionInfo oldestInactiveWithNoDocumentsColInfo = null;
    	for (PriorityCollectionInfo colInfoIter : m_priorityCollections.values()) {
            if (! queuedCollectionsSet.contains(colInfoIter.getCollectionId())) {
            	if (oldestInactiveWithNoDocumentsColInfo == null) {
            		oldestInactiveWithNoDocumentsColInfo = colInfoIter;
            	}
            	else {
            		if (colInfoIter.getLastActivityTime() < oldestInactiveWithNoDocumentsColInfo.getLastActivityTime()) {
                		oldestInactiveWithNoDocumentsColInfo = colInfoIter;            			
            		}
            	}
            }
    	}
    	if (s_logger.isLoggable(Level.FINER)) {
    		s_logger.finer("getOldestInactiveWithNoDocuments returning "
    				+(oldestInactiveWithNoDocumentsColInfo == null ? null : oldestInactiveWithNoDocumentsColInfo.getCollectionId()));
    	}
    	return oldestInactiveWithNoDocumentsColInfo;
    }
    
    /**
     * Helper method for getDocuments().
     * @param existingColInfo may be specified as null in which case a new PriorityCollectionInfo will be
     * created if documents were found (otherwise the specified one will be used)
     * @return true if any documents found and the collection priority timeout reactivated
     * on that basis, otherwise false for no action performed.
     */
    private boolean tryGettingDocuments(String collectionId, PriorityCollectionInfo existingColInfo, 
    		LinkedList<QueuedDocument> documentList, int batchMemorySize) {
		// Documents are checked out first, so the lease is created or renewed only when the
		// collection actually yielded documents.
		documentQueue.getDocuments ( collectionId, documentList, batchMemorySize );
        if (documentList.size() == 0) {
        	return false;
        }
        PriorityCollectionInfo colInfo = existingColInfo;
        if (colInfo != null) {
        	// An unexpired lease is not extended; only an expired one is renewed.
        	if (colInfo.hasExpired()) {
            	if (s_logger.isLoggable(Level.FINER)) {
            		s_logger.finer("Renewing lease for expired collection "+colInfo.getCollectionId());
            	}
        		colInfo.renewExpirationTime();
        	}
        }
        else {
        	// Add a new collection
        	colInfo = new PriorityCollectionInfo(collectionId);
        	m_priorityCollections.put(collectionId, colInfo);
        	colInfo.renewExpirationTime();
        	if (s_logger.isLoggable(Level.FINER)) {
        		s_logger.finer("Added new priority collection "+collectionId+", now m_priorityCollections (size="+m_priorityCollections.size()+"): "+m_priorityCollections);
        	}
        }
    	colInfo.updateLastActivityTime();
   		if (s_logger.isLoggable(Level.FINER)) {
   			s_logger.finer("Checked out "+documentList.size()+" documents from collection "+collectionId);
		}
    	return true;
    }
    
    /**
     * Selects a collection to get some documents from.
     * @param documentList Receives the documents checked out from the selected collection.
     * @return Collection id, or empty string otherwise. Never returns null.
     */
    private String getDocuments(LinkedList<QueuedDocument> documentList, int batchMemorySize) {
        List<CollectionQueueInfo> queuedCollections = new ArrayList<CollectionQueueInfo>();
        // The queue snapshot and all map changes happen under this lock, since several preparation
        // threads call this method.
        synchronized(m_priorityCollections) {
    		documentQueue.getAllCollectionsQueueInfo(queuedCollections);
    		if (queuedCollections.size() == 0) {
    			return "";
    		}
    		// The order comes from CollectionQueueInfo's compareTo, so existing priority
    		// collections are tried in that order ahead of any later new ones.
    		Collections.sort(queuedCollections);
        	if (s_logger.isLoggable(Level.FINER)) {
        		s_logger.finer("Starting collection choice:\nqueuedCollections (size="+queuedCollections.size()+"): "+queuedCollections+
        				"\nm_priorityCollections (size="+m_priorityCollections.size()+"): "+m_priorityCollections);
        	}
    		boolean triedClearingExpiredCollections = false;
    		boolean triedForcingEviction = false;
    		for (CollectionQueueInfo colQueInfo : queuedCollections) {
    			PriorityCollectionInfo colInfo = this.m_priorityCollections.get(colQueInfo.getCollectionId());
    			if (colInfo != null) {
    				// existing priority collection
    				if (tryGettingDocuments(colQueInfo.getCollectionId(), colInfo, documentList, batchMemorySize)) {
    					return colQueInfo.getCollectionId();
    				}
    			}
    			else {
    				// New collection in queue - check current limit first
	    			if (! triedClearingExpiredCollections && (m_priorityCollections.size() >= maxConcurrentIndexingCollections)) {
	    				// Clean up expired priority collections
	    				triedClearingExpiredCollections = true;  // only try once here per call
	    				tryClearingExpiredCollections();
	    			}
	    			if (m_priorityCollections.size() < maxConcurrentIndexingCollections) {
	    				// Within limit anyway
        				if (tryGettingDocuments(colQueInfo.getCollectionId(), null, documentList, batchMemorySize)) {
        					return colQueInfo.getCollectionId();
        				}	    				
	    			}
	    			else {
	    				// At limit: if fewer than 1/4 of the limit (at least 1) of the priority collections
	    				// have queued documents, evict one to make room for this collection
	    				if (! triedForcingEviction) {
	    					// Remove collection with no pending documents having received docs as long ago as possible
	    					triedForcingEviction = true;  // whether succeed or not, only try once per call
	    					int numPriorityCollectionsInQueue = countPriorityCollectionsInQueue(queuedCollections);
	    					// With a limit of 8 the threshold is 2: at most one busy priority
	    					// collection allows an eviction. Integer division gives 0 for limits
	    					// below 4, hence the minimum of 1.
	    					if (numPriorityCollectionsInQueue < Math.max(maxConcurrentIndexingCollections / 4, 1)) {
		    					PriorityCollectionInfo oldestInactiveWithNoDocumentsColInfo = getOldestInactiveWithNoDocuments(queuedCollections);  
		    					if (oldestInactiveWithNoDocumentsColInfo != null) {
		    						m_priorityCollections.remove(oldestInactiveWithNoDocumentsColInfo.getCollectionId());
		    						if (s_logger.isLoggable(Level.FINER)) {
		    							s_logger.finer("Removed oldestInactiveWithNoDocuments priority collection "+oldestInactiveWithNoDocumentsColInfo.getCollectionId()+
		    									", now m_priorityCollections (size="+m_priorityCollections.size()+"): "+m_priorityCollections);
		    						}
		    					}
		    					else {
		    						s_logger.warning("Cannot find a priority collection with no documents in the queue for eviction");
		    					}
		        				// This is tried even when nothing was evicted, so the map can grow
		        				// past the limit.
		        				if (tryGettingDocuments(colQueInfo.getCollectionId(), null, documentList, batchMemorySize)) {
		        					return colQueInfo.getCollectionId();
		        				}	    												    						
	    					}
	    				}
	    			}
    			}
    		}
        }
    	
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.finer("Cannot find a collection for indexing in chooseCollection()");
		}
    	return "";
    }    
	
	/**
	 * Fills the list with the next streamed documents of one collection and records their insertion time.
	 * Non-streamed documents are moved directly to the prepared document queue.
	 * @return the collection id of the documents, or an empty string if there is none
	 */
	public String getNextDocuments(LinkedList<StreamedDocument> list, Hashtable<String, Long> documentInsertionTime, int batchMemorySize) { 
          list.clear();
          LinkedList<QueuedDocument> allDocs = new LinkedList<QueuedDocument>(); 
          String collectionId = "";
          boolean firstTime = true;
          // while we are unable to schedule any new document for processing, we need to try again
          while (list.size()==0 && (firstTime || allDocs.size()>0)) {
	          allDocs.clear();
	          firstTime = false;
	          
	          if (enablePriorityStrategy) {
        		  collectionId = getDocuments(allDocs, batchMemorySize); 
	          }
	          else {
		          Vector<String> candidateCollections = new Vector<String>();
		          documentQueue.getAllCollections ( candidateCollections );
		          if ( candidateCollections.size() == 0 ) {
		        	  return "";
		          }
	
		          collectionId = randomPick(candidateCollections);
		          documentQueue.getDocuments ( collectionId, allDocs, batchMemorySize);
	          }
	          
	          // only STREAMED documents are scheduled for preparation,
	          // all other documents are moved to the prepared queue right away
	          if ( allDocs.size() > 0 ){
	        	  ListIterator<QueuedDocument> iterator = allDocs.listIterator ( );
	        	  ArrayList<String> failedUris = new ArrayList<String> ( );
	        	  ArrayList<Long> failedTaskIDS = new ArrayList<Long> ( );

	        	  while (iterator.hasNext()) {
	        		  QueuedDocument queuedDocument = iterator.next();
	        		  BaseDocument baseDocument = queuedDocument.getDocument();
	        		  if (baseDocument instanceof StreamedDocument) {        			  
	        			  StreamedDocument sdoc = (StreamedDocument)baseDocument;
	
	        			  // mark document as being not processed yet
	        			  TeeStreamDocument tsDoc = (TeeStreamDocument)sdoc;
	        			  tsDoc.updateProcessingStage(PreparationThread.ProcessingStage.initial);
	        			  list.add(sdoc);
	        			  documentInsertionTime.put(sdoc.getUri(), queuedDocument.getCreationTime());
	        		  }
	        		  else {
	        			  try {
		        			  // Marked done in the source queue before the add. If the add fails,
		        			  // the checked-out entry is released through the global queue below.
		        			  documentQueue.documentProcessDone(collectionId, baseDocument.getUri());
					          boolean docAddedSucessfully = preparedDocumentQueue.addDocument(collectionId, baseDocument);
					          // Document was not added so we take it out of checkedOut 
					          if ( !docAddedSucessfully ) { 
					        	  failedUris.add ( baseDocument.getUri() );
					        	  failedTaskIDS.add ( baseDocument.getTaskId()); 
					          }
	        			  }
	        			  catch (DocumentQueueInsertException e) {
	        				  // insert failures are released like a failed add
	        				  failedUris.add ( baseDocument.getUri() );
	        				  failedTaskIDS.add ( baseDocument.getTaskId());
	        			  }		          
	        		  }
	        	  }
	        	  if ( failedUris.size() > 0 ){
					  // Failed URIs and task ids are added in matching order, one pair per
					  // document.
					  GlobalSystem.getSingleInstance ( )
					              .getDocumentQueue ( )
					              .removeCheckedOutDocs ( collectionId, failedUris, failedTaskIDS );        		  
	        	  }
	          }
          }
          return collectionId;
     }

	/**
	 * Returns null on an empty vector; the caller returns before that case.
	 */
	private String randomPick(Vector<String> set) {
		if (set.size() == 0) {
			return null;
		}
		if (set.size() == 1) {
			return set.elementAt(0);
		}
		
		int pick = generator.nextInt(set.size());
		return set.elementAt(pick);
	}
  
     public void run() 
     {
    	 for ( int i = 0; i < threads.length; i++ ) {
	        threads[i] = new PreparationThread(this, 1, PreparationThreadNamePrefix+"-"+i);
	        // Preparation threads run at the lowest thread priority.
	        threads[i].setPriority(1); 
	        threads[i].start();
    	 }
     }

    public void stop() {
    	stop(false);
    }

    public boolean isRunning() {
    	boolean running = false;
    	// Only the first thread is checked; it stands for the whole pool.
    	if ( threads.length > 0 && threads[0] != null ) {
    		running = threads[0].isAlive();
    	}
    	return running;
    }
    
    public void stop(boolean force) 
    {
		if (force) {
		    forceStop();
		} else {
		    stopAndWait(true);
		}        	
    }
    
    private void forceStop() 
    {
    	if ( this.threads != null ) {
    		for (int i = 0; i < threads.length; i++)
    	    {
    	    	// Threads are null until run() has started them, so a force stop before that
    	    	// throws NullPointerException.
    	    	threads[i].stopProcessing(true);
    	    }
    	}
    }

    /**
     * Waits for every thread to end on its own; an interrupt skips to the next thread. The
     * shutdown flag is not used.
     */
    private void stopAndWait(boolean shutdown) {
       	if ( this.threads != null ) {
       		for (int i = 0; i < threads.length; i++)
       			try {
       				threads[i].join( );
       			}
	            catch(InterruptedException e) {
	            }
       	}          
    }      

	/**
	 * Returns the processing status of all preparation threads.
	 */
	public String preparationThreadsStatus()
	{
		StringBuilder sb = new StringBuilder(
				  "ECMTS PREPARATION THREAD STATUS\n"
				+ "-------------------------------\n");
		for (int i=0; i<threads.length; i++) {
			sb.append(threads[i].getProcessingStatus());
			sb.append("---------------------------------------------------------------------------------------------------\n");
		}
		sb.append("\n");	
		return sb.toString();
	}    
}
