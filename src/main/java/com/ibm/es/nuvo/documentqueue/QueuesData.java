/*
 * Collects queue statistics for one input and one output document queue in a single object, each
 * read through a DocumentQueueMonitor built in the constructor. Most getters forward to one
 * monitor, chosen by their Input or Output suffix. The configured queue memory sizes are read once
 * from system configuration and kept as ints.
 */
package com.ibm.es.nuvo.documentqueue;

import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.ecmts.common.config.validation.ValidationException;
import com.ibm.es.nuvo.inyo.util.InyoUtil;

public class QueuesData {
	
	private DocumentQueueMonitor outQmonitor = null;
	private DocumentQueueMonitor inQmonitor = null;
	
	private int inputQueueMemorySize;
	private int outputQueueMemorySize;
	
	public QueuesData(DocumentQueue inDocQueue, DocumentQueue outDocQueue) {
		super();
		inQmonitor = new DocumentQueueMonitor(inDocQueue);
		outQmonitor = new DocumentQueueMonitor(outDocQueue);
		
		inputQueueMemorySize = 0;
		outputQueueMemorySize = 0;
		// A ValidationException is swallowed. Any size not yet converted when it is thrown stays
		// 0, so if only the output size fails, the input size is still set.
		try {
			inputQueueMemorySize = InyoUtil.convertMemorySizeToInt(CFG.System().getInputQueueMemorySize()); 
			outputQueueMemorySize = InyoUtil.convertMemorySizeToInt(CFG.System().getOutputQueueMemorySize());
		} catch (ValidationException e) {;}					
	
	}
	
	public int getInputQueueMemorySize() {
		return inputQueueMemorySize;
	}
	
	public int getOutputQueueMemorySize() {
		return outputQueueMemorySize;
	}
	
	public long getTotalDocsProcessed() {
		return inQmonitor.getTotalDocsProcessed();
	}

	public long getTotalMemProcessedInput() {
		return inQmonitor.getTotalMemProcessed();
	}

	public long getTotalMemProcessedOutput() {
		return outQmonitor.getTotalMemProcessed();
	}

	public int getNumbetOfDocumentsInInputQueue() {
		return inQmonitor.getNumbetOfDocumentsInQueue();
	}
	
	public int getNumbetOfDocumentsInOutputQueue() {
		return outQmonitor.getNumbetOfDocumentsInQueue();
	}

	public long getQueueMemorySizeInput() {
		return inQmonitor.getQueueMemorySize();
	}
	
	public long getQueueMemorySizeOutput() {
		return outQmonitor.getQueueMemorySize();
	}
	
	public int getNumberOfCheckedOutDocsInput() {
		return inQmonitor.getNumberOfCheckedOutDocs();
	}
	
	public int getNumberOfCheckedOutDocsOutput() {
		return outQmonitor.getNumberOfCheckedOutDocs();
	}
	
	public int getNumberOfDocumentsPerBatchInput(int batchId) {
		return inQmonitor.getNumberOfDocumentsPerBatch(batchId);
	}
	
	public int getNumberOfDocumentsPerBatchOutput(int batchId) {
		return outQmonitor.getNumberOfDocumentsPerBatch(batchId);
	}

	/**
	 * Failed adds are summed over both queues, while the success counts below each come from a
	 * single queue.
	 */
	public long getTotalNumberOfFailedAddedDocs() {
		return outQmonitor.getTotalNumberOfFailedAddedDocs() + inQmonitor
				.getTotalNumberOfFailedAddedDocs();
	}

	/**
	 * Successful adds are counted on the output queue only, whereas their total size is taken from
	 * the input queue.
	 */
	public long getTotalNumberOfSuccessfullyAddedDocs() {
		return outQmonitor.getTotalNumberOfSuccessfullyAddedDocs();
	}

	public long getTotalSizeOfSuccessfullyAddedDocs() {
		return inQmonitor.getTotalSizeOfSuccessfullyAddedDocs();
	}

	/**
	 * Deletion counts come from the input queue alone.
	 */
	public long getTotalNumberOfFailedDelDocs() {
		return inQmonitor.getTotalNumberOfFailedDelDocs();
	}

	public long getTotalNumberOfSuccessfullyDelDocs() {
		return inQmonitor.getTotalNumberOfSuccessfullyDelDocs();
	}
}
