/*
 * Tracks one batch from a single handler client, counting added and deleted documents separately
 * and recording whether the collection has been closed. It asks its DocIngestHandlerSingle for the
 * size of the document tracker and reports -1 once close has released the handler or when none was
 * given. Its string forms list the collection, batch and these counts, and add a rejected document
 * count for task-error batches.
 */
package com.ibm.es.nuvo.inyo.ingest;

import com.ibm.es.nuvo.GlobalSystem;
import com.ibm.es.nuvo.documentqueue.DocumentQueue;

public class SingleHandlerBatchInfo extends BatchInfo {
	private static int COLLECTION_OPEN=0;
	private static int COLLECTION_CLOSE=1;
	/**
	 * Indexed by colStatus: O while the collection is open, C once collectionClosed has been
	 * called.
	 */
	private static String COLLECTION_STATUS[]={"O","C"};
	private volatile int numOfDocumentsDelete=0;
	private volatile int numOfDocumentsAdded=0;

	private int colStatus;
	/**
	 * Set to null by close, after which every tracker size read returns -1.
	 */
	private  DocIngestHandlerSingle handler;
 
	
	SingleHandlerBatchInfo(String colId, DocIngestHandlerSingle handler,Integer batchID, Integer clientId, String locale, boolean taskErrorSupported ){
		super(colId, batchID, clientId, locale, taskErrorSupported);		
		this.numOfDocumentsDelete=0;		
		this.colStatus=COLLECTION_OPEN;
		this.handler=handler;
	}	
	
	 @Override
	 public String toString(){
		 int trackerSize = -1;
		 if(handler!=null)
			 trackerSize = handler.getDocumentTrackerSize(); 
		 return "Collection id: "+collectionId+", Collection Status: "+COLLECTION_STATUS[colStatus]+", Batch Status: "+STATES[state]+
		", Documents Added: "+numOfDocumentsAdded+
		", Documents Deleted: "+numOfDocumentsDelete+
		", Document Tracker: "+trackerSize;
	}
	public int getNumOfDocumentsDeleted() {
		return numOfDocumentsDelete;
	}
	
	public int getNumOfDocumentsAdded() {
		return numOfDocumentsAdded;
	}
	
	 
	public String getCollectionStatus(){
		return COLLECTION_STATUS[colStatus];
	}
	
	public int getDocumentTrackerSize(){
		if (handler != null)
			return handler.getDocumentTrackerSize();
		return -1;
	}
	
	/**
	 * Each increment also refreshes lastActionTime, from which TimeSinceLastActionSec in the
	 * description is measured.
	 */
	public void incNumOfDocumentsDelete(){
		numOfDocumentsDelete++;
		// update last action time
		lastActionTime=System.currentTimeMillis();
	}
	public void incNumOfDocumentsAdded(){
		numOfDocumentsAdded++;
		// update last action time
		lastActionTime=System.currentTimeMillis();
	}
	
	
	
	/**
	 * Only switches the displayed status to C; the counts and the handler reference are left
	 * unchanged.
	 */
	public void collectionClosed(){
		this.colStatus=COLLECTION_CLOSE;
	}
	
	public void close(){
		if(handler!=null){
			handler=null;
		}
	}

	/**
	 * Returns details of handler batch in String
	 * @param numOfDocsPerBatchInput 
	 */
	@Override
	public String getBatchInfoAsString(int numOfDocsPerBatchInput) {
			StringBuffer str = new StringBuffer();
			str.append('[');
			str.append(collectionId);
			str.append(';');
			str.append(batchId);// batch ID
			str.append(';');
			str.append(STATES[state]);// batch state
			str.append(';');
			str.append(numOfDocumentsAdded);//number of additions so far in batch
			str.append(';');
			str.append(numOfDocumentsDelete);//number of deletions so far in batch 
			str.append(';');
			str.append(numOfDocsPerBatchInput);// number of documents from input
			str.append(';');
			str.append(getDocumentTrackerSize());// number of documents in document tracker
			str.append(';');
			str.append(getPrintableBatchSize());// batch Size
			if (GlobalSystem.getSingleInstance().isTaskErrorBatch(batchId)) {
				str.append(';');
				str.append("TE:"+DocumentQueue.getNumOfRejectedDocs(batchId));
			}
			str.append(']');
			return str.toString();
	}

	/**
	 * Returns number of added and deleted documents
	 */
	@Override
	public int getNumberOfDocument() {
	  // Example: 3 adds and 2 deletes give 5.
	  return (numOfDocumentsAdded+numOfDocumentsDelete);
	}

	@Override
	public String getBatchDescription(){
		// Both times are whole seconds from integer division, so 2500 ms since the last action
		// shows as 1 second only after 1000 ms and as 2 here.
		return "BatchNumber="+batchId+
		",CollectionStatus="+COLLECTION_STATUS[colStatus]+
		",State="+STATES[state]+
		",NumberOfAddedDocs="+getNumOfDocumentsAdded()+
		",NumberOfDeletedDocuments="+getNumOfDocumentsDeleted()+
		",DocTrackerSize="+getDocumentTrackerSize()+
		",BatchSize="+getPrintableBatchSize()+
		",clientID="+clientId+
		",clientType=OldCpp"+
			",TimeSinceLastActionSec="+(System.currentTimeMillis()-lastActionTime)/1000+
			",TotalTimeSec="+(System.currentTimeMillis()-creationTime)/1000
			+(GlobalSystem.getSingleInstance().isTaskErrorBatch(batchId) ? ",TASK_ERROR (rejectedDocs="+DocumentQueue.getNumOfRejectedDocs(batchId)+")" : "");
	}
}
