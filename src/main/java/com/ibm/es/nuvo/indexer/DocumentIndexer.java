package com.ibm.es.nuvo.indexer;

import com.ibm.ecmts.common.config.api.AllCollectionProperties;
import com.ibm.es.nuvo.cache.IndexerCache;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.configuration.ConfigurationManager;
import com.ibm.es.nuvo.configuration.ConfigurationManagerException;
import com.ibm.es.nuvo.documentqueue.BaseDocument;
import com.ibm.es.nuvo.documentqueue.DeleteDocument;
import com.ibm.es.nuvo.documentqueue.DocumentQueueInsertException;
import com.ibm.es.nuvo.documentqueue.OptimizeIndexDocument;
import com.ibm.es.nuvo.documentqueue.QueuedDocument;
import com.ibm.es.nuvo.documentqueue.StreamedDocument;
import com.ibm.es.nuvo.indexer.IndexerStateFSM.IndexerState;
import com.ibm.es.nuvo.util.XMLTagger;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class contains interface to perform all operations on documents.
 * While performing, it requests an instance of Indexer from IndexerCache.
 *
 */
public class DocumentIndexer
{
    /** copyright text */
	private final static String copyright =
	    "Example Corp Confidential OCO Source Materials \u00a9 Copyright Example Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
	private static String s_className = DocumentIndexer.class.getName();
	private static final Logger s_logger = Logger.getLogger(s_className);

	private AtomicBoolean shutdownPending = new AtomicBoolean(false); // flag to signify that the shutdown call has been made...

	private IndexerCache indexerCache;

	public DocumentIndexer()
	{
		indexerCache = IndexerCache.getInstance();
	}

	/**
	 * Rejects the batch up front once shutdown has begun, before an indexer is taken from the
	 * cache, so nothing is checked out that would then need returning.
	 */
	public void processDocuments (String colId, LinkedList<QueuedDocument> batchWork) throws ConfigurationManagerException, IndexerException, ShutdownPendingException
	{
		if (shutdownPending.get())
		{
			throw new ShutdownPendingException(new Message("I0011E.CANNOT_PROCESS_DOCUMENT_SHUTDOWN_PENDING"), null);
		}

		long startBatchTime = System.currentTimeMillis();

		Indexer indexer = null;
		AllCollectionProperties collectionConfig = null;

		try
		{
			// Both the indexer lookup and the configuration lookup sit in one try, so any failure
			// here is reported to listeners for the whole batch before it is rethrown.
			indexer = findAvailableIndexer(colId, IndexerState.Text);
			collectionConfig = ConfigurationManager.getConfigurationManager().getCollection(colId);
			if (collectionConfig == null)
			{
				ConfigurationManagerException ie = new
				ConfigurationManagerException(
						new Message("P5001E.NO_COLLECTION_CONFIG",
						        colId));
				throw ie;
			}
		}
		catch (ConfigurationManagerException ce)
		{
			if (indexer != null)
			{
				makeAvailableIndexer(colId);
			}
			indexerCache.notifyListenerDocumentsFailed(colId, batchWork, ce);
			throw ce;
		}
		catch (IndexerException ie)
		{
			if (indexer != null)
			{
				makeAvailableIndexer(colId);
			}
			indexerCache.notifyListenerDocumentsFailed(colId, batchWork, ie);
			throw ie;
		}

		// Only reached when an indexer was obtained, so the finally below always returns it to the
		// cache, even when processing throws.
		try
		{
			//
			// slightly different treatment and reporting of a single set of documents being deleted
			//
			if (batchWork.get(0).getDocument() instanceof DeleteDocument )
			{
				indexer.processBatchDeleteDocuments(batchWork);
			}
			else
			{
				// One iterator is shared with the finally block, so after a failure the cleanup
				// loop resumes at the first document that was not handed to the indexer.
				ListIterator<QueuedDocument> iterator = batchWork.listIterator(0);
				try
				{
					while (iterator.hasNext())
					{
						indexer.processDocument(iterator.next().getDocument());
					}
				}
				finally
				{
					//
					// Dispose the streams of the documents that were not processed.
					//
					while (iterator.hasNext())
					{
						BaseDocument document = iterator.next().getDocument();
						if ( document instanceof StreamedDocument )
						{
							StreamedDocument streamDocument = (StreamedDocument)document;
							streamDocument.dispose();
						}
					}
				}
			}
		}
		finally
		{
			makeAvailableIndexer(colId);
		}

		// Timing is printed only when the debugIndexTime system property is set. The integer
		// division truncates, so 1999 ms prints as 1 second.
		if (System.getProperty("debugIndexTime") != null)
		{
			long endBatchTime = System.currentTimeMillis();
			System.out.println("Document batch of "+batchWork.size()+" took "+(endBatchTime-startBatchTime)/1000 + " seconds");
		}
	}

	/**
	 * Unlike the other operations, this does not check for a pending shutdown.
	 */
	public void processOptimize (String colId) throws ConfigurationManagerException, IndexerException
	{
		Indexer indexer = findAvailableIndexer(colId, IndexerState.Text);
		try {
			OptimizeIndexDocument document = new OptimizeIndexDocument();
			indexer.processDocument(document);
		}
		finally
		{
			makeAvailableIndexer(colId);
		}
	}

	public void updateMaxMergeMB(String colId) throws ConfigurationManagerException, IndexerException, ShutdownPendingException
	{
		// The deletion check comes before the shutdown check, so a collection being deleted always
		// reports the deletion error, even during shutdown.
		if (ConfigurationManager.isMarkedForDeletion(colId))
		{
			Message msg = new Message("D0010E.ACTION_FAILED_COLLECTION_BEING_DELETED",
				"updateMaxMergeMB", colId);
			ConfigurationManagerException ae = new ConfigurationManagerException(msg);
			s_logger.log(Level.SEVERE, ae.getFormattedText(true));
			throw ae;
		}

		if (shutdownPending.get())
		{
			throw new ShutdownPendingException(new Message("I0011E.CANNOT_PROCESS_DOCUMENT_SHUTDOWN_PENDING"), null);
		}

		Indexer indexer = findAvailableIndexer(colId, IndexerState.Text);
		try
		{
			indexer.updateMaxMergeMB();
		}
		finally
		{
			makeAvailableIndexer(colId);
		}
	}

	/**
	 * Add, Update or delete the indexed fields for the document and the index store for
	 * documents.
     *
     * @param colId is the id of the collection for which the document should be processed
	 * @param document contains fields and values to be indexed
	 * @exception IndexerException is thrown when something goes wrong
	 * @throws ConfigurationManagerException
	 * @throws ShutdownPendingException
	 */
	public void processDocument (String colId, BaseDocument document) throws ConfigurationManagerException, IndexerException, ShutdownPendingException
	{
	   	if (shutdownPending.get())
    	{
    		throw new ShutdownPendingException(new Message("I0011E.CANNOT_PROCESS_DOCUMENT_SHUTDOWN_PENDING"), null);

    	}

		Indexer indexer = findAvailableIndexer(colId, IndexerState.Text);
		try
		{
			indexer.processDocument(document);
		}
		finally
		{
			makeAvailableIndexer(colId);
		}
	}

    /**
     * Returns the number of open collection indexers the is managed by this object
	 * @return int value representing the number of open collections
     */
    public int numberOfOpenIndexers()
    {
    	return  indexerCache.numberOfOpenIndexers();
    }

    /**
     * Returns a list of all of the collection names for which the system currently holds open collection indexers
	 * @return Set object containing a list of collection names
     */
    public Set<String> getActiveCollections()
    {
    	return indexerCache.getActiveCollections();
    }

	public boolean isIndexerOpen (String colId)
	{
		return indexerCache.isOpen(colId);
	}

	public String getOptimizationAvailability (String colId)
	{
		return indexerCache.getOptimizationAvailability(colId);
	}

	/**
	 * The flag is set before the cache shuts down, so new calls are refused while shutdown is in
	 * progress. Calls that already passed the check can still be running.
	 */
	public void setShutdownPending(boolean indexerCacheForceShutdown) throws InterruptedException {
		shutdownPending.set(true);
		indexerCache.shutdown(indexerCacheForceShutdown);
	}

	public boolean closeIndexer(String colId, boolean waitForMerges)
	{
		return indexerCache.closeAndRemoveFromCache(colId, waitForMerges, true);
	}


	public void getStatus(XMLTagger xt) {
		indexerCache.getStatus(xt);
	}

	public int getNumberOfConcurrentMerges() {
		return indexerCache.getNumberOfConcurrentMerges();
	}

	public Collection<String> forbidDeletionForIndexer(String colId) throws IOException {
		return indexerCache.forbidDeletionForIndexer(colId);
	}

	public void allowDeletionForIndexer(String colId) throws IOException {
		indexerCache.allowDeletionForIndexer(colId);
	}

	public boolean isSweepingRunning() {
		return indexerCache.isSweeping();
	}

	public void stopIndexSweeping() {
		indexerCache.stopSweeping();
	}

	public void joinIndexSweeping() throws InterruptedException {
		indexerCache.joinSweeping();
	}

	/**
	 * A non-blocking lookup with a timeout of -1. Every successful call must be paired with
	 * makeAvailableIndexer, as the finally blocks above do.
	 */
	public Indexer findAvailableIndexer(String colId, IndexerState allowedState)
			throws ConfigurationManagerException, IndexerException {
        return indexerCache.getIndexer(colId, allowedState, false, -1);
	}

	public void makeAvailableIndexer(String colId) {
		indexerCache.makeAvailableIndexer(colId);
	}

	/**
	 * Same as the short form, but lets the caller choose blocking and a timeout. The caller must
	 * still call makeAvailableIndexer afterwards.
	 */
	public Indexer findAvailableIndexer(String colId,
			IndexerState allowedState, boolean allowBlocking, int timeout)
			throws ConfigurationManagerException, IndexerException {
        return indexerCache.getIndexer(colId, allowedState, allowBlocking, timeout);
	}

	public void addListener(DocumentIndexerListenerInterface documentListener) {
		indexerCache.addListener(documentListener);
	}

	public void removeListener(DocumentIndexerListenerInterface documentListener) {
		indexerCache.removeListener(documentListener);
	}

	public void notifyListenerTaskFailed(String colId, Integer batchId, ExtendedException ie)
	{
		indexerCache.notifyListenerTaskFailed(colId, batchId, ie);
	}
	public void notifyListenerTaskFailed(String colId, Integer batchId, int numberOfDocuments, String errorMessageKey, ExtendedException ie)
	{
		indexerCache.notifyListenerTaskFailed(colId, batchId, numberOfDocuments, errorMessageKey, ie);
	}

	public void notifyListenerBatchTerminated(String colId, Integer batchId)
	{
		indexerCache.notifyListenerBatchTerminated(colId, batchId);
	}

	/**
	 * Notifies the listener that an document operation has failed. It is used by all upset, delete
	 * update and optimise operation on document
	 * @param colId - the id of the collection that contain documents
	 * @param document - the document, that upset/delete/update/optimise operation failed
	 * @param ex - the exception, containing the error message of failed operation
	 */
	public void notifyListenerDocumentFailed(String colId, BaseDocument document, DocumentQueueInsertException ex) {
		indexerCache.notifyListenerDocumentFailed(colId, document, ex);
	}
}
