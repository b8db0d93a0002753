package com.ibm.es.nuvo.cache;

import com.ibm.ecmts.common.IMessage;
import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.ecmts.common.config.api.CollectionOnly;
import com.ibm.ecmts.common.config.validation.ValidationException;
import com.ibm.es.nuvo.GlobalSystem;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.common.WarningManager;
import com.ibm.es.nuvo.configuration.ConfigurationManager;
import com.ibm.es.nuvo.configuration.ConfigurationManagerException;
import com.ibm.es.nuvo.documentqueue.BaseDocument;
import com.ibm.es.nuvo.documentqueue.DocumentQueue;
import com.ibm.es.nuvo.documentqueue.ErrorWarningOutputDocMessage;
import com.ibm.es.nuvo.documentqueue.QueuedDocument;
import com.ibm.es.nuvo.indexer.DocumentIndexerListenerInterface;
import com.ibm.es.nuvo.indexer.Indexer;
import com.ibm.es.nuvo.indexer.IndexerException;
import com.ibm.es.nuvo.indexer.IndexerStateFSM;
import com.ibm.es.nuvo.indexer.IndexerValidationException;
import com.ibm.es.nuvo.logging.XMLLogRecordFormatter;
import com.ibm.es.nuvo.util.XMLTagger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexCommit;
import org.apache.lucene.index.SnapshotDeletionPolicy;

/**
 * Bounded cache of open indexers, one per collection, with a sweeper thread
 * that closes idle indexers.
 */
public class IndexerCache {
	
	private static final String copyright = "Example Corp. Confidential Source Materials";
	
	private final static Logger s_logger = Logger.getLogger(IndexerCache.class.getName());
	private static IndexerCache indexerCache = null;
	private WarningManager warningManager = null;
	
	private LRUComparator comparator;
	private Sweeper sweeper;
	
	private static final int WARNING_TIME_WAIT_MIN = 10; // minute to wait before we start issuing warning messages (not for every request)
	private static final int WARNING_COUNT = 30; // number of warnings to keep an eye on
	private static final int WARNING_FREQUENCY_MIN = 10; // in minutes
	
	private static final int MAX_CLOSE_ATTEMPTS = 5;
	//	Tags for index Status data
	private static final String StatusIndexerPoolElement = "indexer_pool";
	private static final String StatusIndexerElement = "indexer";
	private static final String StatusCollectionElement = "collection";
	private static final String StatusDocElement = "doc";
	
	public enum CacheObjectStatus {
		OPENING,
		OPEN,
		CLOSING,
		CLOSE,
		ERROR
	}
	
	private static final Object lock = new Object();
	
	private int maxCacheSize;
	private ConcurrentHashMap<String, IndexerCacheObject> cache;
	private LinkedList<DocumentIndexerListenerInterface> listeners;
	private ConcurrentHashMap<String, Boolean> onGoingEvictitions; // represent a list of colletion that a thread is currently evicting
	private DocumentQueue inputDocumentQueue;
	private DocumentQueue outputDocumentQueue;
	
	public static synchronized IndexerCache getInstance(){
		
		if(indexerCache == null)
			indexerCache = new IndexerCache(CFG.System().getMaxConcurrentIndexingCollections(),
					GlobalSystem.getSingleInstance().getDocumentQueue(), GlobalSystem.getSingleInstance().getPreparedDocumentQueue());
	
		return indexerCache;
	}	
	
	/*
	 * Return true if eviction processing should start.
	 * In this case, should attempt to evict a collection 
	 * return false if eviction processing is already happening for the same collection and then no need to re-attempt the eviction.
	 * This is just an optimzation technique to make a first level special casing for concurrent access.
	 * 
	 *  @return true if eviction should start
	 *  
	 */	
	private boolean setStartEvictionIfNeeded(String targetCollectionID){
		// putIfAbsent returns null only for the first caller, so just one thread per collection
		// runs the eviction path at a time; the others fall through with a null indexer and retry
		// after the sleep.
		return onGoingEvictitions.putIfAbsent(targetCollectionID, true) == null;
	}
	
	/*
	 * Remove this operation from being recorded as an ongoing eviction process.
	 *  
	 */	
	private void setEvictionFinished(String targetCollectionID){
		onGoingEvictitions.remove(targetCollectionID);
	}
	
	
	/**
	 * Create the Cache
	 * @param numberOfConcurrentIndexing maximum number of cached indexers
	 */
	private IndexerCache(int numberOfConcurrentIndexing, DocumentQueue inputDocumentQueue, DocumentQueue outputDocumentQueue) {
		
		maxCacheSize = numberOfConcurrentIndexing;
		cache = new ConcurrentHashMap<String, IndexerCacheObject>(maxCacheSize);
		listeners = new LinkedList<DocumentIndexerListenerInterface>();
		onGoingEvictitions = new ConcurrentHashMap<String, Boolean>();
		
		this.inputDocumentQueue = inputDocumentQueue;
		this.outputDocumentQueue = outputDocumentQueue;
		
		comparator = new LRUComparator();
		sweeper = new Sweeper();
		sweeper.start();
		Message msg = new Message("G0378I.TOO_MANY_COLLECTIONS_MESSAGE", maxCacheSize);
		warningManager = new WarningManager(WARNING_COUNT, WARNING_TIME_WAIT_MIN, WARNING_FREQUENCY_MIN, TimeUnit.MINUTES,
			 msg.getFormattedTextWithDisplayKey(), Level.WARNING);
	}//IndexerCache
	

	/**
	 * Get an Indexer object from the cache.  If the Indexer object
	 * for this collectionID does not exist yet, need to create one,
	 * evicting an idle one when the cache is full.
	 * 
	 * If no indexer can be obtained, sleeps for 2 seconds and retries
	 * until one is obtained or the timeout expires.
	 * 
	 * @param collectionID
	 * @param useTimeout if false, retry until an indexer is obtained
	 * @param timeoutSeconds timeout in seconds; a negative value uses the configured maximum idle time
	 * @return the indexer, or null if none could be obtained before the timeout
	 * @throws IndexerException 
	 */
	public Indexer getIndexer(String collectionID, IndexerStateFSM.IndexerState state, boolean useTimeout, int timeoutSeconds) 
			throws ConfigurationManagerException, IndexerException {
		
		int timeoutMS = 0;
		if(useTimeout)
		{
			try 
			{
				// A negative timeoutSeconds takes the configured maximum idle time instead. If
				// that lookup throws ValidationException, timeoutMS stays 0 and the loop makes
				// exactly one attempt. Example: timeoutSeconds 30 gives 30000 ms.
				timeoutMS = (timeoutSeconds < 0 ? CFG.System().getMaxIdleTimeMs().intValue() : timeoutSeconds * 1000);
			} catch (ValidationException e) {}
		}
		
		Indexer indexer = null; 
		long startTime = System.currentTimeMillis();
		do{
			IndexerCacheObject cachedObj;
			try {
				// The branches are tried in order: reuse an existing entry, create one while below
				// capacity, otherwise evict. The size check is not atomic with the insert, so
				// concurrent callers can push the cache slightly past maxCacheSize.
				if( (cachedObj = cache.get(collectionID)) != null){
					indexer = retrieveCachedObj(cachedObj, state);
				}else if(cache.size() < maxCacheSize){
					indexer = createNewCacheObj(collectionID, state);
				}else if( setStartEvictionIfNeeded(collectionID) ){
					// Checked again after winning the eviction flag, since another thread may have
					// created this collection's entry between the first get and putIfAbsent.
					if( (cachedObj = cache.get(collectionID)) == null) 
					{
						// Counts one cache-full event; WarningManager decides whether to emit the
						// too-many-collections message based on count and time windows.
						synchronized(lock){warningManager.addWarning();}
						indexer = evictIdleCreateNewCacheObj(collectionID, state);
						// The eviction flag must be cleared on every path, or later callers for
						// this collection would skip eviction for good. An exception thrown from
						// evictIdleCreateNewCacheObj would leave it set.
						setEvictionFinished(collectionID);
					}
					else
					{
						setEvictionFinished(collectionID);
						indexer = retrieveCachedObj(cachedObj, state);
					}
					}
			} catch (IOException e) {
				IndexerException indexerException = new IndexerException(new Message("I0014E.CANNOT_PROCESSS_DOCUMENTS", collectionID), e);
				throw indexerException;
			}
			// A null indexer means busy, opening, closing, a refused state change, or no evictable
			// entry. The caller waits 2 s and tries again instead of failing.
			if(indexer == null) 
			{
				try {
					// The timeout is only checked after each 2 s sleep, so the total wait can
					// exceed timeoutMS by up to one sleep plus one attempt.
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					IndexerException indexerException = new IndexerException(new Message("I0014E.CANNOT_PROCESSS_DOCUMENTS", collectionID), e);
					throw indexerException;
				}
			}
		}while( indexer == null && (useTimeout == false || System.currentTimeMillis() < (startTime + timeoutMS)));
		
		if (s_logger.isLoggable(Level.FINER))
			s_logger.log(Level.FINER, "getIndexer for collection " + collectionID + ", state: " + state.name() 
					+ (indexer == null ? " failed. Returnning null." : (" took " + (System.currentTimeMillis() - startTime) + " ms.")));
		return indexer;
	}//getIndexer

	/**
	 * Pairs with the incUseCount in retrieveCachedObj and createNewCacheObj. It must be called
	 * exactly once per indexer handed out, or the entry never becomes idle and cannot be swept or
	 * evicted.
	 */
	public void makeAvailableIndexer(String collectionName){
		
		if(collectionName == null)
			return;

		if(s_logger.isLoggable(Level.FINER))
		      s_logger.log(Level.FINER, "makeAvailableIndexer for collection: " + collectionName );		
		
		IndexerCacheObject cachedObj = cache.get(collectionName);
		if(cachedObj != null)
		{
			synchronized(cachedObj) 
			{
				Indexer indexer = cachedObj.getIndexer();
				indexer.decUseCount();
				// Only the last user moves the indexer to Idle. A pending quiesce request is
				// honoured here, without waiting for merges.
				if(indexer.getUseCount() == 0)
				{
					indexer.setState(IndexerStateFSM.IndexerState.Idle);
					if(indexer.getQuiesceOnClose() == true) 
					{			   
						closeAndRemoveFromCache(collectionName, false, false);
					}
				} 
			}
		}
		else 
		{
			s_logger.log(Level.WARNING, "Could not make indexer " + collectionName + " available since it was not found in the IndexerCache.");
		}
	}

	private Indexer retrieveCachedObj(IndexerCacheObject cachedObj, IndexerStateFSM.IndexerState state) 
			throws ConfigurationManagerException, IndexerException, IOException {
		
		// The status checks and incUseCount happen under the entry's monitor, so a concurrent
		// freeIndexer (also run under this monitor) cannot close the indexer between the check and
		// the increment.
		synchronized (cachedObj) {
			
			String collectionID = cachedObj.getCollectionName();
			Indexer indexer;
			if(cachedObj.getStatus() == CacheObjectStatus.OPEN)
			{
				indexer = cachedObj.getIndexer();
				// setState can refuse the transition (per IndexerStateFSM). In that case the use
				// count is left unchanged and the caller retries.
				if(indexer.setState(state))
				{
					indexer.incUseCount();
					if(s_logger.isLoggable(Level.FINER))
					      s_logger.log(Level.FINER, "Retrieving Indexer from IndexerCache for collection " + collectionID
					    		  + ". Indexer useCount: " + indexer.getUseCount());
					return indexer;
				}
				else
				{
					if (s_logger.isLoggable(Level.FINER))
						s_logger.log(Level.FINER, "Cannot set the retrieved Indexer from IndexerCache for collection " 
								+ collectionID + " to state: " + state.name() + " (current state: " + indexer.getState().name() + ").");
					return null;
				}
			}
			else if (cachedObj.getStatus() == CacheObjectStatus.OPENING ) {
				if (s_logger.isLoggable(Level.FINER)) 
					s_logger.log(Level.FINER, "Indexer cache object for collection " + collectionID + " is still OPENING");
				return null;
			}
			else if (cachedObj.getStatus() == CacheObjectStatus.ERROR)
			{
				// handleUnexpectedError always throws, so the following return is never reached.
				handleUnexpectedError(cachedObj.getException(), collectionID);	
				return null;
			}
			else if (cachedObj.getStatus() ==  CacheObjectStatus.CLOSING) {
				if(s_logger.isLoggable(Level.FINER))
					 s_logger.log(Level.FINER, "Cannot retrieve Indexer from IndexerCache for collection " + collectionID + " because it is currently being closed.");
				return null;
			}
			else if (cachedObj.getStatus() == CacheObjectStatus.CLOSE) {
				if(s_logger.isLoggable(Level.FINER))
					 s_logger.log(Level.FINER, "Cannot retrieve Indexer from IndexerCache for collection " + collectionID + " because it was closed.");
				return null;
			}
			else {
				s_logger.log(Level.WARNING, "Unrecognized status for indexer cache object. Collection: "
						+ collectionID + ", status: " + cachedObj.getStatus());
				return null;
			}
		}
	}

	private Indexer createNewCacheObj(String collectionID, IndexerStateFSM.IndexerState state) 
			throws ConfigurationManagerException, IndexerException, IOException {
		
		IndexerCacheObject newCacheObject = new IndexerCacheObject(collectionID);
		// The new entry is locked before it is published by putIfAbsent. Other threads that find
		// it block in retrieveCachedObj until populateOpeningCacheObject finishes, instead of
		// acting on an OPENING entry.
		synchronized (newCacheObject) {
			// If another thread already inserted an entry, that entry is reused and the new object
			// is discarded without being opened.
			IndexerCacheObject previousIndexer = cache.putIfAbsent(collectionID, newCacheObject);
			if(previousIndexer == null)
			{
				try
				{
					newCacheObject.populateOpeningCacheObject();
					Indexer indexer;
					if(newCacheObject.getStatus() == CacheObjectStatus.OPEN)
					{
						indexer = newCacheObject.getIndexer();
						if(indexer.setState(state))
						{
							indexer.incUseCount();
							if(s_logger.isLoggable(Level.FINER))
							      s_logger.log(Level.FINER, "Creating new IndexerCacheObject for collection " + collectionID
							    		  + ". useCount: " + indexer.getUseCount() 
							    		  + ". Current state: " + indexer.getState().name());
							return indexer;
						}
						else
						{
							if (s_logger.isLoggable(Level.FINER))
								s_logger.log(Level.FINER, "Cannot set new IndexerCacheobject for collection " 
										+ collectionID + " to state: " + state.name() + " (current state: " 
										+ indexer.getState().name() + ").");
							return null;
						}
					}
					else if (newCacheObject.getStatus() ==  CacheObjectStatus.ERROR)
					{
						handleUnexpectedError(newCacheObject.getException(), collectionID);	
						return null;
					}
					else {
						s_logger.log(Level.WARNING, "Unrecognized status for indexer cache object. Collection: "
								+ collectionID + ", status: " + newCacheObject.getStatus());
						return null;
					}
				} catch(ConfigurationManagerException e)
					{
						// The failed entry is removed so the next request can try to open the
						// collection again, rather than repeatedly hitting the stored ERROR.
						cache.remove(collectionID);
						s_logger.log(Level.SEVERE, 
								"Failed to create new IndexerCacheObject for collection " + collectionID 
								+ ".\n" + ExtendedException.getFormattedText(e));
						throw e;
						
					} catch(IndexerException e)
					{
						cache.remove(collectionID);
						s_logger.log(Level.SEVERE, 
								"Failed to create new IndexerCacheObject for collection " + collectionID 
								+ ".\n" + ExtendedException.getFormattedText(e));
						throw e;
					} catch(IOException e)
					{
						cache.remove(collectionID);
						s_logger.log(Level.SEVERE, 
								"Failed to create new IndexerCacheObject for collection " + collectionID 
								+ ".\n" + ExtendedException.getFormattedText(e));
						throw e;
					} catch (RuntimeException e ){
						cache.remove(collectionID);
						s_logger.log(Level.SEVERE, 
								"Failed to create new IndexerCacheObject for collection " + collectionID 
								+ ".\n" + ExtendedException.getFormattedText(e));
						throw e;
					}
			}
			else
			{
				return retrieveCachedObj(previousIndexer, state);
			}
		}
	}

	/**
	 * Always throws. Checked exception types are rethrown as they are; anything else, including a
	 * null cause, becomes a generic IndexerException.
	 */
	private void handleUnexpectedError(Throwable e, String collectionID) 
			throws ConfigurationManagerException, IndexerException, IOException {
		
		if(e != null)
		{
			s_logger.log(Level.SEVERE, "Failed to create new IndexerCacheObject for collection " + collectionID 
					+ ".\n" + ExtendedException.getFormattedText(e));
			if (e instanceof ConfigurationManagerException) {
				throw ((ConfigurationManagerException) e);
			}
			else if (e instanceof IndexerException) {
				throw ((IndexerException) e);
			}
			else if (e instanceof IOException) {
				throw ((IOException) e);
			}
		}
		IndexerException ex = new IndexerException("Create new cache object for collection " + collectionID + " returned with error.");
		s_logger.log(Level.SEVERE, "Failed to create IndexerCacheObject for collection " + collectionID 
				+ ".\n" + ExtendedException.getFormattedText(e));
		throw ex;
	}
	
	
	
	private Indexer evictIdleCreateNewCacheObj(String collectionToCreate, IndexerStateFSM.IndexerState state) {
		// The list is a point-in-time snapshot. Each candidate is re-fetched and rechecked below
		// because its state may have changed since.
		ArrayList<IndexerCacheObject> allIdleIndexers = getIdleIndexers();
		for(int i = 0; i<allIdleIndexers.size(); i++){
			
			String collectionToEvict = allIdleIndexers.get(i).getCollectionName();
			IndexerCacheObject idleCandidate = cache.get(collectionToEvict);
			// isIdle is checked before locking to skip busy entries cheaply, then checked again
			// under the lock because the first check was unsynchronized.
			if(idleCandidate != null && isIdle(idleCandidate, true) )
			{
				synchronized(idleCandidate)
				{
					if(isIdle(idleCandidate, true) && idleCandidate.getStatus() == CacheObjectStatus.OPEN) 
					{
						try 
						{
							// Merges are not awaited, so an idle entry with merges running can
							// still be evicted; those entries come later in the eviction order.
							boolean indexerClosed = idleCandidate.freeIndexer(false, true);
							if(indexerClosed)
							{
								if(s_logger.isLoggable(Level.FINER))
								     s_logger.log(Level.FINER, "Evicted " + collectionToEvict + " from IndexerCache to create a new IndexerCacheObject for collection: " + collectionToCreate);
								// Removal happens only after a successful close, so a failed close
								// leaves the entry cached. Its status then depends on freeIndexer.
								cache.remove(collectionToEvict);
								// Creation runs while holding the evicted entry's monitor.
								return createNewCacheObj(collectionToCreate, state);	
							}
						}
						catch (Exception e){}//Continue looking
					}
				}// synchronized
			}
		}//end for
		
		if(s_logger.isLoggable(Level.FINER))
		      s_logger.log(Level.FINER, "Could not find an idle IndexerCacheObject to evict in order to create a new object for collection "
		    		  + collectionToCreate);
		return null; 
	}

	/**
	 * Returns the cache objects whose Indexers are not being used (UseCount = 0),
	 * ordered as: no merges and no pending output documents, with merges and no
	 * pending output documents, no merges with pending output documents, with merges
	 * with pending output documents. Each group is sorted in ascending order of last
	 * use time (i.e. start with the oldest).
	 * 
	 * @return the idle cache objects in eviction order
	 */
	private ArrayList<IndexerCacheObject> getIdleIndexers()
	{
		ArrayList<IndexerCacheObject> noMergesNoDocs = new ArrayList<IndexerCacheObject>();
		ArrayList<IndexerCacheObject> noMergesWithDocs = new ArrayList<IndexerCacheObject>();
		ArrayList<IndexerCacheObject> withMergesNoDocs = new ArrayList<IndexerCacheObject>();
		ArrayList<IndexerCacheObject> withMergesWithDocs = new ArrayList<IndexerCacheObject>();

		Set<String> collIDS = cache.keySet();
		for(String colId : collIDS)
		{
			IndexerCacheObject cachedObj = cache.get(colId);
			// Checking with ignoreMerges false first puts entries with no merges in the no-merges
			// groups. The second check catches idle entries that still have merges.
			if(isIdle(cachedObj, false /*ignoreMerges*/))
			{
				if(outputDocumentQueue.getNumberOfDocsPerCollection(colId) == 0)
				{
					noMergesNoDocs.add(cachedObj);
				}else{
					noMergesWithDocs.add(cachedObj);
				}
			}
			else if(isIdle(cachedObj, true /*ignoreMerges*/))
			{
				if(outputDocumentQueue.getNumberOfDocsPerCollection(colId) == 0)
				{
					withMergesNoDocs.add(cachedObj);
				}else{
					withMergesWithDocs.add(cachedObj);
				}
			}
		}

		// LRUComparator sorts by ascending last-use time, so each group starts with its least
		// recently used entry.
		Collections.sort(noMergesNoDocs, comparator);
		Collections.sort(withMergesNoDocs, comparator);
		Collections.sort(noMergesWithDocs, comparator);
		Collections.sort(withMergesWithDocs, comparator);

		noMergesNoDocs.addAll(withMergesNoDocs);
		noMergesNoDocs.addAll(noMergesWithDocs);
		noMergesNoDocs.addAll(withMergesWithDocs);
		
		return noMergesNoDocs;
	}

	private boolean isIdle(IndexerCacheObject cachedObj, boolean ignoreMerges)
	{
		// A null entry (removed between keySet and get) counts as not idle. Only OPEN entries with
		// a use count of 0 qualify.
		return (cachedObj != null && cachedObj.getStatus() == CacheObjectStatus.OPEN && cachedObj.getUseCount() == 0 && (ignoreMerges || cachedObj.getNumOfMerges() == 0));
	}

	/**
	 * Closes the Indexer for the given collection and removes it from the cache
	 * if it is not in use.
	 * 
	 * @param collectionID
	 * @param waitForMerges
	 *            Wait for merges to complete before closing the Indexer.
	 * @param immidiate
	 *            passed on to the Indexer when closing it.
	 * @return true if the Indexer is closed or not in the cache.
	 */
	public boolean closeAndRemoveFromCache(String collectionID, boolean waitForMerges, boolean immidiate) 
	{
		boolean indexerClosed = false;
		IndexerCacheObject cachedObj = cache.get(collectionID);
		if(cachedObj != null)
		{
			synchronized (cachedObj) 
			{
				// An entry that is already closed reports success without calling freeIndexer
				// again.
				if (cachedObj.getStatus() == CacheObjectStatus.CLOSE) 
				{
						return true;
				}
				else if ((cachedObj.getUseCount() == 0) && ((!waitForMerges) || (cachedObj.getNumOfMerges() == 0))) 
				{
					//Indexer is not in use. Close it and mark its Cache object for 
					//deletion. 

					try {
						indexerClosed = cachedObj.freeIndexer(waitForMerges, immidiate);
					} catch (Exception e) {
						indexerClosed = false;
					}
				}
				else {indexerClosed = false;}
			}//synchronized
			// Removed outside the monitor. A thread waiting on this monitor can still see the
			// entry, but it will find status CLOSE.
			if (indexerClosed)
			{
				cache.remove(collectionID);
			}
			return indexerClosed;
		}
		else {
			return true;
		}
	}//closeAndRemoveFromCache

	/**
	 * Quiesce an indexer:
	 * 1. If it is idle, close it and remove it from the cache.
	 * 2. Otherwise, set the indexer to be marked for closing when it finished its
	 * current use (same as setting collection to be deleted).
	 * @param indexer
	 * @return false if an idle indexer could not be closed, true otherwise.
	 */
	private boolean quiesceIndexer(Indexer indexer) 
	{
		// The use count is read without locking. If it rises right after this check, freeIndexer
		// refuses with an exception, closeAndRemoveFromCache turns that into false, and the
		// sweeper retries sooner.
		if(indexer.getUseCount() == 0)
		{
			return closeAndRemoveFromCache(indexer.getCollectionId(), true, false);
		}
		else {
			// A busy indexer is only flagged. makeAvailableIndexer closes it when its use count
			// reaches 0.
			indexer.setQuiesceOnClose();
			return true;
		}
	}

	public void sweepCache(boolean shutdownSweep, boolean withNoListenersOnDocumentsOnly)
	{
		sweeper.sweepCache(shutdownSweep, withNoListenersOnDocumentsOnly);
	}//sweepCache
	
	public static String getCacheState()
	{
		StringBuilder sb = new StringBuilder("ECMTS INDEXER CACHE STATUS\n--------------------------\n");
		// Reads the static instance without synchronization; before getInstance has ever been
		// called, this reports null.
		if(indexerCache != null)
		{
			Set<String> cacheCollections = indexerCache.cache.keySet();
			sb.append("Current size: "+ cacheCollections.size() + ". Max capacity: " + indexerCache.maxCacheSize + ".\n");
			for(String colID : cacheCollections)
			{
				IndexerCacheObject obj = indexerCache.cache.get(colID);
				if(obj != null)
				{
					sb.append(obj.toString());
				}
				else
				{
					sb.append("Cached object for collection: " + colID + " is null.\n");
				}
			}
		}
		else {sb.append("IndexerCache is null");}
		
		return sb.toString();	
	}//getCacheState

	public void addListener(DocumentIndexerListenerInterface listener) 
	{
		synchronized (listeners) 
		{
			listeners.add(listener);
		}
		// Already-cached indexers are updated here. Indexers opened later pick up the listener
		// from the list in populateOpeningCacheObject.
		Set<String> collections = cache.keySet();
		IndexerCacheObject obj;
		for(String col: collections)
		{
			obj = cache.get(col);
			if(obj != null)
			{
				synchronized(obj)
				{
					// getIndexer is null while an entry is still OPENING or in ERROR.
					obj.getIndexer().addListener(listener);
				}
					
			}
		}
	}//addListener

	public void removeListener(DocumentIndexerListenerInterface listener) 
	{
		synchronized (listeners) 
		{
			listeners.remove(listener);
		}
		Set<String> collections = cache.keySet();
		
		IndexerCacheObject obj;
		for(String col: collections)
		{
			obj = cache.get(col);
			if(obj != null)
			{
				synchronized(obj)
				{
					obj.getIndexer().removeListener(listener);
				}
					
			}
		}
	}//removeListener
	
	public void notifyListenerBatchTerminated(String collectionID, int batchID) 
	{
		synchronized (listeners) 
		{
			ListIterator<DocumentIndexerListenerInterface> iterator = listeners.listIterator();

			while (iterator.hasNext()) 
			{
				iterator.next()
						.batchTerminated(collectionID, batchID);
			}
		}
	}//notifyListenerBatchTerminated


	public void notifyListenerTaskFailed(String collectionID, Integer batchID, Integer clientID, String locale, ExtendedException exception) 
	{
		
		 ErrorWarningOutputDocMessage errorWarningOutputDocMessage = new ErrorWarningOutputDocMessage(exception);
			
		synchronized (listeners) 
		{
			ListIterator<DocumentIndexerListenerInterface> iterator = listeners.listIterator();

			while (iterator.hasNext()) 
			{
				iterator.next()
					.batchOperationFailed(collectionID, batchID.intValue(), clientID.intValue(), locale, errorWarningOutputDocMessage);
			}
		}
	}//notifyListenerTaskFailed

	public void notifyListenerTaskFailed(String collectionID, Integer batchID, ExtendedException exception) 
	{
		
		 ErrorWarningOutputDocMessage errorWarningOutputDocMessage = new ErrorWarningOutputDocMessage(exception);
			
		synchronized (listeners) 
		{
			ListIterator<DocumentIndexerListenerInterface> iterator = listeners.listIterator();

			while (iterator.hasNext()) 
			{
				iterator.next()
					.batchOperationFailed(collectionID, batchID.intValue(), errorWarningOutputDocMessage);
			}
		}
	}//notifyListenerTaskFailed
	   
	
	public void notifyListenerDocumentsFailed(String collectionID, LinkedList<QueuedDocument> documents, ExtendedException exception) {

		ListIterator<QueuedDocument> docIterator = documents.listIterator(0);
		while (docIterator.hasNext()) {
			BaseDocument document = docIterator.next().getDocument(); 
			notifyListenerDocumentFailed(collectionID, document, exception);
		}
	}
	   
	public void notifyListenerDocumentFailed(String collectionID, BaseDocument document, ExtendedException exception) 
	{
		ErrorWarningOutputDocMessage errorWarningOutputDocMessage = new ErrorWarningOutputDocMessage(exception);
		if(exception.getExtendedMessage().getType() == IMessage.MessageType.TASK_ERROR) {
			errorWarningOutputDocMessage.setType(IMessage.MessageType.TASK_ERROR);
		}
		
		synchronized (listeners) 
		{
			ListIterator<DocumentIndexerListenerInterface> iterator = listeners.listIterator();

			while (iterator.hasNext()) 
			{
				iterator.next().
				documentOperationFailed(collectionID, document, DocumentIndexerListenerInterface.OperationType.Unknown, errorWarningOutputDocMessage);
			}
		}
	}//notifyListenerDocumentFailed

	
	
	public Set<String> getActiveCollections()
	{
		// This is a live view of the cache keys, not a copy.
		return cache.keySet();
	}//getActiveCollections
	
	public int numberOfOpenIndexers()
	{
		return cache.size();
	}
	
	/**
	 * 
	 * @param collectionID
	 * @return true if and ony if collection with the given ID has an open Indexer.
	 */
	public boolean isOpen(String collectionID)
	{
		// True for any cached entry, including ones that are OPENING, CLOSING or in ERROR.
		return cache.keySet().contains(collectionID);
	}
	
	/**
	 * This number represents the number of merges as the IndexerCache sees it. Please
	 * note that merges may be performed when threads are long since done with the Indexers.
	 * This means that this number may reflect real-time merges taking place even when the 
	 * cache is relatively empty.
	 * 
	 * @return number of merges for the whole system as the cache sees it.
	 */
	public int getNumberOfConcurrentMerges()
	{
		int counter = 0;
		IndexerCacheObject cachedObj;

		Set<String> keys = cache.keySet();
		for(String colId : keys)
		{
			cachedObj = cache.get(colId);
			if(cachedObj != null) {counter +=  cachedObj.getNumOfMerges();}
		}
		return counter;
	}

	// ---------------------------------------------------------------//
	// ------- public methods for interactive interface status update ---------//
	// ---------------------------------------------------------------//
	
	/**
	 * getStatus - Get index pool status 
	 * Use names for collection status indexer status in XML is done for easy reading of the status 
	 * @param tagger - XML document
     * <indexer_pool>
     *  <indexer>
     *    <collection>NUVOCOL</collection>
     *    <doc>OPEN</doc>
     *  </indexer>
     * <indexer>
     *    <collection>TEXTCOL</collection>
     *    <doc>OPENING</doc>
     *  </indexer>
     * </indexer_pool>
	 */
	public void getStatus(XMLTagger tagger)
	{
		tagger.startElement(StatusIndexerPoolElement);
		Set<String> collectionIDS = cache.keySet();
		for(String colId : collectionIDS)
		{
			StringBuilder buf = new StringBuilder(300);
			if(colId != null)
			{
				IndexerCacheObject cachedObj = cache.get(colId);
				if(cachedObj != null)		
				{
					buf.append(cachedObj.getStatus().name());
					//Write XML content
					tagger.startElement(StatusIndexerElement);
					tagger.startElement(StatusCollectionElement);
					tagger.writeText(colId);
					tagger.endElement(StatusCollectionElement);
					tagger.startElement(StatusDocElement);
					tagger.writeText(buf.toString());
					tagger.endElement(StatusDocElement);
					tagger.endElement(StatusIndexerElement);
				}
			}
		}
		tagger.endElement(StatusIndexerPoolElement);
	}
	
	// Check whether optimize is possible. If optimize can't be performed, return reason
	public String getOptimizationAvailability(String collectionID){	
		if (ConfigurationManager.isMarkedForDeletion(collectionID))
		{
			return "D0010E.ACTION_FAILED_COLLECTION_BEING_DELETED" ;
		} else{
			IndexerCacheObject cachedObj = cache.get(collectionID);
			if (cachedObj != null) {
				Indexer indexer = cachedObj.getIndexer();
				if (indexer != null) {
					if ((indexer.getState()!=null) && (indexer.getState()== IndexerStateFSM.IndexerState.Optimize)){
						return  "I0056E.OPTIMIZE_ERROR_IN_PROCESS";
					}
				}
			}
		}
		return null;
	}
	
	/*
	 * Takes a snapshot of the current commit point of the collection's index so that
	 * its files are not deleted until allowDeletionForIndexer is called.
	 * 
	 * @param collectionID
	 * 
	 * @return the absolute names of the files of the snapshotted commit point, or 
	 * null if no snapshot could be taken.
	 */
	public Collection<String> forbidDeletionForIndexer(String collectionID) throws IOException{
		
		if(collectionID != null)
		{
			IndexerCacheObject cachedObj = cache.get(collectionID);
			if(cachedObj != null)
			{
				synchronized (cachedObj)
				{
					Indexer indexer = cachedObj.getIndexer();
					if(indexer == null)
					{
						return null;
					}
					SnapshotDeletionPolicy deletionPolicy = indexer.getSnapshotDeletionPolicy();
					if(deletionPolicy == null)
					{
						return null;
					}
					// The snapshot is keyed by collectionID, so it must be released with
					// allowDeletionForIndexer using the same ID.
					IndexCommit commitPoint = deletionPolicy.snapshot(collectionID);
					if(commitPoint == null)
					{
						return null;
					}
					
					//Code to get absolute name of files
					CollectionOnly cc = (CollectionOnly)indexer.getCollectionConfiguration();
					if(cc == null)
					{
						return null;
					}
					String indexAbsPath = cc.getTextDataPath();
					if(indexAbsPath == null)
					{
						return null;
					}
					
					//Transform relative paths of commitPoint files to absolute names.
					Collection<String> c = commitPoint.getFileNames();
					LinkedList<String> absNames = new LinkedList<String>();
					for(String filename : c)
					{
						// Example: a text data path /data/c1 and file _0.cfs give /data/c1/_0.cfs,
						// using the platform separator.
						absNames.add(indexAbsPath + File.separator + filename);
					}					
					return absNames;
				}
			}
		}
		return null;
	}
	
	public void allowDeletionForIndexer(String collectionID) throws IOException{
		IndexerCacheObject cachedObject = cache.get(collectionID);
		if(cachedObject != null)
		{
			synchronized (cachedObject)
			{
				Indexer indexer = cachedObject.getIndexer();
				if(indexer != null)
				{
					SnapshotDeletionPolicy deletionPolicy = indexer.getSnapshotDeletionPolicy();
					if(deletionPolicy != null)
					{
						deletionPolicy.release(collectionID);
					}
				}
			}
		}
	}
	
	/**
	 * setInvalid - Remove collectionID from index pool without closing the indexer. 
	 * @param collectionID
	 */
	public void setInvalid(String collectionID)
	{
		IndexerCacheObject cachedObject = cache.get(collectionID);
		
		if(cachedObject != null)
		{
			synchronized(cachedObject){
				
				s_logger.log(Level.INFO, "Forcefully removing collection " +  
						 collectionID + " without closing it.");
				// The indexer is left open and its use count is not checked; any later close or
				// release for it must happen outside the cache.
				cache.remove(collectionID);				
			}
		}
	}
	


	/************************************************************************
	 * Finality methods
	 **/
	/**
	 * @param force do not wait until all indexers become idle before terminating.
	 * @throws InterruptedException 
	 */
	public synchronized void shutdown(boolean force) throws InterruptedException {
		if (!force) {
			while (cache.size() > 0) {
				// Repeats shutdown sweeps every 2 s until every entry has been removed. This never
				// returns if an entry stays in use.
				sweepCache(true, false);
				Thread.sleep(2000);
			}// while
		} else {
			sweepCache(true, false);
			// closing forcefully all the indexers
			Set<String> keys = cache.keySet();
			for (String colId : keys) {
				IndexerCacheObject cachedObject = cache.get(colId);
				if (cachedObject != null) {
					
					synchronized (cachedObject) {

						// Runs with immediate set. If the entry is busy, the close is refused;
						// indexer.shutdown is then called anyway, regardless of use count.
						closeAndRemoveFromCache(cachedObject.collectionID, false, true);
					
						Indexer indexer = cachedObject.getIndexer();
						try {
							if (indexer != null) {
								indexer.shutdown();
							}
						} catch (CorruptIndexException e) {
							//Log the failure with the collection name
							Message msg = new Message("I0001E.COLLECTION_CORRUPTED");
							msg.addArgument(colId);
							ExtendedException ee = new ExtendedException(msg, e);
							s_logger.log(Level.SEVERE, ee.getFormattedText(true));
						} catch (IOException e) {
							ExtendedException ee = new ExtendedException(e);
							s_logger.log(Level.SEVERE, ee.getFormattedText(true));
						} catch (IndexerValidationException e) {
							ExtendedException ee = new ExtendedException(e);
							s_logger.log(Level.SEVERE, ee.getFormattedText(true));
						}
					}
				}
			}// for each key in map
		}
		// Replaces the map with a new empty one. Threads still holding a reference to the old map
		// keep seeing it.
		cache = new ConcurrentHashMap<String,IndexerCache.IndexerCacheObject>();
	}//shutdown
	
	
	/*
	 * Useful getters for other objects in the package
	 */
	public boolean isSweeping(){
		return sweeper.isAlive();
	}
	
	public void stopSweeping(){
		sweeper.stopProcessing();
	}
	
	public void joinSweeping() throws InterruptedException {
		sweeper.join();
	}
	
	//END OF INSTANCE METHODS, BEGIN INNER CLASSES
	
	private class IndexerCacheObject {
		
		private String collectionID;
		private CacheObjectStatus status;
		private Indexer indexer;
		private Exception ex;
		private long creationTime;
		
		IndexerCacheObject(String collectionId)
		{
			this.collectionID = collectionId;
			this.status = CacheObjectStatus.OPENING;
		}
		
		private String getCollectionName(){ return collectionID;}
		
		/**
		 * Runs only once for an entry in OPENING. On any failure, status becomes ERROR and the
		 * exception is stored so threads waiting on this entry rethrow the same cause.
		 */
		private void populateOpeningCacheObject() 
				throws ConfigurationManagerException, IndexerException, IOException
		{
			if(status == CacheObjectStatus.OPENING)
			{
				try 
				{
					indexer = Indexer.getIndexer(collectionID);
					// creationTime is set only on success. getAgeSec is meaningful only for
					// entries that opened.
					status = CacheObjectStatus.OPEN;
					creationTime = System.currentTimeMillis();
					
					// Listeners are attached while holding the listeners lock, so addListener and
					// removeListener cannot run in between; otherwise the new indexer could miss a
					// listener or keep a removed one.
					synchronized (listeners) 
					{
						Iterator<DocumentIndexerListenerInterface> iterator = listeners.iterator();
						while (iterator.hasNext()) 
						{
							indexer.addListener(iterator.next());
						}
					}
				} 
				catch(ConfigurationManagerException e)
				{
					status = CacheObjectStatus.ERROR;
					ex = e;
					throw e;
				}
				catch(IndexerException e)
				{
					status = CacheObjectStatus.ERROR;
					ex = e;
					throw e;
				}
				catch(IOException e)
				{
					status = CacheObjectStatus.ERROR;
					ex = e;
					throw e;
				}
				catch (RuntimeException e ){
					status = CacheObjectStatus.ERROR;
					ex = e;
					throw e;
				}
			}
		}
		
		private Exception getException(){return ex;}
		private long getAgeSec() {return (System.currentTimeMillis() - creationTime) / 1000L;  }
		public String toString()
		{
			return "Collection " + collectionID + ":\n\t useCount=" + getUseCount() 
					+ ", numMerges=" + getNumOfMerges() + ", CacheStatus=" + status.name() 
					+ ((status == CacheObjectStatus.OPENING) ? "" 
						: (", IndexerState=" + getIndexerState() 
								+ ", lastUsedTime=" + XMLLogRecordFormatter.getISO8601Date(getLastUseTime())
								+ ", secondsInCache=" + getAgeSec()))
					+ ".\n";
		}
		
		/**
		 * Returns true when the indexer is closed. After MAX_CLOSE_ATTEMPTS (5) failed closes, it
		 * also returns true and the entry is treated as closed even though the close never
		 * succeeded.
		 */
		private synchronized boolean freeIndexer(boolean waitForMerges, boolean immidiate) throws Exception
		{
			boolean indexerWasClosed = false;
			boolean error = false;
			
			CacheObjectStatus initialStatus = status;
			
			// Reads the indexer's use count directly. Throws if the indexer is in use, so callers
			// must check idleness under the entry's monitor first.
			if(indexer.getUseCount() == 0)
			{
				status = CacheObjectStatus.CLOSING;
				
				try {
					indexerWasClosed = indexer.closeIndex(waitForMerges, immidiate);
				} catch (Exception e) {
					String message = "";
					indexer.incrementFailCloseAttempt();
					error = true;
					if(indexer.getFailCloseAttempts() >= MAX_CLOSE_ATTEMPTS)
					{
						indexerWasClosed = true;
						message = " Failed to close the indexer on collection " + collectionID + " " + MAX_CLOSE_ATTEMPTS + " times. Removing indexer from list without closing it.";
					}
					IndexerException indexerException = new IndexerException(new Message("I0013E.CANNOT_CLOSE_INDEX", ((CollectionOnly)indexer.getCollectionConfiguration()).getId()), e);
					s_logger.log(Level.SEVERE, message + indexerException.getFormattedText(true));
				}
				if(indexerWasClosed)
				{
					status = CacheObjectStatus.CLOSE;
				}
				else
				{
					// A close that returns false or throws restores the earlier status
					// so the entry can be used again.
					status = initialStatus;
				}
				return indexerWasClosed;
			}
			else 
			{
				Exception ex = new Exception("Cannot close Indexer for collection (" + collectionID 
						+ ") as long as it is being used (useCount=" + indexer.getUseCount() + ").");
				s_logger.log(Level.SEVERE, ex.getMessage());
				throw ex;
			}
		}
		
		private CacheObjectStatus getStatus(){return status;}
		private String getIndexerState() 
		{
			if(indexer != null) {return indexer.getState().name();}
			else {return "";}
		}
		private Indexer getIndexer() {return indexer; }
		private int getUseCount(){if(indexer != null) {return indexer.getUseCount();}else {return 0;}}
		private long getLastUseTime(){if(indexer != null) {return indexer.getLastUsedTime();}else {return 0L;}}
		private int getNumOfMerges(){if(indexer != null) {return indexer.getNumMerges();}else{return 0;}}
	}
	
	class LRUComparator implements Comparator<IndexerCacheObject>
	{
		public int compare(IndexerCacheObject o1,  IndexerCacheObject o2) 
		{
			if(o1 != null && o2!= null)
			{
				// Orders by last use time, oldest first. If either entry is null, they compare as
				// equal.
				return Long.compare(o1.getLastUseTime(), o2.getLastUseTime());
			}
			else {return 0;}
		}
	}
	
	
	/**
	 * Sweeper thread
	 *
	 */
	class Sweeper extends Thread {

		public static final int QUIESCE_FAILED_TIMOUT_MS = 2000;
		public static final int MINIMAL_WAIT_BETWEEN_SWEEPS = 1000;
		private AtomicBoolean stop = new AtomicBoolean(false);
		private int idleIndexerTimeoutMS;
		
		
		public Sweeper() {
			super("IdleIndexSweeper");
			// The configured idle wait in seconds, converted to milliseconds. It is both the
			// initial sleep and the idle threshold.
			idleIndexerTimeoutMS = CFG.System().getWaitOnIdleCollectionSec().intValue() * 1000;
		}
		
		public void run(){
			long nextCheckTimeMS = idleIndexerTimeoutMS;
			while (!stop.get()) {
				try {
					Sweeper.sleep(nextCheckTimeMS);
					nextCheckTimeMS = sweepCache(false, false);
				} catch (InterruptedException e) {
				}
			}
		}
		
		public void stopProcessing(){
			stop.set(true);
		}
		
		private long sweepCache(boolean shutdownSweep, boolean withNoListenersOnDocumentsOnly)
		{
			long nextCheck = idleIndexerTimeoutMS;
			Enumeration<String> keyEnumerator = cache.keys();
			String collectionKey;
			IndexerCacheObject cachedObj;
			while(keyEnumerator.hasMoreElements())
			{
				collectionKey = keyEnumerator.nextElement();
				cachedObj = cache.get(collectionKey);
				// A shutdown sweep closes every idle entry at once without waiting for merges, and
				// ignores idle time and pending documents.
				if(shutdownSweep)
				{
					// force shutdown complete.
					// When everything is complete in the shutdown call, there will be no active indexers left
					// to take care of.
					if(isIdle(cachedObj, true /*ignoreMerges*/))
					{
						synchronized(cachedObj)
						{
							if(isIdle(cachedObj, true /*ignoreMerges*/))
							{
								closeAndRemoveFromCache(collectionKey, false, true/*Do not wait for pending documents operations*/);
							}
						}
					}
				}
				else if(isIdle(cachedObj, false /*ignoreMerges*/))
				{
					synchronized(cachedObj)
					{
						if(isIdle(cachedObj, false /*ignoreMerges*/))
						{
							Indexer indexer = cachedObj.getIndexer();
							// With this flag set, idle indexers with no document listeners are
							// quiesced right away, regardless of idle time or queued documents.
							if(withNoListenersOnDocumentsOnly && ! indexer.hasListenersOnDocumentIndexingEvents())
							{
								// We are not interested in keeping indexer candidates which have no listeners on document indexing events (such as indicing task)
								boolean quiesceSuccessful = quiesceIndexer(indexer);
								if(!quiesceSuccessful){
									nextCheck = Math.min(nextCheck, QUIESCE_FAILED_TIMOUT_MS);
								}
							}
							else 
							{
								// we want to close idle collections only if there are no pending docs on them
								if( inputDocumentQueue.getNumberOfDocsPerCollection(collectionKey) == 0)
								{
									long idleTime = System.currentTimeMillis() - cachedObj.getLastUseTime();
									if(idleTime >= idleIndexerTimeoutMS)
									{		
										boolean quiesceSuccessful = quiesceIndexer(indexer);
										if(!quiesceSuccessful){
											nextCheck = Math.min(nextCheck, QUIESCE_FAILED_TIMOUT_MS);
										}
									}
									else
									{
										// Schedules the next sweep for when this indexer reaches
										// the timeout. Example: a 60000 ms timeout and 45000 ms
										// idle give a sweep in 15000 ms.
										nextCheck = Math.min(nextCheck, idleIndexerTimeoutMS - idleTime);
									}
								}
							}
						}
					}
				}
			}
			// The delay is at least 1000 ms, so a near-expired entry or a failed quiesce cannot
			// make the sweeper spin.
			return nextCheck < MINIMAL_WAIT_BETWEEN_SWEEPS ? MINIMAL_WAIT_BETWEEN_SWEEPS : nextCheck;
		}
	}

	
}//IndexerCache
