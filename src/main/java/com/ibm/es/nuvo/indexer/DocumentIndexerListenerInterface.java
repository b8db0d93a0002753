/*
 * Declares the callbacks a listener receives about indexing: per-document success or failure
 * tagged with an OperationType, batch termination, batch failure (with or without a document count
 * and message key), and index updates.
 */
package com.ibm.es.nuvo.indexer;

import com.ibm.es.nuvo.documentqueue.BaseDocument;
import com.ibm.es.nuvo.documentqueue.IOutputDocMessage;

public interface DocumentIndexerListenerInterface
{
	/**
	 * Names the kind of operation reported with each per-document callback.
	 */
	public enum OperationType {Upsert, Delete, Update, Optimize, Unknown}

	public void documentOperationFailed(String collectionId,
			BaseDocument document, OperationType operationType, IOutputDocMessage message);
	public void documentOperationSuccessful(String collectionId, 
			BaseDocument document, OperationType operationType, IOutputDocMessage message);
	public void batchTerminated(String collectionId, int batchId);
	public void batchOperationFailed(String collectionId, int batchId, int numberOfDocuments, String errorMessageKey, IOutputDocMessage message);
	public void batchOperationFailed(String collectionId, int batchId, IOutputDocMessage message);
	public void indexUpdated(String collectionId);
    public boolean isListeningOnDocumentIndexingEvents();
}
