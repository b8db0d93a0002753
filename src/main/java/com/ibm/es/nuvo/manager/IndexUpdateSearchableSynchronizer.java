/*
 * Makes freshly indexed documents searchable by having the search service singleton refresh a
 * collection whenever the indexer reports that its index was updated. A failure is logged at
 * SEVERE and swallowed, so the event never propagates an error back to the indexer.
 */
package com.ibm.es.nuvo.manager;

import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.documentqueue.IOutputDocMessage;
import com.ibm.es.nuvo.indexer.DocumentIndexerListener;
import com.ibm.es.nuvo.search.SearchServiceImpl;

import java.util.logging.Level;
import java.util.logging.Logger;

public class IndexUpdateSearchableSynchronizer extends DocumentIndexerListener{

	private static final String COPYRIGHT = "Example Corp Confidential OCO Source Materials \u00a9 Copyright Example Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
	private static String s_className=IndexUpdateSearchableSynchronizer.class.getName();
	private final static Logger s_logger=Logger.getLogger(s_className);
	
	

	@Override
	public void indexUpdated(String collectionId) {
		SearchServiceImpl searchService;
		try {
			searchService = SearchServiceImpl.getInstance();
			// make updated documents available for search
			searchService.refresh(collectionId);
		} catch (ExtendedException e) {
			// The exception is not rethrown, and the refresh is simply skipped for this update.
			s_logger.log(Level.SEVERE, e.getFormattedText(true));
		}
	}

	@Override
	public boolean isListeningOnDocumentIndexingEvents() {
		// only index update events are of interest here
		return false;
	}
	
	/**
	 * Batch failures need no action here, so both overloads are left empty.
	 */
	@Override
	public void batchOperationFailed(String collectionId,
			int batchId, IOutputDocMessage message) {
	}
	
	@Override
	public void batchOperationFailed(String collectionId,
			int batchId, int clientId, String locale, IOutputDocMessage message) {
	}
}
