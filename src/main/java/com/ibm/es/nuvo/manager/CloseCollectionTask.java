/*
 * Closes one collection's indexer in a single run and keeps the result for later queries. run
 * stores the Boolean returned by closeIndexer, and taskFinished wakes any threads waiting on this
 * task's monitor.
 */
package com.ibm.es.nuvo.manager;

import com.ibm.es.nuvo.configuration.ConfigurationManagerException;
import com.ibm.es.nuvo.indexer.DocumentIndexer;
import com.ibm.es.nuvo.indexer.IndexerException;
import com.ibm.es.nuvo.indexer.ShutdownPendingException;

public class CloseCollectionTask extends IndexerTask {
	private static final String COPYRIGHT = "IBM Confidential OCO Source Materials \u00a9 Copyright IBM Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

	private volatile boolean waitForMerges;
	/**
	 * Stays null until run has finished, so isTaskSuccessful and toString can tell "in progress"
	 * apart from "failed".
	 */
	private Boolean taskSucceeded = null;
	
	public CloseCollectionTask(String collectionId, DocumentIndexer indexer, boolean aWaitForMerges) {
		super(collectionId, indexer);
		waitForMerges = aWaitForMerges;
	}

	public boolean isMultiInstances() {
		return false;
	}

	public void run() throws ConfigurationManagerException, IndexerException, ShutdownPendingException
	{
		taskSucceeded = getDocumentIndexer().closeIndexer(getCollectionId(), waitForMerges);
    }

	protected void taskFinished() {
		synchronized(this) {
			notifyAll();
		}
	}

	/**
	 * A task that has not finished counts as unsuccessful.
	 */
	public boolean isTaskSuccessful() { return (taskSucceeded != null && taskSucceeded == true); }

	@Override
	public String toString() {
		return "\tCloseCollectionTask. "+ (taskSucceeded == null ? "Task in progress" : (taskSucceeded == true ? "Task successful" : "Task failed"))
			+" (waitForMerges="+waitForMerges+").\n";
	}   

}
