/*
 * Caches search results per query in a concurrent map and evicts low-value entries on a background
 * thread when the tracked byte size exceeds a limit. get counts requests, hits and misses, and
 * drops entries whose index version is stale. add registers a new entry and hands its
 * CacheResultBuffer only to the caller that inserted it, and setFinished makes the entry eligible
 * for eviction. Adding signals the eviction thread, which runs the installed handler, while
 * indexUpdated drops the entries of a refreshed collection. evict, indexUpdated and reduceWeights
 * all synchronize on the map object, so they run one at a time.
 */
package com.ibm.es.nuvo.cache;

import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.documentqueue.BaseDocument;
import com.ibm.es.nuvo.documentqueue.IOutputDocMessage;
import com.ibm.es.nuvo.indexer.DocumentIndexerListenerInterface;
import com.ibm.es.nuvo.inyo.search.QueryParameters;
import com.ibm.es.nuvo.inyo.util.SelectivityInfo;
import com.ibm.es.nuvo.search.QueryMonitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Registers itself with IndexerCache in the constructor to receive listener callbacks, of which
 * only indexUpdated does any work.
 */
public class QueryCache implements DocumentIndexerListenerInterface{

	public static final String NEW_LINE = System.getProperty("line.separator");
	/**
	 * Limit on QueryCacheObject's global weight increase; once it is passed, get calls
	 * reduceWeights to scale the weights down.
	 */
	public static final double MAX_CURRENT_WEIGHT_INCREASE = 100000;
	/**
	 * Factor over cacheMaxSize at which add refuses new entries; with a 100 MB limit, adding stops
	 * once the tracked size passes 150 MB.
	 */
	private static final double STOP_ADDING_THRESHOLD = 1.5;
	/**
	 * Limit in bytes; an eviction pass keeps removing batches until the tracked size is at or
	 * below it, or the handler has no more candidates.
	 */
	private long cacheMaxSize;
	private static final Logger s_logger = Logger.getLogger(QueryCache.class.getName());
	/**
	 * Share of the scanned entries requested from a handler each round: with 250 finished entries,
	 * (int)(250 * 0.1) gives 25 candidates.
	 */
	private static final double PERCENT_TO_CLEAR_FROM_CACHE = 0.1;
	/**
	 * Number of rows kept in each of the two tables built by getQueryCacheState.
	 */
	private static final int MAX_ENTRIES = 10;

	/**
	 * Running estimate in bytes of the cached results; add, destroy, indexUpdated and the size
	 * methods change it, and each eviction overwrites it with a scanned total.
	 */
	public AtomicLong currentSizeOfCache;
	private AtomicInteger cacheRequests;
	private AtomicInteger cacheHit;
	private AtomicInteger cacheMiss;
	/**
	 * Wall-clock time at which the eviction loop last ended an iteration; 0 means it has never
	 * run, which getQueryCacheState reports as such.
	 */
	private long evictLastTime;


	/**
	 * Maps each query's parameters to its cached entry; every lookup, insert and removal in this
	 * class goes through this map.
	 */
	private ConcurrentHashMap<QueryParameters, QueryCacheObject> mainCache;
	
	/**
	 * Strategy run by the eviction thread; the constructor installs a WeightedScoreEvictHandler.
	 */
	private EvictHandler evictHandler;
	/**
	 * Holds the signal time in milliseconds until the eviction thread turns it into the elapsed
	 * time; both steps happen only when FINE logging is enabled.
	 */
	private volatile long evictionTime = 0;
	private QueryCacheEvictionThread queryCacheEvictionThread = new QueryCacheEvictionThread();
	private Thread evictionThread = new Thread(queryCacheEvictionThread);
	
	/**
	 * Held by the eviction thread except while it waits on evictCondition, so signalEvictThread
	 * can acquire it only while the thread is idle; signals that arrive during the sleep or an
	 * eviction are dropped.
	 */
	private final Lock evictLock = new ReentrantLock();
	private final Condition evictCondition = evictLock.newCondition();

	/**
	 * Waits for a signal, sleeps ten seconds, runs one eviction, and repeats until stop clears
	 * isRunning.
	 */
	private class QueryCacheEvictionThread implements Runnable{
		private volatile boolean isRunning = true;
		@Override
		public void run() {
			try {
				// The lock is taken once for the thread's whole life; await releases it while
				// waiting and reacquires it before returning.
				evictLock.lock();

				while (isRunning) {
					try {
						// Once await returns, the sleep and one eviction pass always follow
						// regardless of isRunning, so after stop one last pass runs before the
						// loop exits.
						evictCondition.await();
						//Wait for last queries to finish.
						Thread.sleep(10000);
						EvictHandler.EvictionResults results = evictHandler.evict();

						if (s_logger.isLoggable(Level.FINE)){
							// evictionTime was set to the signal time in signalEvictThread, so
							// this gives the time from signal to the end of eviction, including
							// the ten-second sleep.
							evictionTime = System.currentTimeMillis() - evictionTime;
							s_logger.fine(results.toString() + NEW_LINE + "Total evict time (ms): " + evictionTime);
						}
					} catch (InterruptedException e) {
						// The interruption is only logged; the loop goes on and waits again while
						// isRunning is true.
						s_logger.severe("The Query Catch Eviction Thread was interrupted: " + ExtendedException.getFormattedText(e));
					}			
					finally{
						// Recorded even when the sleep was interrupted, so it marks the end of an
						// attempt, not only of a completed eviction.
						evictLastTime = System.currentTimeMillis();
					}
				}
			} finally {
				evictLock.unlock();
			}

		}

		/**
		 * Clears the flag before signalling, so that when the thread finishes the pass this signal
		 * triggers, it sees false and leaves the loop.
		 */
		private void stop() {
			isRunning = false;
			// release the eviction thread if it is waiting
			try {
				evictLock.lock();
				evictCondition.signalAll();
			}
			finally {
				evictLock.unlock();
			}

		}
	}
	
	
	/**
	 * cacheSize is in megabytes. Each instance starts its own daemon eviction thread and registers
	 * with IndexerCache here, and the thread keeps running until destroy() is called.
	 */
	public QueryCache(int cacheSize){
		// Converts megabytes to bytes in long arithmetic, so values of 2048 or more do not overflow.
		cacheMaxSize = (long) cacheSize * 1024 * 1024;
		if (s_logger.isLoggable(Level.FINER))
			s_logger.finer("cacheMaxSize=" + cacheMaxSize);
		mainCache = new ConcurrentHashMap<QueryParameters, QueryCacheObject>();
		cacheRequests = new AtomicInteger(0);
		cacheHit = new AtomicInteger(0);
		cacheMiss = new AtomicInteger(0);
		evictLastTime = 0;
		evictHandler = new WeightedScoreEvictHandler();
		currentSizeOfCache = new AtomicLong(0);
		// A daemon thread does not by itself keep the JVM running.
		evictionThread.setDaemon(true);
		evictionThread.setName("Query Cache Eviction Thread");
		evictionThread.start();
		IndexerCache.getInstance().addListener(this);
	}

	public ConcurrentHashMap<QueryParameters, QueryCacheObject> getMainCache() {
		return mainCache;
	}

	public AtomicInteger getCacheRequests() {
		return cacheRequests;
	}

	public AtomicInteger getCacheHit() {
		return cacheHit;
	}

	public AtomicInteger getCacheMiss() {
		return cacheMiss;
	}

	public long getCacheMaxSize() {
		return cacheMaxSize;
	}

	/**
	 * Feeds only finished entries to the statistics, since validToDestroy admits only those;
	 * entries still being filled are neither counted nor chosen for eviction.
	 */
	public EvictParameters calcEvictParameters(){
		EvictParameters evictParameters = new EvictParameters();		
		Enumeration<QueryCacheObject> e = mainCache.elements();			
		while (e.hasMoreElements()) {
			QueryCacheObject cacheObj = e.nextElement();
			if (validToDestroy(cacheObj))			
				evictParameters.updateValues(cacheObj);
		}
		return evictParameters;
	}


   /**
    * Stores a complete result with its start time under its query parameters; putIfAbsent leaves
    * an existing entry for the same key in place.
    */
   public void add(QueryParameters queryParameters, SelectivityInfo result, long startExecutionTime){
		QueryCacheObject value;
		value = mainCache.putIfAbsent(queryParameters, new QueryCacheObject(queryParameters,result, startExecutionTime, this));	
		if (value!=null){
			signalEvictThread();
			if (s_logger.isLoggable(Level.FINER))
				s_logger.finer("add2 before - currentSizeOfCache=" + currentSizeOfCache.get() + ", added object value=" + value.getSizeBytes());
			currentSizeOfCache.addAndGet(value.getSizeBytes());					
			if (s_logger.isLoggable(Level.FINER))
				s_logger.finer("add2 after - currentSizeOfCache=" + currentSizeOfCache.get());
		}
	}
	
	/**
	 * Non-blocking: the caller never waits on the eviction thread.
	 */
	public void signalEvictThread(){
		boolean lockAcquired = false;
		// tryLock succeeds only while the eviction thread is parked in await, or before it first
		// takes the lock; when it fails, an eviction is sleeping or running and the request is
		// dropped.
		try{
			//If there is already an eviction in process, the 
			//following checks will avoid too many requests to evict.
			if (lockAcquired = evictLock.tryLock()){
				if (s_logger.isLoggable(Level.FINE)){
					s_logger.fine("Signaling to the query cache to run evict");
					evictionTime = System.currentTimeMillis();
				}
				evictCondition.signalAll();
			}
			else
				if (s_logger.isLoggable(Level.FINE))
					s_logger.fine("Attempted to signal to the query cache to run evict but it is already running");
		}
		finally{
			// Unlocks only when tryLock succeeded, because unlocking a ReentrantLock that this
			// thread does not hold throws IllegalMonitorStateException.
			if (lockAcquired)
				evictLock.unlock();
		}
	}

	/**
	 * Atomically adds a size delta to the shared counter; the next eviction scan may overwrite the
	 * result.
	 */
	public void addToCurrentSize(long size){
		if (s_logger.isLoggable(Level.FINER))
			s_logger.finer("before currentSizeOfCache=" + currentSizeOfCache.get() + ", input Size=" + size);
		currentSizeOfCache.addAndGet(size);
		if (s_logger.isLoggable(Level.FINER))
			s_logger.finer("after currentSizeOfCache=" + currentSizeOfCache.get());
	}
	
	/**
	 * Adds the negated size, so a negative argument makes the counter grow.
	 */
	public void reduceFromCurrentSize(long size){
		if (s_logger.isLoggable(Level.FINER))
			s_logger.finer("before currentSizeOfCache=" + currentSizeOfCache.get() + ", input Size=" + size);
		currentSizeOfCache.addAndGet(-size);
		if (s_logger.isLoggable(Level.FINER))
			s_logger.finer("after currentSizeOfCache=" + currentSizeOfCache.get());
	}

	/**
	 * Returns a buffer only to the caller whose putIfAbsent stored the new entry; an overloaded
	 * cache or an existing entry yields null, meaning the caller should not fill the cache.
	 */
	public CacheResultBuffer add(QueryParameters queryParameters){		
		if (s_logger.isLoggable(Level.FINER))
			s_logger.finer("add1 cacheMaxSize checking - currentSizeOfCache=" + currentSizeOfCache + ", cacheMaxSize=" + cacheMaxSize);
		
		//If there is already an eviction in process, the following checks will avoid too many 
		//results to be cached so that in order not to fill up the heaps 
		//very quickly until the evict will be performed.
		if (currentSizeOfCache.get() > cacheMaxSize * STOP_ADDING_THRESHOLD)
		{
			if (s_logger.isLoggable(Level.FINE))
				s_logger.log(Level.FINE, "Cache is overloaded. Skip adding query to the cache: " + queryParameters.getQueryString());	
			
			// Example: with cacheMaxSize 104857600 the cutoff is 157286400 bytes; above it the
			// query is counted as rejected and an eviction is requested.
			QueryMonitor.queriesRejected.incrementAndGet();
			signalEvictThread();
			return null;
		}
		
		// The plain get avoids building a QueryCacheObject when the key is already present; the
		// putIfAbsent below still settles a race between two callers adding the same query.
		QueryCacheObject value = mainCache.get(queryParameters);
		if (value == null) {
			QueryCacheObject newValue = new QueryCacheObject(queryParameters, this);			
			value = mainCache.putIfAbsent(queryParameters, newValue);		
			// null means this thread's newValue was stored; otherwise a concurrent add stored its
			// entry between the get and putIfAbsent.
			if (value == null) {
				if (s_logger.isLoggable(Level.FINE))
					s_logger.log(Level.FINE, "Added new object to the cache : " + queryParameters.getQueryString());	
				signalEvictThread();
				return newValue.getBuffer();
			} else{
				if (s_logger.isLoggable(Level.FINE))
					s_logger.log(Level.FINE, "Trying to add to cache existing object after putIfAbsent: " + queryParameters.getQueryString());	
				return null;
			}
		} else {	
			if (s_logger.isLoggable(Level.FINE))
				s_logger.log(Level.FINE, "Trying to add to cache existing object: " + queryParameters.getQueryString());	
			return null;
		}
	}
	
	/**
	 * Every call counts one request and then exactly one hit or one miss. A stale entry is removed
	 * and reported as a miss, so the caller runs the query again and can add it back.
	 */
	public CacheResultBuffer get(QueryParameters queryParameters, boolean avoidIndexRefreshInterval){
		cacheRequests.incrementAndGet();
		// Checked before the lookup so that weights are scaled down before this request adds
		// weight; reduceWeights checks again under the map lock.
		if (QueryCacheObject.getCurrentWeightIncrease() > MAX_CURRENT_WEIGHT_INCREASE)
			reduceWeights();		
		QueryCacheObject value = mainCache.get(queryParameters);
		if (value != null) {	
			// Freshness depends on the entry's index version; see isUpdateResult.
			if (isUpdateResult(value, avoidIndexRefreshInterval)) {
				cacheHit.incrementAndGet();
				value.incrementRequests();
				return value.getBuffer();
			} else {
				if (s_logger.isLoggable(Level.FINE))
					s_logger.log(Level.FINE, "found query: " + queryParameters.getQueryString() + " in query cache that is not updated. Query will be destroyed");
				destroy(queryParameters);
				//We want the request to miss the cache and be added to it.
			}
		} 

		cacheMiss.incrementAndGet();			
		return null;
	}

	/**
	 * Version -1 marks an entry that is never treated as stale; any other version is checked by
	 * SearchableCache against the entry's collection.
	 */
	private boolean isUpdateResult(QueryCacheObject value, boolean avoidIndexRefreshInterval) {
		long version = value.getVersion();
		if (version == -1)
			return true;
		String collection = value.getQueryDetails().getCollection();
		return SearchableCache.getInstance().isUpdateResult(version,collection, avoidIndexRefreshInterval);
	}

	/**
	 * Marks the entry complete, which lets eviction statistics and candidate selection include it;
	 * a key that is not in the map is ignored.
	 */
	public void setFinished(QueryParameters queryParameters){
		QueryCacheObject value = mainCache.get(queryParameters);
		if (value != null) {	
			value.setFinished();		
		}
		if (value != null && s_logger.isLoggable(Level.FINER))
			s_logger.finer("cached object sizeBytes=" + value.getSizeBytes());	
	}

	/**
	 * With zero requests the division is 0.0/0.0, which gives NaN; missRatio behaves the same way.
	 */
	public double hitRatio(){
		int requerst = cacheRequests.get();
		int hit = cacheHit.get();
		return (double)hit / (double)requerst;
	}

	public double missRatio(){
		int requerst = cacheRequests.get();
		int miss = cacheMiss.get();
		return (double)miss / (double)requerst;
	}

	public int getNumberOfRequests(){
		return cacheRequests.get();
	}
	
	
	public com.ibm.es.nuvo.inyo.util.SelectivityInfo getSelectivityInfo(QueryParameters queryParameters){
		QueryCacheObject value = mainCache.get(queryParameters);
		if (value != null) {	
			return value.getSelectivityInfo();		
		}	
		return null;
	}
	
	/**
	 * Removes every entry whatever its state, including entries still being filled.
	 */
	public void clearCahce(){
		if (s_logger.isLoggable(Level.FINE)){
			s_logger.log(Level.FINE, "Request to clear cache");
		}
		QueryMonitor.cacheCleared.getAndIncrement();
		mainCache.clear();
	}

	

	/**
	 * Removes every entry of the refreshed collection, plus any entry flagged as an error,
	 * whatever its collection. Keys are collected first and removed afterwards, and their summed
	 * sizes are subtracted in one step. The map lock keeps this from interleaving with evict and
	 * reduceWeights; get and add do not take that lock.
	 */
	public void indexUpdated(String collectionId) {		
		if (s_logger.isLoggable(Level.FINE)){
			s_logger.log(Level.FINE, "Notify on Index Update on index: " + collectionId);
		}
		QueryMonitor.idxUpdatedCount.getAndIncrement();
		long startTm = System.nanoTime();
		synchronized(mainCache){			
			Enumeration<QueryCacheObject> e = mainCache.elements();
			List<QueryParameters> objectToRemove = new ArrayList<QueryParameters>();
			QueryCacheObject cacheObj;		
			long sizeToRemove = 0;
			while (e.hasMoreElements()) {
				cacheObj = e.nextElement();
				// Entries with null query details are skipped, and an entry with a null collection
				// can match only through its error flag.
				if ((cacheObj != null && cacheObj.getQueryDetails() != null) &&
						(((cacheObj.getQueryDetails().getCollection() != null) && (cacheObj.getQueryDetails().getCollection().equals(collectionId)))
						|| cacheObj.getError()))
				{
					objectToRemove.add(cacheObj.getQueryDetails());
					sizeToRemove += cacheObj.getSizeBytes();
				}	
			}

			for (QueryParameters qd : objectToRemove){
				mainCache.remove(qd);
				if (s_logger.isLoggable(Level.FINE)){
					s_logger.log(Level.FINE, "Index update found query to remove : " + qd.getQueryString() + " in collection: " + collectionId);
				}
			}
			// A single subtraction covers all removed entries: for sizes of 300 and 700 bytes, the
			// counter drops by 1000.
			reduceFromCurrentSize(sizeToRemove);
		}
		
		// The recorded time includes any wait for the map lock, because startTm is taken before
		// entering the synchronized block.
		QueryMonitor.syncBlockCount.getAndIncrement();
		QueryMonitor.timeInSyncBlock.addAndGet(System.nanoTime() - startTm);
	}
	
	

	

	/**
	 * Only finished entries may be evicted or counted in eviction statistics.
	 */
	private boolean validToDestroy(QueryCacheObject cachedObjToDestroy) {
		return cachedObjToDestroy.isFinished();
	}
	
	protected void destroy(QueryParameters queryParameters){
		destroy(queryParameters, true);
	}

	/**
	 * Reads the size before removing the entry; pass false when the caller accounts for the size
	 * itself.
	 */
	protected void destroy(QueryParameters queryParameters, boolean reduceQueryCacheSize){
		QueryCacheObject cachedObjToDestroy = mainCache.get(queryParameters);
		if (cachedObjToDestroy != null) {
			long size = cachedObjToDestroy.getSizeBytes();
			mainCache.remove(queryParameters);
			if (reduceQueryCacheSize) 
				reduceFromCurrentSize(size);
			if (s_logger.isLoggable(Level.FINE)){
				s_logger.log(Level.FINE, "Destroy (evict and update) Found query to remove : " + queryParameters.getQueryString() + " in collection: " + queryParameters.getCollection());
			}		
		}
	}
	
	
	/**
	 * evict resets the size counter from a fresh scan, then asks findEvictionCandidate for batches
	 * and destroys them until the size fits or the subclass returns null.
	 */
	public abstract class AbstractEvictHandler implements EvictHandler{	  
	  
		public EvictHandler.EvictionResults evict(){
			long startTm = System.nanoTime();
			QueryMonitor.evictExecCount.getAndIncrement();
			synchronized(mainCache){				  
				long calcEvictParametersTime = System.currentTimeMillis();
				int totalNumberOfObjectsRemoved = 0;
				EvictParameters evictParameters = calcEvictParameters();
				calcEvictParametersTime = System.currentTimeMillis() - calcEvictParametersTime;
				// Replaces the running counter with the scanned total, so any drift from earlier
				// adjustments is corrected at each eviction.
				currentSizeOfCache.set(evictParameters.getTotalCacheSize());
				QueryMonitor.cachedResultCount.set(evictParameters.getActualObjects());
				boolean keepLooking = true;
				int numberOfFindEvictionCandidatesRun = 0;
				long accumulativeFindEvictionCandidateTime = System.currentTimeMillis();
				if (s_logger.isLoggable(Level.FINER))
					s_logger.finer("currentSizeOfCache=" + currentSizeOfCache.get() + ", cacheMaxSize=" + cacheMaxSize);
				// destroy subtracts each removed entry's size, so this condition sees the cache
				// shrink as batches are removed.
				while (currentSizeOfCache.get() > cacheMaxSize  && keepLooking){
					numberOfFindEvictionCandidatesRun++;
					Collection<QueryParameters> evictObjects = findEvictionCandidate(evictParameters);
					
					if (evictObjects != null){
					  if (s_logger.isLoggable(Level.FINE)){
						  s_logger.log(Level.FINE, "Evict Handler choose to remove: "+ evictObjects.size()+" objects . " +
								  "There are " + evictParameters.getNumberOfCalculateObjects() + " objects in the cache now. " +
								  "The size of the cache is: " + evictParameters.getTotalCacheSize() + " bytes. calc size is: "+currentSizeOfCache);
					  }
					  	totalNumberOfObjectsRemoved += evictObjects.size();
					  	for (QueryParameters evictObj : evictObjects)					  		
					  		destroy(evictObj);
					}					
					else				
						keepLooking = false;													
				}
				accumulativeFindEvictionCandidateTime = System.currentTimeMillis() - accumulativeFindEvictionCandidateTime;
				QueryMonitor.syncBlockCount.getAndIncrement();
				QueryMonitor.timeInSyncBlock.addAndGet(System.nanoTime() - startTm);
				QueryMonitor.objectsRemoved.addAndGet(totalNumberOfObjectsRemoved);
				return new EvictHandler.EvictionResults(currentSizeOfCache.get(), totalNumberOfObjectsRemoved,evictParameters.getNumberOfCalculateObjects(), calcEvictParametersTime, accumulativeFindEvictionCandidateTime,numberOfFindEvictionCandidatesRun);
			}				  
		}
		
		/**
		 * Returns the keys to remove in one round, or null to end the loop even if the cache is
		 * still over its limit.
		 */
		protected abstract Collection<QueryParameters> findEvictionCandidate(EvictParameters evictParameters);
  }

    /**
     * Ranks finished entries by their last-use time.
     */
    public class LRUEvictHandler extends AbstractEvictHandler implements EvictHandler	{
    	
    	protected Collection<QueryParameters> findEvictionCandidate(EvictParameters evictParameters){    		    		    		
    		// Requests 10% of the counted entries; with fewer than 10 entries the int cast gives
    		// 0.
    		CandidateListBuilder candidateBuilder = new CandidateListBuilder((int)(evictParameters.getNumberOfCalculateObjects() * PERCENT_TO_CLEAR_FROM_CACHE), false);
    		Enumeration<QueryCacheObject> e = mainCache.elements();			
    		while (e.hasMoreElements()) {
    			QueryCacheObject obj = e.nextElement();
    			if (validToDestroy(obj))
    				candidateBuilder.put(obj.getQueryDetails(), obj.getLastUseTime());
    			
    		}
    		
    		return candidateBuilder.buildCandidateCollection();  		
    	}
    }
    
    /**
     * Ranks finished entries by their execution time instead of their last use.
     */
    public class ExecuteTimeEvictHandler extends AbstractEvictHandler implements EvictHandler	{
    	
    	protected Collection<QueryParameters> findEvictionCandidate(EvictParameters evictParameters){
    		    		    		
    		CandidateListBuilder candidateBuilder = new CandidateListBuilder((int)(evictParameters.getNumberOfCalculateObjects() * PERCENT_TO_CLEAR_FROM_CACHE), false);
    		Enumeration<QueryCacheObject> e = mainCache.elements();			
    		while (e.hasMoreElements()) {
    			QueryCacheObject obj = e.nextElement();
    			if (validToDestroy(obj))
    				candidateBuilder.put(obj.getQueryDetails(), (obj.getExecuteTime()));
    			
    		}
    		
    		return candidateBuilder.buildCandidateCollection();
    	}
    	
    }

    /**
     * Ranks finished entries by a score that adds twice their min-max normalised execution time to
     * their normalised last-use time.
     */
    public class MultiParametersEvictHandler extends AbstractEvictHandler implements EvictHandler	{
  	   
    	
    	protected Collection<QueryParameters> findEvictionCandidate(EvictParameters evictParameters){
    		    		    		
    		CandidateListBuilder candidateBuilder = new CandidateListBuilder((int)(evictParameters.getNumberOfCalculateObjects() * PERCENT_TO_CLEAR_FROM_CACHE), false);
    		Enumeration<QueryCacheObject> e = mainCache.elements();			
    		while (e.hasMoreElements()) {
    			QueryCacheObject obj = e.nextElement();
    			if (validToDestroy(obj)){ 				
    				double currentScore = calcScore(obj, evictParameters);
    				candidateBuilder.put(obj.getQueryDetails(), currentScore);
    			}
    		}    		    		
    		return candidateBuilder.buildCandidateCollection();
    	}

		/**
		 * Example: an execute time of 30 in a range of 10 to 50 normalises to 0.5, doubled to 1.0;
		 * a last-use time midway through its range adds 0.5, for a score of 1.5.
		 */
		private double calcScore(QueryCacheObject obj, EvictParameters evictParameters) { 	
			long executeTime = obj.getExecuteTime();
			long lastUseTime = obj.getLastUseTime();
			double score = (normalizeScoreMinMax(executeTime, evictParameters.getMinExecute(), evictParameters.getMaxExecute()))*2;        	
			score += normalizeScoreMinMax(lastUseTime, evictParameters.getMinLastUseTime(), evictParameters.getMaxLastUseTime());
			return score;
		}

		private double normalizeScoreMinMax(long value, long min, long max) {				
			// A range of zero width scores 0, which avoids dividing by zero when every entry has
			// the same value.
			if (min == max)
				return 0;
    		double score = (double)(value - min) / (double)(max - min);
    		return score;
		}
    	
    }
    
    /**
     * Scores each finished entry as benefit minus price, and recomputes the size counter from the
     * same scan.
     */
    public class MinTimeEvictHandler extends AbstractEvictHandler implements EvictHandler	{
    	   
    	
    	protected Collection<QueryParameters> findEvictionCandidate(EvictParameters evictParameters){
    		    		    		    		
    		CandidateListBuilder candidateBuilder = new CandidateListBuilder((int)(evictParameters.getNumberOfCalculateObjects() * PERCENT_TO_CLEAR_FROM_CACHE), true);
    		long size = 0;
    		Enumeration<QueryCacheObject> e = mainCache.elements();			
    		while (e.hasMoreElements()) {
    			QueryCacheObject obj = e.nextElement();
    			if (validToDestroy(obj)){ 	
    				size += obj.getSizeBytes();
    				double currentScore = calcScore(obj, evictParameters);
    				candidateBuilder.put(obj.getQueryDetails(), currentScore);
    			}
    		}
    		// Overwrites the counter each round with the size of the finished entries still
    		// present, so the loop condition in evict uses this total.
    		currentSizeOfCache.set(size);
			if (s_logger.isLoggable(Level.FINER))
				s_logger.finer("currentSizeOfCache=" + currentSizeOfCache.get());
    		return candidateBuilder.buildCandidateCollection();
    	}
    	
    	
    	
		/**
		 * Example: size 2000 over an average of 1000 gives 2; times an average execute time of 50
		 * gives 100; times 3 average requests gives a benefit of 300. An entry requested 5 times
		 * out of 100 with an execute time of 400 costs 0.05 * 400 = 20, so its score is 280.
		 */
		protected double calcScore(QueryCacheObject obj, EvictParameters evictParameters) { 	
			long executeTime = obj.getExecuteTime();	
			long size = obj.getSizeBytes();
			double probabilityForRequest = (double)obj.getNumberOfRequests() / (double)evictParameters.getTotalRequests();
			double numberOfObjectsThatCanFitInSize = (size / evictParameters.getAverageSize());	
			double avarageSaveTime = numberOfObjectsThatCanFitInSize * evictParameters.getAverageExecuteTime();
			double benefitInTime = avarageSaveTime * evictParameters.getAverageRequests();
			double priceInTime = executeTime * probabilityForRequest;
    		double score = benefitInTime - priceInTime;    
    		return score;
		}		
    	
    }

    /**
     * Uses the same formula as MinTimeEvictHandler but with weighted request counts, which
     * reduceWeights scales down; the constructor installs this handler.
     */
    public class WeightedScoreEvictHandler extends MinTimeEvictHandler	{    	   
    	    	
		protected double calcScore(QueryCacheObject obj, EvictParameters evictParameters) { 	
			long executeTime = obj.getExecuteTime();	
			long size = obj.getSizeBytes();
			double weightedProbabilityForRequest = obj.getWeightedNumberOfRequests() / evictParameters.getWeightedTotalRequests();
			double numberOfObjectsThatCanFitInSize = (size / evictParameters.getAverageSize());	
			double avarageSaveTime = numberOfObjectsThatCanFitInSize * evictParameters.getAverageExecuteTime();
			double benefitInTime = avarageSaveTime * evictParameters.getAverageRequests();
			double priceInTime = executeTime * weightedProbabilityForRequest;
    		double score = benefitInTime - priceInTime;    
    		return score;
		}		
    	
    }
    
    
    /**
     * Checks the threshold again inside the map lock, so when several callers arrive together only
     * the first reduces the global increase and each entry's weighted count.
     */
    public void reduceWeights()
    {    	
    	long startTm = System.nanoTime();
    	synchronized (mainCache){
	    	if (QueryCacheObject.getCurrentWeightIncrease() > MAX_CURRENT_WEIGHT_INCREASE)
	    	{
	    		QueryCacheObject.reduceCurrentWeightIncrease();
	    		Enumeration<QueryCacheObject> e = mainCache.elements();				
	    		while (e.hasMoreElements())
	    			e.nextElement().reduceWeightedNumberOfRequests();		
	    	}
    	}
    	QueryMonitor.syncBlockCount.getAndIncrement();
		QueryMonitor.timeInSyncBlock.addAndGet(System.nanoTime() - startTm);
    }
    
    
    
    
    /**
     * Builds a text report of the counters and two tables, by size and by weighted request count.
     * The first element is fetched early to read the weight factor only when the cache is
     * non-empty, and isFirstElement makes the loop process that element before pulling more. Each
     * table is printed from its largest key down through pollLastEntry.
     */
    public String getQueryCacheState(){
    	StringBuilder sb = new StringBuilder();
		
		Enumeration<QueryCacheObject> e = mainCache.elements();		
		QueryCacheObject cacheObj = null;
		double d  = 0;
		boolean isFirstElement = true;
		sb.append("ECMTS QUERY CACHE STATUS\n------------------------\n");
		if (e.hasMoreElements())
		{			
			cacheObj = e.nextElement();
			d = QueryCacheObject.getCurrentWeightIncrease();
		}
		
		long tmpLong = currentSizeOfCache.get();
		sb.append("\r\n    Current size of cache = " + tmpLong + " bytes");
		tmpLong = cacheRequests.get();
		sb.append("\r\n    Total number of queries currently in the cache = " + mainCache.size());
		sb.append("\r\n    Total number of query cache requests = " + tmpLong);
		sb.append("\r\n    Number of requested queries found in the cache = " + cacheHit); 
		sb.append("\r\n    Number of requested queries not found in the cache = " + cacheMiss); 
		sb.append("\r\n    Current weight factor = " + d);		
		long eplasedTime = System.currentTimeMillis() - evictLastTime;
		if (evictLastTime == 0) 
			sb.append("\r\n    Evict has never been run");
		else
			if (eplasedTime > 1000)
				sb.append("\r\n    Time elapsed since evict was last run = " + eplasedTime / 1000 + " seconds");
			else
				sb.append("\r\n    Time elapsed since evict was last run = " + eplasedTime + "ms");
		TreeMap<Double, String> biggestMap = new TreeMap<Double, String>();
		TreeMap<Double, String> WeightedRequestsMap = new TreeMap<Double, String>();
		double lowestWeighted = -1;
		while (e.hasMoreElements() || (isFirstElement && cacheObj != null) )
		{
			if (!isFirstElement)
				cacheObj = e.nextElement();
			else
				isFirstElement = false;
			d = cacheObj.getWeightedNumberOfRequests();
			String queryState = new String(cacheObj.getQueryCacheObjectState());
			//add to treemap
			double objSize = cacheObj.getSizeBytes();
			// Keeps at most MAX_ENTRIES keys: a size goes in while the map is short or when it is
			// at least the smallest key, and pollFirstEntry drops the smallest key once the map
			// grows past the limit.
			if (biggestMap.isEmpty() || biggestMap.firstKey().doubleValue() <= objSize || biggestMap.size() < MAX_ENTRIES)
			{
				// TreeMap keys are unique, so a tie with the smallest key gets a tiny offset: with
				// three entries and a smallest key of 500, a new 500 becomes 500.0000003.
				if (!biggestMap.isEmpty() && (biggestMap.firstKey().doubleValue() == objSize) && (biggestMap.size() < MAX_ENTRIES))
					objSize += biggestMap.size() * 0.0000001; // add "randomness" due to the fact no entries can be the same. Must preserve order
				// Once the map is full, a size equal to the smallest key is not inserted, because
				// the offset is applied only below MAX_ENTRIES.
				if (biggestMap.isEmpty() || biggestMap.firstKey().doubleValue() < objSize)
				{					
					biggestMap.put(objSize, queryState);
					if (biggestMap.size() > MAX_ENTRIES)
						biggestMap.pollFirstEntry();
				}				
			}

			if (!WeightedRequestsMap.isEmpty()) 
				lowestWeighted = WeightedRequestsMap.firstKey().doubleValue();

			if (WeightedRequestsMap.isEmpty() || lowestWeighted <= d || WeightedRequestsMap.size() < MAX_ENTRIES)
			{
				if (!WeightedRequestsMap.isEmpty() && lowestWeighted == d && WeightedRequestsMap.size() < MAX_ENTRIES)
						d += (WeightedRequestsMap.size() + 1) * 0.00001; // add "randomness" due to the fact no entries can be the same
				if (WeightedRequestsMap.isEmpty() ||
						WeightedRequestsMap.firstKey().doubleValue()
						< d)
				{
					
					WeightedRequestsMap.put(d, queryState);
					if (WeightedRequestsMap.size() > MAX_ENTRIES)
						WeightedRequestsMap.pollFirstEntry();
				}				
			}

		}

		if (biggestMap != null && biggestMap.size() > 0)
		{
			sb.append("\n\n" + MAX_ENTRIES + " largest queries (use the most space in the cache):\n");
			sb.append(getHeadtable());
			while (!biggestMap.isEmpty())
			{
				sb.append(biggestMap.pollLastEntry().getValue());
			}
		}				

		if (WeightedRequestsMap != null && WeightedRequestsMap.size() > 0 )
		{
			sb.append("\n" + MAX_ENTRIES + " most recently requested queries:\n");
			sb.append(getHeadtable());			
			while (!WeightedRequestsMap.isEmpty())	
			{
				sb.append(WeightedRequestsMap.pollLastEntry().getValue());
			}
		}
		return sb.toString();
	}	

	/**
	 * The header's first column is padded to 100 characters, matching the truncated query strings
	 * in the rows.
	 */
	private String getHeadtable() {
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("%-100s","     Query string (truncated to 100 characters)"));
		sb.append("   Added to cache     ");
		sb.append("    Last used         ");
		sb.append("Query execution time (ms) ");
		sb.append(" # of search results ");
		sb.append(" Size in cache (bytes) ");
		sb.append(" # of times requested ");
		sb.append("  Weight  ");
		sb.append("      Collection name          ");
		sb.append(" Commit point  \n");
		return sb.toString();
	}

	@Override
	public boolean isListeningOnDocumentIndexingEvents() {
		// TODO - currently the query cache requires to be notified on source index refresh. We can't register to document indexing
		return false;
	}

	/**
	 * The per-document and per-batch callbacks do nothing; the cache drops entries by collection
	 * only in indexUpdated.
	 */
	@Override
	public void documentOperationSuccessful(String collectionId, BaseDocument document, OperationType operation, IOutputDocMessage message) {
		
	}

	@Override
	public void documentOperationFailed(String collectionId, BaseDocument document, OperationType operation, IOutputDocMessage message) {
		
	}

	@Override
	public void batchTerminated(String collectionId, int batchId) {
		
	}

	@Override
	public void batchOperationFailed(String collectionId, int batchId, int clientId, String locale, IOutputDocMessage message) {
		
	}

	@Override
	public void batchOperationFailed(String collectionId, int batchId, IOutputDocMessage message) {
		
	}

	/**
	 * Stops the eviction thread and drops the references to it, but keeps the map and counters.
	 * After the stop signal, the thread still sleeps ten seconds and runs one final eviction
	 * before it exits.
	 */
	public void destroy() {
		queryCacheEvictionThread.stop();
		queryCacheEvictionThread = null;		
		evictionThread = null;
		
	}

}
