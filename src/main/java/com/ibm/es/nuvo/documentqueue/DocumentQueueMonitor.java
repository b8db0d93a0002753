/*
 * Reports statistics of one document queue for monitoring, reaching the queue only through a weak
 * reference so that holding the monitor does not keep the queue reachable. Every getter fetches
 * the queue, returns a sentinel once it has been collected (-1, or 0 for the per-batch count), and
 * otherwise returns the queue's own counter. The cumulative long counters are reduced by
 * MAX_PROCESSED_DOC_VAL once they pass it.
 */
package com.ibm.es.nuvo.documentqueue;

import java.lang.ref.WeakReference;

public class DocumentQueueMonitor implements DocumentQueueMonitorInterface 
{
    static private final String copyright = Messages.copyright;

	/**
	 * Threshold for the cumulative counters: a value above it is reduced by it once, e.g.
	 * MAX_PROCESSED_DOC_VAL + 5 is reported as 5.
	 */
	private static final long MAX_PROCESSED_DOC_VAL = 922337203685477580l;
	/**
	 * Held weakly so the monitor does not keep the queue from being garbage collected; get()
	 * returns null once it has been.
	 */
	private WeakReference documentQueueWeakReference;
	
	public DocumentQueueMonitor(DocumentQueue docQueue) 
	{
		super();
		documentQueueWeakReference = null;
		documentQueueWeakReference = new WeakReference(docQueue);
		
	}
	
	/**
	 * Current queue depth, read from the queue's counter.
	 */
	public int getNumbetOfDocumentsInQueue() {
		
		// -1 signals that the queue is no longer reachable.
		int queueDepth = -1;
		
		if(documentQueueWeakReference != null)
		{
			DocumentQueue docQueue = (DocumentQueue)(documentQueueWeakReference.get());
			if((docQueue != null))
			{
				queueDepth = docQueue.getCounter() ;
			}
		}
		
		return queueDepth;
	}

	/**
	 * Current memory counter of the queue, returned without the threshold reduction.
	 */
	public long getQueueMemorySize() {
		
		long queueSize = -1;
		
		if(documentQueueWeakReference != null)
		{
			DocumentQueue docQueue = (DocumentQueue)(documentQueueWeakReference.get());
			if((docQueue != null))
			{
				 queueSize = docQueue.getMemoryCounter() ;
			}
		}
		
		return  queueSize;
		
	}

	public long getTotalDocsProcessed() {
		
		long totalDocs = -1;
		
		if(documentQueueWeakReference != null)
		{
			DocumentQueue docQueue = (DocumentQueue)(documentQueueWeakReference.get());
			if((docQueue != null))
			{
				 totalDocs = docQueue.getTotalDocsProcessed();
			}
			
			// The threshold check runs even when the queue is gone, but -1 never exceeds it, so
			// the sentinel is returned unchanged.
			if(totalDocs > (MAX_PROCESSED_DOC_VAL)) 
			{
				totalDocs = totalDocs - (MAX_PROCESSED_DOC_VAL);
			}
		}
		
		return  totalDocs;
	}
	
	/**
	 * Total processed bytes, reduced by the same threshold as the document counts even though it
	 * measures bytes.
	 */
	public long getTotalMemProcessed() {
		
		long totalMem = -1;
		
		if(documentQueueWeakReference != null)
		{
			DocumentQueue docQueue = (DocumentQueue)(documentQueueWeakReference.get());
			if((docQueue != null))
			{
				 totalMem = docQueue.getTotalProcessedBytes();
			}
			
			if(totalMem > (MAX_PROCESSED_DOC_VAL)) 
			{
				totalMem = totalMem - (MAX_PROCESSED_DOC_VAL);
			}
		}
		
		return  totalMem;
	}
	
	/**
	 * Number of documents the queue reports as in process; -1 if the queue is gone.
	 */
	public int getNumberOfCheckedOutDocs() {
		
		int totalDocs = -1;
		
		if(documentQueueWeakReference != null)
		{
			DocumentQueue docQueue = (DocumentQueue)(documentQueueWeakReference.get());
			if((docQueue != null))
			{
				 totalDocs = docQueue.getNumberOfDocsInProcess();
			}			
		}
		
		return  totalDocs;
	}
	
	/**
	 * Unlike the other getters, returns 0 rather than -1 when the queue is gone, so a missing
	 * queue looks like an empty batch.
	 */
	public int getNumberOfDocumentsPerBatch(int batchId) {
		
		int docsPerBatch = 0;
		
		if(documentQueueWeakReference != null)
		{
			DocumentQueue docQueue = (DocumentQueue)(documentQueueWeakReference.get());
			if((docQueue != null))
			{
				docsPerBatch = docQueue.getNumberOfDocsInProcessPerBatch(batchId);
			}
		}
		
		return  docsPerBatch;
	}
	
	
	/**
	 * Returns the queue's failed-add total, reduced like the other cumulative counters.
	 */
	public long getTotalNumberOfFailedAddedDocs() {
		
		long totalSuccessfulDeletedDocs = -1;
		
		if(documentQueueWeakReference != null)
		{
			DocumentQueue docQueue = (DocumentQueue)(documentQueueWeakReference.get());
			if((docQueue != null))
			{
				totalSuccessfulDeletedDocs = docQueue.getTotalNumberOfFailedAddedDocs();
			}		
			
			if(totalSuccessfulDeletedDocs > (MAX_PROCESSED_DOC_VAL)) 
			{
				totalSuccessfulDeletedDocs = totalSuccessfulDeletedDocs - (MAX_PROCESSED_DOC_VAL);
			}
		}
		
		return  totalSuccessfulDeletedDocs;
	}
	
	public long getTotalNumberOfSuccessfullyAddedDocs() {
		
		long totalSuccessfulAddedDocs = -1;
		
		if(documentQueueWeakReference != null)
		{
			DocumentQueue docQueue = (DocumentQueue)(documentQueueWeakReference.get());
			if((docQueue != null))
			{
				totalSuccessfulAddedDocs = docQueue.getTotalNumberOfSuccessfullyAddedDocs();
			}		
			
			if(totalSuccessfulAddedDocs > (MAX_PROCESSED_DOC_VAL)) 
			{
				totalSuccessfulAddedDocs = totalSuccessfulAddedDocs - (MAX_PROCESSED_DOC_VAL);
			}
		}
		
		return  totalSuccessfulAddedDocs;
	}
	
/**
 * Total size, not count, of successfully added documents; reduced the same way.
 */
public long getTotalSizeOfSuccessfullyAddedDocs() {
		
		long totalSuccessfulDeletedDocs = -1;
		
		if(documentQueueWeakReference != null)
		{
			DocumentQueue docQueue = (DocumentQueue)(documentQueueWeakReference.get());
			if((docQueue != null))
			{
				totalSuccessfulDeletedDocs = docQueue.getTotalSizeOfSuccessfullyAddedDocs();
			}		
			
			if(totalSuccessfulDeletedDocs > (MAX_PROCESSED_DOC_VAL)) 
			{
				totalSuccessfulDeletedDocs = totalSuccessfulDeletedDocs - (MAX_PROCESSED_DOC_VAL);
			}
		}
		
		return  totalSuccessfulDeletedDocs;
	}

	/**
	 * Failed-delete total, reduced the same way.
	 */
	public long getTotalNumberOfFailedDelDocs() {
		
		long totalSuccessfulDeletedDocs = -1;
		
		if(documentQueueWeakReference != null)
		{
			DocumentQueue docQueue = (DocumentQueue)(documentQueueWeakReference.get());
			if((docQueue != null))
			{
				totalSuccessfulDeletedDocs = docQueue.getTotalNumberOfFailedDelDocs();
			}		
			
			if(totalSuccessfulDeletedDocs > (MAX_PROCESSED_DOC_VAL)) 
			{
				totalSuccessfulDeletedDocs = totalSuccessfulDeletedDocs - (MAX_PROCESSED_DOC_VAL);
			}
		}
		
		return  totalSuccessfulDeletedDocs;
	}
	
	
	/**
	 * Successful-delete total, reduced the same way.
	 */
	public long getTotalNumberOfSuccessfullyDelDocs() {
		
		long totalSuccessfulDeletedDocs = -1;
		
		if(documentQueueWeakReference != null)
		{
			DocumentQueue docQueue = (DocumentQueue)(documentQueueWeakReference.get());
			if((docQueue != null))
			{
				totalSuccessfulDeletedDocs = docQueue.getTotalNumberOfSuccessfullyDelDocs();
			}		
			
			if(totalSuccessfulDeletedDocs > (MAX_PROCESSED_DOC_VAL)) 
			{
				totalSuccessfulDeletedDocs = totalSuccessfulDeletedDocs - (MAX_PROCESSED_DOC_VAL);
			}
		}
		
		return  totalSuccessfulDeletedDocs;
	}
}
