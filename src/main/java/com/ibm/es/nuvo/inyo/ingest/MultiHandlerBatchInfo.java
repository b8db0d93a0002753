/*
 * Tracks one batch from a java client: how many documents it has received and whether it is an
 * add-or-replace or a delete batch, which the first document decides. It formats this state, with
 * the inherited batch id, state and size, into a compact bracketed string and a longer key=value
 * description. Both forms add a rejected document count when the batch is marked as a task-error
 * batch.
 */
package com.ibm.es.nuvo.inyo.ingest;

import com.ibm.es.nuvo.GlobalSystem;
import com.ibm.es.nuvo.documentqueue.DocumentQueue;

public class MultiHandlerBatchInfo extends BatchInfo{
	
	public static final int TYPE_UNDEFINED=0;
	public static final int TYPE_ADD_OR_REPLACE=1;
	public static final int TYPE_DELETE=2;
	/**
	 * Indexed by type, so TYPE_UNDEFINED, TYPE_ADD_OR_REPLACE and TYPE_DELETE must stay 0, 1 and
	 * 2.
	 */
	private static String TYPES[]= { "U", "A", "D" };
	volatile int numberOfDocuments = 0;
	volatile int type;

	MultiHandlerBatchInfo(String colId, Integer batchId, int type, Integer clientId, String locale) {
		// Passes true where the single-handler variant passes its taskErrorSupported flag.
		super(colId, batchId, clientId, locale, true);
		this.type = type;
	}
	
	/**
	 * Only the first call on an undefined batch sets the type, so a batch that starts with a
	 * delete stays D even if later calls pass true.
	 */
	public void incNumDocumentsSoFar(boolean addOrUpdate){
		++numberOfDocuments;
		if (type == TYPE_UNDEFINED) {
			if (addOrUpdate)
				type = TYPE_ADD_OR_REPLACE;
			else
				type = TYPE_DELETE;
		}
		// update last action time
		 lastActionTime=System.currentTimeMillis();
	}

	public String getType(){
		return TYPES[type];
	}
	

	@Override
	public String getBatchInfoAsString(int numOfDocsPerBatchInput) {
		StringBuffer str = new StringBuffer();
		str.append('[');
		str.append(batchId);// batch ID
		str.append(';');
		str.append(TYPES[type]);//add or delete
		str.append(';');
		str.append(STATES[state]);// batch state
		str.append(';');
		str.append(numberOfDocuments);//number of documents so far in batch
		str.append(';');
		str.append(numOfDocsPerBatchInput);// number of documents from input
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
	 * @return number of documents sofar
	 */
	@Override
	public int getNumberOfDocument() {
	  return numberOfDocuments;
	}

	@Override
	public String getBatchDescription(){
		return "BatchNumber="+batchId+
		",Type="+TYPES[type]+
		",State="+STATES[state]+
		",NumberOfDocs="+getNumberOfDocument()+
		",BatchSize="+getPrintableBatchSize()+
		",clientID="+clientId+
		",clientType=java"+
			",TimeSinceLastActionSec="+(System.currentTimeMillis()-lastActionTime)/1000+
			",TotalTimeSec="+(System.currentTimeMillis()-creationTime)/1000
			+ ((GlobalSystem.getSingleInstance().isTaskErrorBatch(batchId)) ? ",TASK_ERROR (rejectedDocs="+DocumentQueue.getNumOfRejectedDocs(batchId)+")" : "");
	}

}
