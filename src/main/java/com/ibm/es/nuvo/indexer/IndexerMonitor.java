package com.ibm.es.nuvo.indexer;

import com.ibm.ecmts.common.config.api.CollectionOnly;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.configuration.CollectionBadStateException;
import com.ibm.es.nuvo.configuration.ConfigurationDeserialisationException;
import com.ibm.es.nuvo.configuration.ConfigurationManager;
import com.ibm.es.nuvo.configuration.ConfigurationManagerException;
import com.ibm.es.nuvo.inyo.util.InyoUtil;
import com.ibm.es.nuvo.search.SearcherFactory;
import com.ibm.es.nuvo.util.XMLTagger;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.index.SegmentInfo;
import org.apache.lucene.index.SegmentInfos;
import org.apache.lucene.store.FSDirectory;

/**
 * Indexer monitor provides monitoring information about the indexer.
 * Index statistics are cached per collection and reloaded once they
 * have expired.
 */
public class IndexerMonitor implements IndexerMonitoringInterface, PropertyChangeListener
{
	private static String s_className = IndexerMonitor.class.getName();
	private static final Logger s_logger = Logger.getLogger(s_className);

	private static final String copyright = "ExampleCo Confidential " + //$NON-NLS-1$
			"OCO Source Materials " + //$NON-NLS-1$
			"\u00A9 Copyright ExampleCo Corp. 2006, 2012. " + //$NON-NLS-1$
			"  US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with ExampleCo Corp.";

	private DocumentIndexer indexer;
	private Map<String, IndexStatistics> statistics;
	/**
	 * Cached statistics older than this many milliseconds are reloaded from disc on the next read.
	 */
	private static final long ExpirationTime = 60000; // Expiration time = 60 seconds
	/**
	 * Shared by all instances and written without synchronization; it only throttles the
	 * statistics log line, so a lost update costs at most one extra or missing message.
	 */
	private static long lastLogTime = System.currentTimeMillis();
	
	/**
	 * Constructor - retreive a reference to the indexer
	 */
	public IndexerMonitor(DocumentIndexer indexer)
	{
		this.indexer = indexer;
	    // Concurrent map because lookups, reloads and removals from property change events can
	    // come from different threads.
	    this.statistics = new ConcurrentHashMap<String, IndexStatistics>(); 
	    // Registers so that removed collections drop their cached statistics in propertyChange.
	    ConfigurationManager.getConfigurationManager().addPropertyChangeListener(this);
	}
	
	
	/**
	 * Request the current status
	 */
	public void getStatus(XMLTagger xmlTagger)
	{
		indexer.getStatus(xmlTagger);
	}
	
	/**
	 * Get the number of documents from the index
	 */
	public long getNumberOfDocuments(String collectionId)
	{
		IndexStatistics indexStatistics = getIndexStatsAndReloadIfNecessary(collectionId);
		return indexStatistics.getNumberOfDocuments();
	}
	
	/**
	 * Get the number of deleted documents from the index
	 */
	public long getNumberOfDeletedDocuments(String collectionId)
	{
		IndexStatistics indexStatistics = getIndexStatsAndReloadIfNecessary(collectionId);
		return indexStatistics.getNumberOfDeletedDocuments();
	}

	/**
	 * Flush statistics for collection
	 * 
	 * @param collectionId
	 */
	public void flushStatisticsFor(String collectionId)
	{
		statistics.remove(collectionId);
	}
	
	/**
	 * Return the basic index statistics included number of documents and the size of the index
	 * on disc. Retrieves the information from Lucene without holding any locks. This may
	 * cause inconsistencies and inaccuracies.
	 * @param collectionId collection id for which the statistics are requested for
	 * @return statistics for the requested collection id
	 */
	public IndexStatistics getIndexStatistics(String collectionId)
	{
		// The collection id doubles as the printable name, and a null path is passed through to
		// the configuration lookup.
		return getIndexStatistics(collectionId, null, collectionId);
	}
	
	/**
	 * Return the basic index statistics included number of documents and the size of the index
	 * on disc. Retrieves the information from Lucene without holding any locks. This may
	 * cause inconsistencies and inaccuracies.
	 */
	public IndexStatistics getIndexStatistics(String collectionId, String collectionPath, String printableCollectionName)
	{
    	ConfigurationManager configManager = ConfigurationManager.getConfigurationManager();
        // Always returned, even on failure; errors are reported through its error messages rather
        // than thrown.
        IndexStatistics stats = new IndexStatistics(printableCollectionName);
		try {
			CollectionOnly flatCollectionConfig = configManager.getCollectionOnly(collectionId, collectionPath);
			String textPath = flatCollectionConfig.getTextDataPath();
			String synonymPath = flatCollectionConfig.getSynonymDataPath();
			
			File f = new File(textPath);
			long committedSize = 0;
			int numDocs = 0;
			int numDeletedDocs = 0;
			if (f.exists())
			{
				stats.setExists(true);
				FSDirectory directory = SearcherFactory.createDirectory(new File(textPath));   
				
				if(flatCollectionConfig.getCreationDate() != null){
					stats.setCreationDate(flatCollectionConfig.getCreationDate());
				}
				
				SegmentInfos sis = new SegmentInfos();
		        // Reads only the committed segment list, without taking the index write lock, so
		        // the counts may lag or mix with a concurrent commit.
		        sis.read(directory);
		
		        for (SegmentInfo segmentInfo : sis)
		        {
	                numDeletedDocs += segmentInfo.getDelCount();
	                // docCount includes deleted documents, so live documents are docCount minus
	                // getDelCount; e.g. 100 with 7 deleted gives 93 live and 7 deleted.
	                numDocs += segmentInfo.docCount - segmentInfo.getDelCount();
	                // Sums only files referenced by committed segments, so it leaves out
	                // uncommitted or orphaned files in the text folder.
	                committedSize += segmentInfo.sizeInBytes(true);
		        }
			}
	        else
	        {
	        	stats.addErrorMessage("Path to collection's segments was not found (path given: " + textPath + ")." );
	        }
			stats.setNumberOfDocuments(numDocs);	
			stats.setNumberOfDeletedDocuments(numDeletedDocs);
			String path = flatCollectionConfig.getConfigurationPath();
			// Base folder is measured non-recursively, while the text and synonym folders below
			// are measured recursively.
			long baseFolderSize = InyoUtil.getFolderSpace(new File (path), false);
			long textFolderSize = InyoUtil.getFolderSpace(new File (textPath), true);
			long synonymFolderSize = InyoUtil.getFolderSpace(new File (synonymPath), true); 
			
			stats.setSize(baseFolderSize + synonymFolderSize + textFolderSize);
			// Same as the total size but with the committed segment bytes in place of the whole
			// text folder.
			stats.setCommittedSize(baseFolderSize + synonymFolderSize + committedSize);
			
			 // For FINEST, log events every 5 minutes; for FINE, log events every 1 hour; otherwise, do not log to prevent filling log files
            if ((s_logger.isLoggable(Level.FINE) && ((System.currentTimeMillis() - lastLogTime) > 3600000))
            		|| (s_logger.isLoggable(Level.FINEST) && ((System.currentTimeMillis() - lastLogTime) > 300000))) 
            {
            	// Log the index statistics before returning
            	s_logger.fine("IndexStatistics: " + path + "  [NumberOfDocuments: " + stats.getNumberOfDocuments()
            			+ ", NumberOfDeletedDocuments: " + stats.getNumberOfDeletedDocuments()
            			+ ", baseFolderSize: " + baseFolderSize
            			+ ", textFolderSize: " + textFolderSize
            			+ ", synonymFolderSize: " + synonymFolderSize
            			+ ", Size: " + stats.getSize()
            			+ ", CommittedSize: " + stats.getCommittedSize()
            			+ "]");
            	// Resets the throttle only when a line is written, so the interval counts from the
            	// last logged message.
            	lastLogTime = System.currentTimeMillis();
            }
			
            // Check the collection's path, and  record an error if collection path is outside of white listed folder
            if (!ConfigurationManager.isPathInWhitelist(textPath))
            {
            	// Statistics are still filled in; the whitelist check only adds an error message.
            	stats.addErrorMessage("Collection physical path is not matched by collectionBaseFolder property setting, access denied");
            }
		} catch (IOException e) {
			ExtendedException indexerException = new ExtendedException(
					new Message("I0018I.CANNOT_RETRIEVE_INDEX_STATISTICS", collectionId), e);
			s_logger.severe("IOException while getting index statistics for collection " + collectionId + ": " +  indexerException.getFormattedText(true));
			stats.addErrorMessage("IOException thrown while getting index statistics for collection " + collectionId + " (" + e.toString() + ").");
		} catch (CollectionBadStateException e) {
			ExtendedException indexerException = new ExtendedException(e);
			s_logger.severe("CollectionBadStateException while getting index statistics for collection " + collectionId + ": " +  indexerException.getFormattedText(true));
			stats.addErrorMessage("CollectionBadStateException while getting index statistics for collection " + collectionId + " (" + e.toString() + ").");
		} catch (ConfigurationManagerException e) {
			ExtendedException indexerException = new ExtendedException(
					new Message("I0018I.CANNOT_RETRIEVE_INDEX_STATISTICS", collectionId), e);
			s_logger.severe("ConfigurationManagerException while getting index statistics for collection " + collectionId + ": " + indexerException.getFormattedText(true));
			stats.addErrorMessage("ConfigurationManagerException while getting index statistics for collection " + collectionId + " (" + e.toString() + ").");
		} catch (ConfigurationDeserialisationException e) {
			stats.addErrorMessage("ConfigurationDeserialisationException while getting index statistics for collection " + collectionId + " (" + e.getErrorMsg().getKey() + ").");
			if (e.getErrorMsg().getKey().contains("CONFIG_UNRECOGNIZED_TAG_ERROR")) {
			   	String tag = e.getOriginalException().getMessage();
		    	// Takes the text between the "field" label (22 characters, skipped) and the next
		    	// "\nclass"; if either marker is missing, indexOf returns -1 and substring throws.
		    	tag = tag.substring(tag.indexOf("field               : ") + 22, tag.indexOf("\nclass"));
				s_logger.severe("ConfigurationDeserialisationException while getting index statistics for collection " + collectionId + " (" + e.getErrorMsg().getKey() + "): The collection configuration contains an unrecognized tag \"" + tag + "\" and cannot be opened.");
				stats.addErrorMessage(" The collection configuration contains an unrecognized tag \"" + tag + "\" and cannot be opened.");
			} else {
				s_logger.severe("ConfigurationDeserialisationException while getting index statistics for collection " + collectionId + " (" + e.getErrorMsg().getKey() + ").");
			}
		}
		return stats;
	}
	
	public long getIndexSize(String collectionId)
	{
		IndexStatistics indexStatistics = getIndexStatsAndReloadIfNecessary(collectionId);
		return indexStatistics.getSize();
	}
	
	public boolean getIndexExists(String collectionId)
	{
		IndexStatistics indexStatistics = getIndexStatsAndReloadIfNecessary(collectionId);
		return indexStatistics.isExists();
	}
	
	/*
	 * Reloads the statistics of the collection if they are missing or
	 * expired, setting the update time, and marks the index as existing.
	 */
	public void updateIndexExistStatus(String id)
	{
		IndexStatistics indexStatistics;
		Date currentTime = new java.util.Date();
		
		indexStatistics = statistics.get(id);
		
		// Same expiry rule as getIndexStatsAndReloadIfNecessary: reload when missing or older than
		// ExpirationTime.
		if(indexStatistics == null ||
		    (currentTime.getTime() - indexStatistics.getUpdateTime().getTime() > ExpirationTime)){
			
			indexStatistics = getIndexStatistics(id);
			indexStatistics.setUpdateTime(currentTime);
			statistics.put(id, indexStatistics);
		}
		
		// Sets the flag on the cached object even when the freshly loaded statistics found no text
		// folder, so later reads report the index as existing until the entry expires.
		indexStatistics.setExists(true);
	}
	
	
	/**
	 * Get the index statistics information and reload the information
	 * if a time-out was detected. The time-out is present to reduce
	 * the level of disc operations.
	 */
	private IndexStatistics getIndexStatsAndReloadIfNecessary(String collectionId)
	{
		IndexStatistics indexStatistics;
		
		Date currentTime = new java.util.Date();
		indexStatistics = statistics.get(collectionId);
		// Check-then-put is not atomic; concurrent callers may each reload and the last put wins,
		// which only costs extra disc reads.
		if( indexStatistics == null ||
		    (currentTime.getTime() - indexStatistics.getUpdateTime().getTime() > ExpirationTime))
		{
			indexStatistics = getIndexStatistics(collectionId);
			// The time is taken before the reload, so the entry's age includes the time spent
			// reading from disc.
			indexStatistics.setUpdateTime(currentTime);
			statistics.put(collectionId, indexStatistics);
		}
		return indexStatistics;
	}
	
	/**
	 * This method is called when a change has occurred in the configuration manager.
	 * Cached statistics of a removed collection are dropped.
	 */
	public void propertyChange(PropertyChangeEvent evt)     
	{	
		if("ConfigurationObjectRemoved".equals(evt.getPropertyName()))
		{
			// For this event the new value carries the removed collection's id; a null id is
			// ignored because ConcurrentHashMap.remove rejects null keys.
			String collectionId = (String)evt.getNewValue();
			if (collectionId != null)
			{
				statistics.remove(collectionId);
			}
		}
	}
}
