/*
 * Binds a DocumentIndexer to one collection id and forwards index-level requests for it.
 * updateIndex and optimizeIndex first refuse with an ExtendedException when the collection is
 * marked for deletion. Otherwise they pass an UpdateIndexDocument or an optimize request to the
 * DocumentIndexer, which borrows the collection's indexer and returns it around the work.
 */
package com.ibm.es.nuvo.indexer;

import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.configuration.ConfigurationManager;
import com.ibm.es.nuvo.documentqueue.UpdateIndexDocument;

/**
 * Implementation component of Nuvo ES indexing.
 */
public class IndexImpl
{
	/** Copyright statement */
	private static final String copyright = "Example Corp Confidential OCO Source Materials \u00a9 Copyright Example Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
	private DocumentIndexer documentIndexer;
	private String collectionId;
	
	public IndexImpl (final DocumentIndexer documentIndexer, final String collId)
	{
		this.documentIndexer = documentIndexer;
		collectionId = collId;
	}
		
	public void updateIndex() throws ExtendedException
	{
		// The deletion check runs before any indexer is borrowed, so from this method a collection
		// being deleted never reaches the indexer cache.
		if (ConfigurationManager.isMarkedForDeletion(collectionId))
		{
			Message msg = new Message("D0010E.ACTION_FAILED_COLLECTION_BEING_DELETED", "updateIndex", collectionId);
			throw new ExtendedException(msg);
		}
		UpdateIndexDocument document = new UpdateIndexDocument();
		// Checked exceptions from processDocument, such as a pending shutdown, pass straight up
		// and fit under this method's ExtendedException clause.
		documentIndexer.processDocument(collectionId, document);
	}

	public String getOptimizationAvailability()
	{
		return documentIndexer.getOptimizationAvailability(collectionId);
	}

	public void optimizeIndex() throws ExtendedException 
	{
		if (ConfigurationManager.isMarkedForDeletion(collectionId))
		{
			Message msg = new Message("D0010E.ACTION_FAILED_COLLECTION_BEING_DELETED", "updateIndex", collectionId);
			throw new ExtendedException(msg);
		}
		documentIndexer.processOptimize(collectionId);
	}
}
