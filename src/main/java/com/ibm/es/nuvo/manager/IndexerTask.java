package com.ibm.es.nuvo.manager;

import com.ibm.es.nuvo.configuration.ConfigurationManagerException;
import com.ibm.es.nuvo.indexer.DocumentIndexer;
import com.ibm.es.nuvo.indexer.IndexerException;
import com.ibm.es.nuvo.indexer.ShutdownPendingException;

/**
 * Base class for all the tasks in the indexer manager.
 */
public abstract class IndexerTask {
    
    private static final String COPYRIGHT = "Example Corp Confidential OCO Source Materials \u00a9 Copyright Example Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
    
    /** Collection id for this task*/
    private String collectionId;
    
    /** Indexer that the task will use*/
    private DocumentIndexer indexer;
    
    /** Flag to signal to stop the task */
    private volatile boolean forceStop = false;

    /**
     * Constructor for the indexer task
     * @param collectionId  collection id for this task
     * @param indexer  document indexer
     */
    public IndexerTask(String collectionId, DocumentIndexer indexer) {
        this.collectionId = collectionId;
        this.indexer = indexer;
    }
    
    /**
     * Check if the thread should be forced to finish the task
     */
    public boolean isForceStop() {
        return forceStop;   
    }
    
    /** Set forced stop so that the stop occurs at the earliest time */
    public void setForceStop() {
        forceStop = true;
    }
    
    /**
     * Get the collection id
     * @return collection id for this task
     */
    public String getCollectionId() {
        return this.collectionId;
    }
    
    /**
     * Get document indexer.
     */
    protected DocumentIndexer getDocumentIndexer() {
        return indexer;
    }
    
    /**
     * This method should be implemented by derived classes of the abstract 
     * <code>IndexerTask</code> class.
     */
    public abstract void run() throws ConfigurationManagerException, IndexerException, ShutdownPendingException;
    
    /** Called by the indexer thread at the end of the task; does nothing by default */
    protected void taskFinished() {
    }
    
    /**
     * Tells the strategy whether more than one instance of this task may run at the same time.
     */
    public abstract boolean isMultiInstances();
    
    
}
