package com.ibm.es.nuvo.indexer;

import com.ibm.es.nuvo.util.XMLTagger;

/**
 * Interface to get statistics and status information out of the indexer
 */
public interface IndexerMonitoringInterface
{
	/**
	 * Request the current status
	 */
	public void getStatus(XMLTagger xmlTagger);

	/**
	 * Get the number of documents from the index. 
	 */
	public long getNumberOfDocuments(String collectionId);
	
	/**
	 * Get the number of deleted documents from the index
	 */
	public long getNumberOfDeletedDocuments(String collectionId);
	
	
   	/**
     * Get the size of the index.
     */
	public long getIndexSize(String collectionId);
}
