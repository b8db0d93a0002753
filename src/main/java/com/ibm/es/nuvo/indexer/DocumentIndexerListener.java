/*
 * Gives listeners a base that records each document's outcome on the document itself through
 * setSuccess, and ignores index-update and batch-termination events. Subclasses must still supply
 * both batchOperationFailed methods and isListeningOnDocumentIndexingEvents, which is why the
 * class is abstract.
 */
package com.ibm.es.nuvo.indexer;

import com.ibm.es.nuvo.documentqueue.BaseDocument;
import com.ibm.es.nuvo.documentqueue.IOutputDocMessage;

public abstract class DocumentIndexerListener implements DocumentIndexerListenerInterface
{
	/** copyright text */
	private static final String copyright =
		"Example Corp Confidential OCO Source Materials \u00a9 Copyright Example Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

	public void documentOperationSuccessful(String collectionId,
			BaseDocument document, OperationType opType, IOutputDocMessage message)
	{
		// The collection id, operation type and message are not used; the document's success flag
		// is the only thing changed.
		document.setSuccess(true);
		
	}
	
	public void documentOperationFailed(
			String collectionId, BaseDocument document, OperationType operationType, IOutputDocMessage message)
	{
		document.setSuccess(false);
	}
	public void indexUpdated(String collectionId) {}
	public void batchTerminated(String colId, int batchId) {}
}
