/*
 * Indexes one batch of a collection's queued documents on each call to run. The batch comes from
 * documentQueue, and validateList checks each document against inputDocumentQueue's task-id-to-URI
 * mapping before the rest goes to the indexer. Afterwards the batch is removed from both queues
 * unless a forced stop was requested. idleCount counts consecutive empty batches and
 * documentCounter totals the removed documents. toString reads the same list that run replaces and
 * shrinks.
 */
package com.ibm.es.nuvo.manager;

import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.ecmts.common.config.validation.ValidationException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.configuration.ConfigurationManagerException;
import com.ibm.es.nuvo.documentqueue.DocumentQueue;
import com.ibm.es.nuvo.documentqueue.QueuedDocument;
import com.ibm.es.nuvo.indexer.DocumentIndexer;
import com.ibm.es.nuvo.indexer.IndexerException;
import com.ibm.es.nuvo.indexer.ShutdownPendingException;
import com.ibm.es.nuvo.inyo.util.InyoConstants;
import com.ibm.es.nuvo.inyo.util.InyoUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DocumentIndexerTask extends IndexerTask {
	private static final String COPYRIGHT = "IBM Confidential OCO Source Materials \u00a9 Copyright IBM Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
	private static String s_className = DocumentIndexerTask.class.getName();
	private static final	Logger	s_logger = Logger.getLogger ( s_className );
	
	/**
	 * Maximum number of attempts toString makes to walk list; each failed attempt throws away its
	 * partial text.
	 */
	private static final int processingStatusMaxRetry = 3;

	private DocumentQueue documentQueue;
	private DocumentQueue inputDocumentQueue;
	/**
	 * Current batch: run replaces it with a freshly filled list, validateList shrinks it, and
	 * toString reads it.
	 */
	private LinkedList<QueuedDocument> list;
	/**
	 * Running total of documents removed from both queues at the end of run, including those the
	 * indexer failed on; documents dropped by validateList are not counted.
	 */
	private long documentCounter;
	/**
	 * Number of consecutive run calls that found no documents; any non-empty batch resets it to 0.
	 */
	private long idleCount;



	public DocumentIndexerTask(String collectionId, DocumentIndexer indexer, DocumentQueue queue
			, DocumentQueue inputQueue) {
		
		super(collectionId, indexer);
		this.documentQueue = queue;
		this.inputDocumentQueue = inputQueue;
		list = new LinkedList<QueuedDocument>();
		this.idleCount = 0;
		
		// A value below 1 means the setting is not loaded yet. It is then read from configuration
		// into the shared preloaded field, which later tasks reuse without reloading.
		if (CFG.Preloaded.System.documentDeleteBatchSize < 1) {
			try {
				CFG.Preloaded.System.documentDeleteBatchSize = CFG.System().getDocumentDeleteBatchSize();
			} catch (ValidationException e) {
				// keep the preloaded value
			}
		}
	}


	public void run() 
		throws ConfigurationManagerException, IndexerException, ShutdownPendingException	
    {
		list.clear();

		int batchMemorySize = CFG.Preloaded.System.documentBatchMemorySize;
		// use a temporary list in order to avoid synchronization
		LinkedList<QueuedDocument> tempList = new LinkedList<QueuedDocument>(); 
		// The batch is bounded by the preloaded memory size and delete batch size; with nothing
		// queued, tempList stays empty.
		documentQueue.getDocuments(getCollectionId(), tempList, batchMemorySize, CFG.Preloaded.System.documentDeleteBatchSize);
		list = tempList;

		// Returning before the try means an empty batch touches neither queue and leaves
		// documentCounter unchanged.
		if (list.size() == 0) {
			// no documents in this batch
			this.idleCount++;
			return;
		}

		this.idleCount = 0;
		try {
			
			// validateList can remove every document; for example, a batch of 2 whose task ids are
			// both unmapped ends with size 0, so the indexer is skipped and the finally block
			// removes nothing.
			validateList(); 
			if (list.size() > 0) {
				// An exception from the indexer still propagates, but only after the finally block
				// has removed the batch.
				getDocumentIndexer().processDocuments(getCollectionId(), list);
			}
			
	    }
	    finally {
	    	// if forced stop, do not remove the documents from the queue, so they can
	    	// be processed again later
	    	if (!isForceStop() && list.size() > 0) {
	    		// all documents are removed regardless, even those that the indexer failed to process
	    		List<String> succesfulDocuments = new ArrayList<String>();
	    		// The same succesfulDocuments list goes to both removals; the batch leaves
	    		// documentQueue first, then inputDocumentQueue.
	    		documentQueue.removeDocuments(getCollectionId(), list, succesfulDocuments);	
	    		inputDocumentQueue.removeDocuments(getCollectionId(), list, succesfulDocuments);	
	    		this.documentCounter += list.size();
	    	}
	    }
    }
	
	/**
	 * Removes from the list the documents that were already processed (no URI mapped to their task id)
	 * and those whose task id is mapped to a different URI.
	 */
	private void validateList(){
		// check first if queue manage the documents expiration time.
		if (inputDocumentQueue.getManageExpirationTime()) {
			// Invalid documents are gathered and removed from documentQueue in a single call after
			// the scan.
			LinkedList<QueuedDocument> invalidDocs = new LinkedList<QueuedDocument>();
			// A ListIterator lets documents be dropped from list during the scan without a
			// ConcurrentModificationException.
			ListIterator<QueuedDocument> iterator = list.listIterator(0);
			while(iterator.hasNext()) {
				QueuedDocument qDoc = iterator.next();
				Long docTaskId = qDoc.getDocument().getTaskId();
				String docUriByTask = inputDocumentQueue.getDocUriByTaskId(docTaskId);
				if (docUriByTask == null) { // Document was already processed
					invalidDocs.add(qDoc);
					iterator.remove();
					s_logger.log ( Level.WARNING,
							new Message (
									"G0051E.DOCUMENT_ALREADY_PROCESSED",
									InyoUtil.base64ToString(qDoc.getDocument().getUri(), "UTF-8"), getCollectionId()
							).getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE)
					);					
					s_logger.info("Document ["+InyoUtil.base64ToString(qDoc.getDocument().getUri()) +"] of " +
							"collection ["+getCollectionId()+"] already indexed. Creation time=" +
							qDoc.getCreationTime() + ", Timestamp=" + qDoc.getTimeStamp() +
							", batchId=" + qDoc.getDocument().getBatchId());	
				}
				else if (!docUriByTask.equals(qDoc.getDocument().getUri())) {
					// A task id mapped to a different URI means two documents share the id; this
					// one is dropped without being indexed.
					invalidDocs.add(qDoc);
					iterator.remove();
					s_logger.log ( Level.WARNING,
							"Internal Error on document ["+InyoUtil.base64ToString(qDoc.getDocument().getUri()) +"] " +
									"of collection ["+getCollectionId()+"]" +
									", created=" + qDoc.getCreationTime() + ", timestamp=" + qDoc.getTimeStamp() +
									", batchId=" + qDoc.getDocument().getBatchId() +
									".\nTwo different URIs (" +docUriByTask +" and "+qDoc.getDocument().getUri() +
									") received the same task ID: " + docTaskId);					
				}
			}
			
			// These documents are removed only from documentQueue, with no success list. Because
			// they are no longer in list, run's finally block neither removes them from
			// inputDocumentQueue nor counts them.
			if (!invalidDocs.isEmpty()) {
				// Remove invalid Documents
				documentQueue.removeDocuments(getCollectionId(), invalidDocs, null);	
			}		
		}
	}

    
    public long getDocumentsProcessed() {
    	return this.documentCounter;
    }

    
    public long getIdleCount() {
    	return this.idleCount;
    }


	public boolean isMultiInstances() {
		return true;
	}


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        StringBuilder subSB = new StringBuilder();
        Exception ex = null;
        
        sb.append("\tTask type: DocumentIndexerTask\n");
        
        // retry a few times in case of concurrency issues
        if (list != null && !list.isEmpty()) {
            // If walking list throws, subSB is reset and ex is kept for the fallback message;
            // after three failures subSB stays empty.
            for (int i=0; i < processingStatusMaxRetry; i++) {
                try {
                    subSB.append("\tDocuments in current task: "+list.size()+"\n");
                    subSB.append("\tDocument details:\n");
                    Iterator<QueuedDocument> iter = list.iterator();
                    while (iter.hasNext())  {
                        QueuedDocument doc = iter.next();
                        if (doc != null) {      
                            subSB.append("\t"+doc.toString()+"\n");
                        }
                    }
                    break;
                }
                catch (Exception e) {
                    ex=e;
                    subSB = new StringBuilder();
                }
            }
        } else {
            // This branch leaves subSB empty and ex null, so the "Unable to generate a summary"
            // line is appended as well, without exception text.
            sb.append("\tDocument List is empty (list might currently be in construction).\n");
        }
        
        if (subSB.length() != 0) {
            sb.append(subSB);
        } else {
            sb.append("\tUnable to generate a summary at this time "+ (ex != null ? "("+ex.toString()+")" : "") +".\n");            
        }
        
        return sb.toString();
    }   

}
