/*
 * Keeps a bounded, thread-safe cache of reference-counted objects keyed by name, loading each one
 * on a background executor through a pluggable CacheLoader. Callers obtain an opened object
 * through get or getNew, which raises its reference count, and hand it back through close. An
 * entry that is evicted, replaced or deleted while still referenced moves from the main Hashtable
 * to a stale list, and is released once its count drops below one. Each entry carries a Status and
 * a count of requests waiting on it; requesters wait while a loader task opens or refreshes the
 * entry, and the last waiter cleans up a failed entry. The _mainCache monitor guards both
 * containers and every status change, while the fair lock and its condition serve only the wait
 * for an opening entry.
 */
package com.ibm.es.nuvo.cache;

import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.common.WarningManager;
import com.ibm.es.nuvo.common.search.ReferenceCountedObject;
import com.ibm.es.nuvo.inyo.NamedDefaultThreadFactory;
import com.ibm.es.nuvo.search.QueryMonitor;
import com.ibm.icu.impl.Assert;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One shared instance is built lazily by getInstance; the private constructor is also used
 * directly by initCache, which gives the in-file test its own instance.
 */
public class SearchableCache {
    
    private static final String copyright = "Example Corp Confidential OCO Source Materials © Copyright Example Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

    private static final Logger s_logger = Logger.getLogger(SearchableCache.class.getName());

    /**
     * Holds entries taken out of the main cache while their objects were still referenced.
     * evictStale releases them once their reference count falls below one, and getOpenFromStale
     * can bring an OPEN one back into the main cache. It is changed only while the _mainCache
     * monitor is held.
     */
    private LinkedList<SearchableCacheObject> _staleCache;

    /**
     * Live entries keyed by name. Its monitor is the lock for all cache state, including
     * _staleCache and entry status changes. The size can stay above _cacheSize when no entry
     * qualifies for eviction.
     */
    private Hashtable<String, SearchableCacheObject> _mainCache;

    /**
     * Target capacity: put issues a warning and evictLRU evicts while the main cache holds more
     * entries than this.
     */
    private int _cacheSize;

    private static final String _cacheName = "<Searchable Cache>";

    /**
     * Installed through setCacheLoader; createObject fails with a no-loader error while it is
     * null.
     */
    private CacheLoader<String, ReferenceCountedObject> _cacheLoader;
    
    private static SearchableCache searchableCache=null;

    /**
     * Fair lock used only with openingSearchable, so that requesters waiting for an entry to open
     * and the loader thread that signals them share one lock. Cache contents are not guarded by
     * it.
     */
    private final Lock lock = new ReentrantLock(true);

    /**
     * Signalled by a loader task after it fills an OPENING entry; waiters in get also wake every
     * 500 ms to re-check the status.
     */
    private Condition openingSearchable = null;

    /**
     * Receives one addWarning call for each put that leaves the main cache over capacity; the
     * constants below set how often the warning is actually logged.
     */
    private WarningManager warningManager = null;
    /**
     * Unbounded cached pool; every open and every refresh submits one CreateSearchableThread, so
     * loads of different names can run in parallel.
     */
    private ExecutorService createSearchableExecutor;
    /**
     * Settings of the warning issued when the cache is full: warning count, wait time and frequency in minutes
     */
    private static final int WARNING_COUNT = 30;
    private static final int WARNING_TIME_WAIT_MIN = 10;
    private static final int WARNING_FREQUENCY_MIN = 10;
    
    /**
     * Floor for the configured capacity, so a configured value of 0 or less still gives a cache of
     * one entry.
     */
    private static final int MIN_SEARCHABLES = 1;

    /**
     * Entry lifecycle. OPENING is a placeholder with no object yet; REFRESHING still serves the
     * previous object while a replacement loads; CLOSE marks an entry being destroyed or replaced;
     * ERROR holds the load failure until the last waiting request clears it.
     */
    private enum Status {
        OPENING,
        REFRESHING,
        OPEN,
        CLOSE,
        ERROR;
    }

    /**
     * Wraps one cached object with its status, last-use time, load error and waiting-request
     * count. Status setters are synchronized on the wrapper, but the cache changes status while
     * holding the _mainCache monitor, and that monitor is what keeps transitions consistent.
     */
    private static class SearchableCacheObject {

        private String name;

        private ReferenceCountedObject obj;

        private Status status;

        /**
         * Volatile because updateLastUseTime and getReferenceCountedObject write it while LRU
         * selection and cleanUp read it.
         */
        private volatile long lastUseTime;

        /**
         * Set by handleOpenOrRefreshError and rethrown to every request that waited on this entry.
         */
        private CacheException cacheException;

        /**
         * Number of get calls that found the entry not ready and will look it up again later.
         * doNotDestroy refuses to destroy while it is above zero, and refreshReplace and
         * replaceNewObject carry it over to the replacement entry.
         */
        private AtomicInteger numberOfWaitingRequests;

        /**
         * Wraps an already loaded object, so the entry starts as OPEN.
         */
        public SearchableCacheObject(String name, ReferenceCountedObject obj) {
            this.obj = obj;
            this.status = Status.OPEN;
            this.init(name);
        }

        /**
         * Placeholder for a name whose object is still being loaded; status OPENING with no
         * object.
         */
        public SearchableCacheObject(String name) {
            this.status = Status.OPENING;
            this.obj = null;
            this.init(name);
        }

        /**
         * Stamps the current time so a new entry counts as most recently used and is the last LRU
         * candidate.
         */
        private void init(String name) {
            this.name = name;
            this.cacheException = null;
            this.numberOfWaitingRequests = new AtomicInteger(0);
            this.setLastUseTimeAsCurrent();
        }

        public String getName() {
            return this.name;
        }

        public ReferenceCountedObject getObject() {
            return this.obj;
        }

        /**
         * Filling the object also makes the entry OPEN, which ends the OPENING wait loop in get.
         */
        public synchronized void setObject(ReferenceCountedObject obj) {
            this.obj = obj;
            this.status = Status.OPEN;
        }

        public synchronized void setStatus(Status status) {
            this.status = status;
        }

        public Status getStatus() {
            return this.status;
        }

        public long getLastUseTime() {
            return this.lastUseTime;
        }

        public void setLastUseTime(long _lastUseTime) {
            this.lastUseTime = _lastUseTime;
        }

        public void setLastUseTimeAsCurrent() {
            this.setLastUseTime(System.currentTimeMillis());
        }

        /**
         * @return the cacheException
         */
        public CacheException getCacheException() {
            return cacheException;
        }

        /**
         * @param cacheException the cacheException to set
         */
        public void setCacheException(CacheException cacheException) {
            this.cacheException = cacheException;
        }

        public void incrementNumberOfWaitingRequests() {
            this.numberOfWaitingRequests.incrementAndGet();
        }

        public int decrementAndGetNumberOfWaitingRequests() {
            return (this.numberOfWaitingRequests.decrementAndGet());
        }

        /**
         * @return the number of waiting requests
         */
        public int getNumberOfWaitingRequests() {
            return (this.numberOfWaitingRequests.get());
        }

        /**
         * Set a new value for number of waiting requests, call when we just refresh a new object
         * @param newValue
         */
        public void setNumberOfWaitingRequests(int newValue) {
            this.numberOfWaitingRequests.set(newValue);
        }
    }

    /**
     * The capacity argument sizes the main Hashtable. The exhaustion message text takes the count
     * read from CFG, not this argument, so instances built through initCache still read the
     * configuration.
     */
    private SearchableCache(int size) {
        _cacheSize = size;
        _staleCache = new LinkedList<SearchableCacheObject>();
        _mainCache = new Hashtable<String, SearchableCacheObject>(_cacheSize);
        
        this.openingSearchable = lock.newCondition();

        Message msg = new Message("G0379I.SEARCHABLE_CACHE_EXAHUSTED_MESSAGE", CFG.System().getNumberOfSearchables());
        this.warningManager = new WarningManager(
                WARNING_COUNT, WARNING_TIME_WAIT_MIN, WARNING_FREQUENCY_MIN,
                TimeUnit.MINUTES,
                msg.getFormattedTextWithDisplayKey(),
                Level.WARNING);

        // Thread names come from the factory, so loader threads can be told apart in thread dumps.
        createSearchableExecutor = Executors.newCachedThreadPool(new NamedDefaultThreadFactory("Searchable Creator Thread"));
        
    }
    
    /**
     * Synchronized on the class, so concurrent first calls build a single instance. Example: a
     * configured count of 0 is raised to MIN_SEARCHABLES, giving capacity 1.
     */
    public static synchronized SearchableCache getInstance() {
      if (searchableCache == null)
      {
          int maxSearchables = CFG.System().getNumberOfSearchables();
          if (maxSearchables < MIN_SEARCHABLES)
              maxSearchables = MIN_SEARCHABLES;
        searchableCache = new SearchableCache(maxSearchables);
      }
      return searchableCache;
    }

    /**
     * Returns the number of entries now in the main cache, not the configured capacity.
     */
    public int getCacheSize() {
        return this._mainCache.size();
    }

    public int getStaleSize() {
        return this._staleCache.size();
    }

    /**
     * Touches only the main cache: a name that sits only in the stale list returns false. The
     * monitor counter is incremented on hits and misses alike.
     */
    public boolean updateLastUseTime(String name) {
        QueryMonitor.srchUpdateLastTimeUsed.incrementAndGet();
        synchronized (this._mainCache) {
            SearchableCacheObject cachedObj = this._mainCache.get(name);
            if (cachedObj == null) {
                return false;
            }
            cachedObj.setLastUseTimeAsCurrent();
            return true;
        }
    }

    /**
     * Returns a shared object, possibly the previous one while a refresh is running; the caller
     * must return it through close.
     */
    public ReferenceCountedObject get(String name) throws CacheException {
        return get(name, false);
    }

    /**
     * Passes mustBeFresh as true: the object is asked whether it needs refreshing in that mode,
     * and a refresh already running is waited for before anything is returned.
     */
    public ReferenceCountedObject getNew(String name) throws CacheException {
        return get(name, true);
    }

    /**
     * Runs in three phases. First, under the monitor, it returns a hit, restores from stale or
     * starts an open; a request that cannot return yet is counted as waiting on the entry. Second,
     * outside the monitor, it waits for the open or refresh. Third, under the monitor again, it
     * looks the name up afresh, because a refresh replaces the entry object, and returns it or
     * reports the failure.
     */
    private ReferenceCountedObject get(String name, boolean mustBeFresh) throws CacheException {

        QueryMonitor.srchGetExecCount.incrementAndGet();

        // A null name is rejected before any lookup, since Hashtable does not accept null keys.
        if (name == null) {
            Message msg = new Message("G0029E.CACHED_OBJECT_BAD_NAME");
            msg.addArgument(_cacheName);
            msg.addArgument("null");
            throw new CacheException(msg);
        }

        long startTm = System.nanoTime();
        SearchableCacheObject cachedObj = null;
        synchronized (this._mainCache) {
            cachedObj = this._mainCache.get(name);
            if (cachedObj != null) {
                // Example: getNew finds an OPEN entry whose object answers true to
                // toRefresh(true); refresh turns it REFRESHING, validRefreshMode then rejects it,
                // and the request is counted as waiting and polls until the replacement arrives.
                if ( cachedObj.getStatus() == Status.OPEN &&
                     cachedObj.getObject().toRefresh(mustBeFresh) ) {
                    this.refresh(name);
                }
                
                if (this.validStatusToReturn(cachedObj) && this.validRefreshMode(cachedObj, mustBeFresh)) {
                    QueryMonitor.srchGetDuration.addAndGet(System.nanoTime() - startTm);
                    QueryMonitor.srchGetHit.incrementAndGet();
                    // The returned object has been opened, so its reference count is one higher
                    // until the caller closes it.
                    return this.getReferenceCountedObject(name, cachedObj);
                }
                // Counted so the entry cannot be destroyed under this request and so phase three
                // can tell which request is the last to leave.
                cachedObj.incrementNumberOfWaitingRequests();
            }
            // If cachedObj = null then try getting the status from the stale cache.
            else {
                
                // Only reached when the name is missing from the main cache; an OPEN stale entry
                // is moved back rather than loaded again.
                cachedObj = this.tryToRestoreFromStale(name, mustBeFresh);
                
                if (cachedObj != null) {
                    if (this.validStatusToReturn(cachedObj) && this.validRefreshMode(cachedObj, mustBeFresh)) {
                        QueryMonitor.srchGetDuration.addAndGet(System.nanoTime() - startTm);
                        QueryMonitor.srchGetStaleHit.incrementAndGet();
                        return this.getReferenceCountedObject(name, cachedObj);
                    }
                    cachedObj.incrementNumberOfWaitingRequests();
                }
                else {
                    // The placeholder is created with a waiting count of 1 for this request, so no
                    // increment follows here.
                    cachedObj = this.open(name);
                    QueryMonitor.srchStartOpenThread.incrementAndGet();
                }
            }
        }
        // Waits until the status leaves OPENING, either OPEN after replaceNewObject or ERROR after
        // a failed load. An error does not signal the condition, so the 500 ms timeout is what
        // lets waiters notice it.
        if(cachedObj != null && cachedObj.getStatus() == Status.OPENING) {
            // Creating a new searchable can take a while
            
            long startTmWait = System.nanoTime();
            
            // Wait on conditional variable so that other thread can keep on searching
            this.lock.lock();
            try {
                while(cachedObj.getStatus() == Status.OPENING) {
                    openingSearchable.await( 500, TimeUnit.MILLISECONDS);
                }
            }
            catch (InterruptedException exc) {
                // Restores the interrupt flag and withdraws this request from the waiting count
                // before failing, so the count can still reach zero for cleanup.
                Thread.currentThread().interrupt();
                cachedObj.decrementAndGetNumberOfWaitingRequests();
                QueryMonitor.srchGetFailures.incrementAndGet();
                throw new CacheException(this.getMessageLoadFailure(name));
            }
            finally{
                this.lock.unlock();
            }
            
            QueryMonitor.srchWaitOpenCount.incrementAndGet();
            
            long elpTm = System.nanoTime() - startTmWait;
            QueryMonitor.srchWaitOpenDuration.addAndGet(elpTm);
            QueryMonitor.replaceIfGreater(QueryMonitor.srchMaxWaitOpenDuration, elpTm);
        }
        
        // Only getNew waits for a refresh; plain get already returned the previous object in phase
        // one. The loop ends when refreshReplace marks the old entry CLOSE or a failed load marks
        // it ERROR. An interrupt leaves the loop and falls through to the final lookup.
        if(cachedObj != null && cachedObj.getStatus() == Status.REFRESHING && mustBeFresh) {

            long startTmRefresh = System.nanoTime();
            // Sleep until the refresh is done when a fresh object is requested
            try {
                while (cachedObj.getStatus() == Status.REFRESHING) {
                    Thread.sleep(500);
                }
            }
            catch (InterruptedException e) {
            }
            QueryMonitor.srchWaitRefreshCount.incrementAndGet();

            long elpTm = System.nanoTime() - startTmRefresh;
            QueryMonitor.srchWaitRefreshDuration.addAndGet(elpTm);
            QueryMonitor.replaceIfGreater(QueryMonitor.srchMaxWaitRefreshDuration, elpTm);

        }


        synchronized (this._mainCache) {

            CacheException originalException = null;
            // Looked up again by name because a successful refresh puts a new entry object in
            // place of the one this request waited on; its waiting count has been carried over to
            // the new entry.
            cachedObj = this._mainCache.get(name);

            if (cachedObj != null) {
                // The waiting count is decremented on the entry now in place, which carries the
                // count this request added.
                if (this.validStatusToReturn(cachedObj)) {
                    cachedObj.decrementAndGetNumberOfWaitingRequests();
                    QueryMonitor.srchGetDuration.addAndGet(System.nanoTime() - startTm);
                    return this.getReferenceCountedObject(name, cachedObj);
                }
                else if (cachedObj.getStatus() == Status.ERROR) {
                    long version = ((cachedObj.getObject() != null) ? cachedObj.getObject().getVersion() : -1);
                    if (s_logger.isLoggable(Level.FINER)) {
                        s_logger.log(Level.FINER, "Trying to open object of: " + name + ", " + version + " but status of object is ERROR");
                    }
                    originalException = cachedObj.getCacheException();
                    // An error happened during the open or refresh operation, it is the last thread/request to call "get()" to clean the
                    // object from the cache, other thread will throw an exception when they get a cachedObj that is null.
                    if (cachedObj.decrementAndGetNumberOfWaitingRequests() <= 0) {
                        cachedObj.setStatus(Status.CLOSE);
                        if (s_logger.isLoggable(Level.FINE)) {
                            s_logger.log(Level.FINE, "Searchable Cache - set status of searchable: " + cachedObj.getName() + ", " + version
                                    + " to close");
                        }
                        // clean the error object
                        this.destroy(name, true, true);
                    }
                }
                else
                    s_logger.warning("Trying to open object of: " + name + " but status of object is "
                                      + cachedObj.getStatus());
            }
            else
                s_logger.warning("Trying to open object of: " + name + " but cachedObj is null");

            if(originalException != null)
                throw originalException;

            if (s_logger.isLoggable(Level.FINEST)) {
                String logMessage = "Trying to open object " + name + " failed.";
                if (cachedObj != null)
                    logMessage += " Object Status: " + cachedObj.status;
                else
                    logMessage += " Object is Null";
                s_logger.log(Level.FINEST, logMessage);
            }
            // Any other state, or a missing entry, ends in a generic load failure for this name.
            QueryMonitor.srchGetDuration.addAndGet(System.nanoTime() - startTm);
            QueryMonitor.srchGetFailures.incrementAndGet();

            Message msg = this.getMessageLoadFailure(name);
            throw new CacheException(msg);
        }

    }

    /**
     * Reports whether the caller's version is still the current one. The fast path reads an OPEN
     * main entry without taking a reference. Otherwise the object is fetched through get, which
     * may open, restore or wait, and the reference is closed in the finally block. A failed get
     * gives false.
     */
    public boolean isUpdateResult(long version, String name, boolean avoidIndexRefreshInterval) {
        SearchableCacheObject cachedObj = this._mainCache.get(name);
        ReferenceCountedObject referenceCountedObject = null;
        if ( cachedObj != null &&
             cachedObj.getStatus() == Status.OPEN ) {
            referenceCountedObject = cachedObj.getObject();
            return isObjectFresh(name, version, referenceCountedObject, avoidIndexRefreshInterval);
        }
        
        try {
            referenceCountedObject = this.get(name, false);
            return isObjectFresh(name, version, referenceCountedObject, false);
        } catch (CacheException e) {
            return false;
        }
        finally {
            try {
                if(referenceCountedObject != null)
                    referenceCountedObject.close();
            }
            catch(IOException e) {
                s_logger.log(Level.SEVERE, "Error while closing ReferenceCountedObject: \n" + ExtendedException.getFormattedText(e));
            }
        }
    }

    /**
     * Example: caller version 5 equals the cached version 5, and toRefresh(true) answers yes; a
     * background refresh starts and false is returned because a newer version is on its way. With
     * avoidIndexRefreshInterval false the same case returns true.
     */
    private boolean isObjectFresh(String name, long version, ReferenceCountedObject referenceCountedObject, boolean avoidIndexRefreshInterval) {
        if ((referenceCountedObject != null) &&
            (version == referenceCountedObject.getVersion())) {
            if ( referenceCountedObject.toRefresh(avoidIndexRefreshInterval) ) {
                this.refresh(name);
                if(avoidIndexRefreshInterval) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Only a REFRESHING entry requested by getNew is rejected; every other combination may be
     * returned.
     */
    private boolean validRefreshMode(SearchableCacheObject cachedObj, boolean mustBeFresh) {
        if(cachedObj.getStatus() != Status.REFRESHING)
            return true;
        return (!mustBeFresh);
    }

    /**
     * REFRESHING still holds the previous, usable object, so it can be served alongside OPEN.
     */
    private boolean validStatusToReturn(SearchableCacheObject cachedObj) {
        return (cachedObj.getStatus() == Status.OPEN || cachedObj.getStatus() == Status.REFRESHING);
    }

    /**
     * A null entry or an OPENING placeholder has no object, so both raise a load failure.
     * Otherwise the use time is stamped and open() raises the reference count before the object is
     * handed out.
     */
    private ReferenceCountedObject getReferenceCountedObject(String name, SearchableCacheObject cachedObj) throws CacheException {
        if ((cachedObj == null) ||
            (cachedObj.getStatus() == Status.OPENING)) {
            if (s_logger.isLoggable(Level.FINEST)) {
                String logMessage = "Get refrenceCountedObject for object: " + name + " failed.";
                if (cachedObj != null) {
                    logMessage += " Object Status: " + cachedObj.status;
                    logMessage += ((cachedObj.getObject() != null) ? " Object Version: " + cachedObj.getObject().getVersion() : "");
                }
                else
                    logMessage += " Object is Null";
                s_logger.log(Level.FINEST, logMessage);
            }
            Message msg = this.getMessageLoadFailure(name);
            throw new CacheException(msg);
        }
        cachedObj.setLastUseTimeAsCurrent();
        ReferenceCountedObject obj = cachedObj.getObject();
        obj.open();
        return obj;
    }

    private Message getMessageLoadFailure(String name) {
        Message msg = new Message("G0031E.CACHE_OBJECT_LOAD_FAILURE");
        msg.addArgument(name);
        msg.addArgument(_cacheName);
        return (msg);
    }

    /**
     * Called while the monitor is held and the name is missing from the main cache, so put cannot
     * collide. The object is rewrapped in a new OPEN entry (put may evict others to make room),
     * may be sent for refresh, and the entry now in the main cache is returned.
     */
    private SearchableCacheObject tryToRestoreFromStale(String name, boolean mustBeFresh) throws CacheException {
        
        // Check to see if object is in stale
        SearchableCacheObject cachedObj = this.getOpenFromStale(name);

        if (cachedObj != null) {

            if (s_logger.isLoggable(Level.FINE)) {
                long version = ((cachedObj.getObject() != null) ? cachedObj.getObject().getVersion() : -1);
                s_logger.log(Level.FINE, "Searchable Cache - restoring searchable: " + name + ", " + version + "  from stale cache to main cache");
            }

            // LinkedList.remove(Object) uses equals, which this wrapper does not override, so this
            // exact entry is removed.
            this._staleCache.remove(cachedObj);
            QueryMonitor.srchStaleObjectsRemoved.incrementAndGet();
            this.put(name, cachedObj.getObject(), 0);
            if ( cachedObj.getObject().toRefresh(mustBeFresh) )
                this.refresh(name);

            return (this._mainCache.get(name));

        }
        return null;

    }

    /**
     * Takes the first OPEN entry for the name in list order. Entries marked CLOSE by a final
     * delete are skipped, so a deleted name is not revived.
     */
    private SearchableCacheObject getOpenFromStale(String name) {
        for (int i = 0; i < this._staleCache.size(); i++) {
            SearchableCacheObject obj = this._staleCache.get(i);
            if (obj.getName().equals(name) && obj.getStatus() == Status.OPEN) {
                QueryMonitor.srchStaleObjectsObtained.incrementAndGet();
                return obj;
            }
        }
        return null;
    }

    /**
     * Registers an OPENING placeholder, with a waiting count of 1 for the caller, before
     * submitting the load, so concurrent requests for the same name find the placeholder and wait
     * on it instead of starting a second load.
     */
    private SearchableCacheObject open(String name) throws CacheException {
        this.put(name, null, 1);

        CreateSearchableThread createSearchableThread = new CreateSearchableThread(name, Status.OPENING);
        createSearchableExecutor.submit(createSearchableThread);

        if (s_logger.isLoggable(Level.FINE))
            s_logger.log(Level.FINE, "Searchable Cache - Opening new searchable: " + name);

        return (this._mainCache.get(name));
    }

    /**
     * Throws ObjectExistsException when the name is already present, which is why refreshReplace
     * and replaceNewObject destroy the old entry first. Example: with capacity 3 and three
     * entries, a fourth put makes the size 4, issues a warning, and evictLRU then tries to bring
     * the size back to 3.
     */
    private void put(String name, ReferenceCountedObject obj, int numberOfwaitigRequests) throws CacheException {
        synchronized (this._mainCache) {
            if (this._mainCache.containsKey(name)) {
                Message msg = new Message("G0028E.CACHED_OBJECT_ALREADY_EXISTS");
                msg.addArgument(name);
                msg.addArgument(_cacheName);
                throw new ObjectExistsException(msg);
            }

            SearchableCacheObject cachedObj;
            if (obj != null) {
                cachedObj = new SearchableCacheObject(name, obj);
            }
            else {
                cachedObj = new SearchableCacheObject(name);
            }

            if (cachedObj != null) {
                if (numberOfwaitigRequests > 0)
                    cachedObj.setNumberOfWaitingRequests(numberOfwaitigRequests);
                this._mainCache.put(name, cachedObj);
                if (this._mainCache.size() > this._cacheSize) {
                    QueryMonitor.srchCacheFullWarnings.incrementAndGet();
                    this.warningManager.addWarning();
                }
            }
			evictLRU();
        }
    }

    /**
     * Each round destroys the least recently used entry that validToDestroy accepts. A
     * still-referenced victim moves to the stale list, so the main size drops while the object
     * stays alive. The loop stops once the size is within capacity or no candidate is left.
     */
    private void evictLRU() {
        long startTm = System.nanoTime();
        boolean keepLooking = true;
        while ((this._mainCache.size() > this._cacheSize) && keepLooking) {
            String evictName = this.findEvictionCandidateLRU();
            if (evictName != null) {
                QueryMonitor.srchEvictObjects.incrementAndGet();
                this.destroy(evictName);
            }
            else {
                keepLooking = false;
            }
        }

        QueryMonitor.srchEvictDuration.addAndGet(System.nanoTime() - startTm);
    }

    /**
     * A null name sweeps the whole stale list. Only entries whose reference count is below one are
     * released and removed. A release failure is logged and the entry is removed anyway.
     */
    private void evictStale(String name) {
        synchronized (this._mainCache) {
            Iterator<SearchableCacheObject> iter = this._staleCache.iterator();
            while (iter.hasNext()) {
                SearchableCacheObject cachedObj = iter.next();

                if (name == null || (name != null && cachedObj.getName().equals(name))) {
                    if (cachedObj.getObject().getReferenceCount() < 1) {
                        try {
                            release(cachedObj.getObject(), cachedObj.getName());
                        }
                        catch (Exception e) {

                            // Ignore any type of exceptions regardless
                            Message msg = new Message("S0026E.SEARCHABLE_FORCE_REMOVE_FROM_CACHE");
                            msg.addArgument(cachedObj.getName());
                            msg.addArgument("stale");

                            ExtendedException ee = new ExtendedException(msg, e);
                            s_logger.log(Level.WARNING, ee.getFormattedText(true));
                        }

                        if (s_logger.isLoggable(Level.FINE)) {
                            long version = ((cachedObj.getObject() != null) ? cachedObj.getObject().getVersion() : -1);
                            s_logger.log(Level.FINE, "Searchable Cache - clear searchable: " + cachedObj.getName() + ", " + version
                                    + "  from stale cache");
                        }

                        iter.remove();

                        QueryMonitor.srchStaleObjectsRemoved.incrementAndGet();
                    }
                }
            }
        }
    }

    /**
     * Runs on a loader thread with the newly loaded object. The old entry is marked CLOSE, which
     * ends getNew polls on it, its waiting count is moved to the new entry, and the old object is
     * released or moved to stale. If the name was evicted meanwhile, the new object is inserted
     * anyway.
     */
    private void refreshReplace(String name, ReferenceCountedObject obj) throws CacheException {

        boolean replace = false;
        long lastUseTime = -1L;
        long oldVersion = -1L;
        long newVersion = -1L;

        // Test if we have already an object for that name... swap it
        synchronized (this._mainCache) {

            SearchableCacheObject cachedObj = this._mainCache.get(name);
            if ( cachedObj != null &&
                 obj != null ) {
                lastUseTime = cachedObj.getLastUseTime();
                cachedObj.setStatus(Status.CLOSE);
                if (s_logger.isLoggable(Level.FINE)) {
                    oldVersion = ((cachedObj.getObject() != null) ? cachedObj.getObject().getVersion() : -1);
                    s_logger.log(Level.FINE, "Searchable Cache - set status of searchable: " + cachedObj.getName() + ", " + oldVersion
                            + " to close");
                }
                int numberOfwaitigRequests = cachedObj.getNumberOfWaitingRequests();
                // Zeroing the count must come before destroy: doNotDestroy refuses while requests
                // are waiting, and the old entry would then stay in place and make the following
                // put throw.
                cachedObj.setNumberOfWaitingRequests(0);
                this.destroy(name);

                this.put(name, obj, numberOfwaitigRequests);
                newVersion = obj.getVersion();
                replace = true;
            }
            else {
                if (obj != null) {
                    this.put(name, obj, 0);
                    newVersion = obj.getVersion();
                    replace = true;
                }
            }
        }

        if (replace) {
            if (s_logger.isLoggable(Level.FINE))
                s_logger.log(Level.FINE, "Searchable Cache - replace refreshed searchable for collction: " + name + ". Old commit point="
                        + oldVersion + ", new commit point=" + newVersion);
        }
    }

    
    /**
     * Only an OPEN entry starts a refresh, and the status becomes REFRESHING before the task is
     * submitted, so repeated triggers while a refresh runs are skipped. Every caller here already
     * holds the monitor, which Java allows to be re-entered.
     */
    private void refresh(String name) {
        // Change state of object to refresh
        synchronized (this._mainCache) {

            SearchableCacheObject cachedObj = this._mainCache.get(name);
            if (cachedObj != null) {
                Status objStatus = cachedObj.getStatus();
                if( objStatus == Status.OPEN ) {

                    cachedObj.setStatus(Status.REFRESHING);

                    CreateSearchableThread createSearchableThread = new CreateSearchableThread(name, Status.REFRESHING);
                    createSearchableExecutor.submit(createSearchableThread);

                    if (s_logger.isLoggable(Level.FINE)) {
                        long version = ((cachedObj.getObject() != null) ? cachedObj.getObject().getVersion() : -1);
                        s_logger.log(Level.FINE, "Searchable Cache - Start refresh on searchable: " + name + ", " + version);
                    }
                    
                }
                else {
                    s_logger.info("In Searchable.refresh skipping refresh, status is " + objStatus);
                }
            }

        }
    }

    /**
     * Deletes unreferenced main entries that have been idle for at least the configured timeout,
     * then releases unreferenced stale entries. Example: with a 60000 ms timeout, an entry last
     * used 70000 ms ago with reference count 0 is deleted.
     */
    public void cleanUp() {
        SearchableCacheObject cacheObj = null;
        int idleSearchableTimeout = CFG.System().getIdleSearchableTimeoutMS();
        synchronized (this._mainCache) {
            Enumeration<SearchableCacheObject> e = this._mainCache.elements();
            while (e.hasMoreElements()) {
                cacheObj = e.nextElement();
                if (cacheObj != null && cacheObj.getObject() != null) {
                    if (cacheObj.getObject().getReferenceCount() < 1) {
                        if (System.currentTimeMillis() - cacheObj.lastUseTime >= idleSearchableTimeout) {
                            destroy(cacheObj.name, false);
                        }
                    }
                }
            }
            this.evictStale(null);
        }

        this.printCacheToLog();
    }
    
    private boolean validStatusForRefresh(SearchableCacheObject cachedObj) {
        return (cachedObj.getStatus() == Status.OPEN);
    }

    /**
     * Called after a first-time load. If the entry already holds an object, it is swapped like a
     * refresh. If it is the OPENING placeholder, it is filled in place, so requests waiting on
     * that same wrapper see it become OPEN. If the name is missing, the object is inserted only
     * when insertIfNotExists is set.
     */
    private boolean replaceNewObject(String name, ReferenceCountedObject obj, boolean insertIfNotExists) throws CacheException {
        boolean objectReplaced = false;

        if (name == null) {
            Message msg = new Message("G0029E.CACHED_OBJECT_BAD_NAME");
            msg.addArgument(_cacheName);
            msg.addArgument("null");
            throw new CacheException(msg);
        }

        // A null object leaves the cache untouched and reports false.
        if (obj == null) {
            return objectReplaced;
        }

        // Test if we have already an object for that name... swap it
        synchronized (this._mainCache) {

            if (this._mainCache.containsKey(name)) {
                SearchableCacheObject cachedObj = this._mainCache.get(name);
                if (cachedObj.getObject() != null) {
                    // We have a situation where we need to refresh an already opened searchable
                    cachedObj.setStatus(Status.CLOSE);
                    if (s_logger.isLoggable(Level.FINE)) {
                        long oldVersion = ((cachedObj.getObject() != null) ? cachedObj.getObject().getVersion() : -1);
                        s_logger.log(Level.FINE, "Searchable Cache - set status of searchable: " + cachedObj.getName() + ", " + oldVersion
                                + " to close");
                    }

                    int numberOfwaitigRequests = cachedObj.getNumberOfWaitingRequests();
                    // Zeroed before destroy for the same reason as in refreshReplace: waiting
                    // requests would block the destroy and the following put would throw.
                    cachedObj.setNumberOfWaitingRequests(0);
                    this.destroy(name);

                    this.put(name, obj, numberOfwaitigRequests);
                    objectReplaced = true;
                }
                else {
                    // Retrieval of searchable is taking place during the first time it was requested, the status is set to opening until
                    // the opening thread has completed
                    cachedObj.setObject(obj);
                    cachedObj.setStatus(Status.OPEN);
                    cachedObj.setLastUseTimeAsCurrent();
                    objectReplaced = true;
                }
            }
            else {
                if (insertIfNotExists) {
                    this.put(name, obj, 0);
                    objectReplaced = true;
                }
            }
        }

        if (objectReplaced) {
            if (s_logger.isLoggable(Level.FINE))
                s_logger.log(Level.FINE, "Searchable Cache - replace object : " + name + " with new searchable");
        }

        return objectReplaced;
    }

    /**
     * Returns a snapshot copy built under the monitor; later cache changes do not show in it.
     */
    public Vector<String> getAllNames() {
        Vector<String> keyList = null;
        synchronized (this._mainCache) {
            keyList = new Vector<String>();
            Enumeration<String> keys = this._mainCache.keys();

            while (keys.hasMoreElements()) {
                keyList.add(keys.nextElement());
            }
        }
        return keyList;
    }
    
    /**
     * This method returns true if the object is no longer held by the main cache nor the stale cache
     * @param name the name of the collection to be removed
     * @return true if the collection was removed
     */
    private boolean destroy(String name) {
      // A non-final delete that may wait; eviction and the replace paths use it.
      return(destroy(name, true, false));
    }


    /**
     * This method returns true if the object is no longer held by the main cache nor the stale cache
     * @param name the name of the collection to be removed
     * @param wait true for wait, false otherwise.
     * @param finalDelete indicate whether this collection will be removed forever (true) or just from the main cache (false)
     * @return true if the collection was removed
     */
    private boolean destroy(String name, boolean wait, boolean finalDelete) {
        int countSleep = 0;
        int maxSleep = 20; // 10 seconds
        // When waiting is allowed, the loop retries only for an entry that is neither blocked by
        // doNotDestroy nor accepted by validToDestroy, which is a REFRESHING entry with no
        // waiters. It sleeps 500 ms outside the monitor each round, so the refresh can finish, and
        // gives up after 20 rounds.
        while (countSleep < maxSleep) {

            synchronized (this._mainCache) {

                // Absent from the main cache, the name counts as gone only if the stale list also
                // lacks it. A final delete marks stale copies CLOSE so they cannot be restored,
                // and false is returned because their objects are still held.
                if (!this._mainCache.containsKey(name)) {
                    if (!inStale(name))
                        return (true);

                    if (finalDelete) {
                        // Set status as close in Stale cache
                        Iterator<SearchableCacheObject> iter = this._staleCache.iterator();
                        while (iter.hasNext()) {
                            SearchableCacheObject cachedObjInStale = iter.next();
                            if (cachedObjInStale != null && cachedObjInStale.getName().equals(name)) {
                                cachedObjInStale.setStatus(Status.CLOSE);
                                if (s_logger.isLoggable(Level.FINE)) {
                                    s_logger.log(Level.FINE, "Searchable Cache - set status of searchable: " + cachedObjInStale.getName()
                                            + " to close");
                                }
                            }
                        }
                    }

                    return (false);
                }

                SearchableCacheObject cachedObjToDestroy = this._mainCache.get(name);

                // OPENING, ERROR or waiting entries make the call return false at once, even when
                // waiting is allowed.
                if (this.doNotDestroy(cachedObjToDestroy))
                    return false;

                if (this.validToDestroy(cachedObjToDestroy)) {

                    boolean succeeded = false;
                    // A placeholder without an object has nothing to release; removing the key is
                    // enough.
                    if (cachedObjToDestroy.getObject() == null) {
                        // Nothing to release, only the name is removed from the cache
                        succeeded = true;
                    }
                    else if (cachedObjToDestroy.getObject().getReferenceCount() < 1) {
                        try {
                            release(this._mainCache.get(name).getObject(), name);
                        }
                        catch (Exception e) {

                            // Ignore any type of exceptions regardless
                            Message msg = new Message("S0026E.SEARCHABLE_FORCE_REMOVE_FROM_CACHE");
                            msg.addArgument(name);
                            msg.addArgument("main");

                            ExtendedException ee = new ExtendedException(msg, e);
                            s_logger.log(Level.WARNING, ee.getFormattedText(true));
                        }

                        if (s_logger.isLoggable(Level.FINE)) {
                            s_logger.log(Level.FINE, "Searchable Cache - Remove searchable: " + name + " from cache");
                        }

                        succeeded = true;
                    }
                    else {
                        if (finalDelete) {
                            cachedObjToDestroy.setStatus(Status.CLOSE);

                            if (s_logger.isLoggable(Level.FINE)) {
                                s_logger.log(Level.FINE, "Searchable Cache - set status of searchable: " + cachedObjToDestroy.getName()
                                        + " to close");
                            }
                        }

                        this._staleCache.add(cachedObjToDestroy);

                        QueryMonitor.srchStaleObjectsAdded.incrementAndGet();

                        if (s_logger.isLoggable(Level.FINE))
                            s_logger.log(Level.FINE, "Searchable Cache - Move searchable: " + name + " to stale cache");

                        succeeded = false;
                    }

                    // For a delete that does not wait, unreferenced stale copies of the name are
                    // released right away.
                    if(!wait)
                        this.evictStale(name);

                    this._mainCache.remove(name);
                    
                    return succeeded;
                }
            }
            if (!wait)
                return (false);
            try {
                Thread.sleep(500);
                countSleep++;
            }
            catch (InterruptedException e) {
            }
        }

        return (false);
    }
    
    /**
     * Return true if a collection is either in main cache or stale cache
     */
    public boolean isActive(String collectionId) {
        // Both lookups run in one monitor hold, so an entry moving from the main cache to the
        // stale list between the two checks is not missed.
        synchronized (this._mainCache) {
            return (contains(collectionId) ||   inStale(collectionId));
        }
    }

    /**
     * Also decides which entries findEvictionCandidateLRU may pick.
     */
    private boolean validToDestroy(SearchableCacheObject cachedObjToDestroy) {
        return ( (cachedObjToDestroy.getStatus() == Status.OPEN &&
                  cachedObjToDestroy.getNumberOfWaitingRequests() <= 0) ||
                 (cachedObjToDestroy.getStatus() == Status.CLOSE) );
    }
    
    private boolean doNotDestroy(SearchableCacheObject cachedObjToDestroy) {
        return ( cachedObjToDestroy.getStatus() == Status.OPENING ||
                 cachedObjToDestroy.getStatus() == Status.ERROR ||
                 cachedObjToDestroy.getNumberOfWaitingRequests() > 0 );
    }

    /**
     * Public deletes are final: a still-referenced object is marked CLOSE in the stale list so it
     * is never restored.
     */
    public boolean destroy(String name, boolean wait) {
        return(destroy(name, wait, true));
    }

    /**
     * Final-deletes every main entry without waiting, then releases unreferenced stale entries.
     * Referenced objects remain in the stale list until a later evict or cleanUp releases them.
     */
    public void destroyAll() {
        synchronized (this._mainCache) {
            Enumeration<String> mainCacheKeys = this._mainCache.keys();
            while (mainCacheKeys.hasMoreElements()) {
                this.destroy(mainCacheKeys.nextElement(), false);
            }
            this.evictStale(null);
        }
    }

    /**
     * Checks the main cache only; use isActive to include stale entries.
     */
    public boolean contains(String name) {
        synchronized (this._mainCache) {
            return this._mainCache.containsKey(name);
        }
    }

    /**
     * Matches stale entries of any status, including ones marked CLOSE.
     */
    private boolean inStale(String name) {
        synchronized (this._mainCache) {

            Iterator<SearchableCacheObject> iterator = this._staleCache.iterator();
            SearchableCacheObject searchable = null;
            while (iterator.hasNext()) {
                searchable = iterator.next();
                if (searchable.getName().equals(name)) {
                    return (true);
                }
            }
        }
        return (false);
    }

    public void setCacheLoader(CacheLoader<String, ReferenceCountedObject> loader) {
        synchronized (this._mainCache) {
            this._cacheLoader = loader;
        }
    }

    /**
     * Acts only on an entry that already holds an object, and starts a refresh only if the object
     * agrees through toRefresh with the second flag set.
     */
    public void refreshOnDemand(String name) throws CacheException {
        if (name == null) {
            s_logger.log(Level.WARNING, "refreshOnDemand bad object nameobject");
            return;
        }
        synchronized (this._mainCache) {
            SearchableCacheObject obj = this._mainCache.get(name);
            if ((obj != null) && (obj.getName().equals(name)) && (obj.getObject() != null)) {
                tryToRefresh(obj);
            }
        }
    }
    
    /**
     * Example: a request for version 7 while the cache holds version 8 does nothing, so a refresh
     * request for an already replaced version is ignored.
     */
    public void refreshOnDemand(String name, long version) throws CacheException {
        if (name == null) {
            s_logger.log(Level.WARNING, "refreshOnDemand bad name object");
            return;
        }
        synchronized (this._mainCache) {
            SearchableCacheObject obj = this._mainCache.get(name);
            if ( (obj != null) &&
                 (obj.getName().equals(name)) &&
                 (obj.getObject() != null) && (obj.getObject().getVersion() == version) ) {
                tryToRefresh(obj);
            }
        }
    }

    private void tryToRefresh(SearchableCacheObject obj) {
        if( (obj != null) &&
            (obj.getObject() != null) &&
            (obj.getObject().toRefresh(false, true)) ) {
            this.refresh(obj.getName());
        }
    }

    public void evict() {
        synchronized (this._mainCache) {
            this.evictLRU();
            this.evictStale(null);
        }
    }

    /**
     * Wraps an IOException from release in a CacheException that carries the name.
     */
    private void release(ReferenceCountedObject cachedObj, String collectionName) throws CacheException {
        try {
            cachedObj.release();
        }
        catch (IOException e) {
            Message msg = new Message("G0031E.CACHE_OBJECT_LOAD_FAILURE");
            msg.addArgument(collectionName);
            msg.addArgument(_cacheName);
            throw new CacheException(msg, e);
        }
    }

    /**
     * Returns a reference taken through get or getNew, then runs evict, so a main cache left over
     * capacity shrinks and freshly unreferenced stale objects are released at once. A failed close
     * is logged and eviction still runs.
     */
    public void close(ReferenceCountedObject cachedObj) throws CacheException {

        long startTm = System.nanoTime();
        synchronized (this._mainCache) {
            try {
                cachedObj.close();
            }
            catch (IOException e) {
                if (s_logger.isLoggable(Level.FINEST))
                    s_logger.log(Level.FINEST, "Unexpected exception during referencable close.\n" + ExtendedException.getFormattedText(e));
                this.printCacheToLog();
            }
            this.evict();
        }
        QueryMonitor.srchCloseCount.incrementAndGet();
        QueryMonitor.srchCloseDuration.addAndGet(System.nanoTime() - startTm);
        this.printCacheToLog();
    }

    /**
     * Returns the caller's reference, then final-deletes the name without waiting, so the next get
     * loads a new object. The cache contents are logged at INFO.
     */
    public void closeOnError(ReferenceCountedObject cachedObj, String name) {

        long startTm = System.nanoTime();
        s_logger.info("Attempting to remove erroneous searchable: " + name + " from searchable cache.");

        synchronized (this._mainCache) {
            try {
                cachedObj.close();
            }
            catch (IOException e) {
                if (s_logger.isLoggable(Level.FINEST))
                    s_logger.log(Level.FINEST, "Unexpected exception while returning erroneous object.\n" + ExtendedException.getFormattedText(e));
                this.printCacheToLog();
            }
            this.destroy(name, false, true);

            s_logger.log(Level.INFO, this.printCache());
        }
        QueryMonitor.srchCloseCount.incrementAndGet();
        QueryMonitor.srchCloseDuration.addAndGet(System.nanoTime() - startTm);
    }

    private void printCacheToLog() {
        if (s_logger.isLoggable(Level.FINEST))
            s_logger.log(Level.FINEST, this.printCache());
    }

    /**
     * Runs on loader threads without holding the monitor, so a slow load does not block requests
     * for other names. A CacheException from the loader is rethrown unchanged, and other
     * exceptions and a null result become load failures.
     */
    private ReferenceCountedObject createObject(String name) throws CacheException {

        long startTm = System.nanoTime();
        if (this._cacheLoader == null) {
            Message msg = new Message("G0030E.NO_CACHE_LOADER_PROVIDED");
            msg.addArgument(_cacheName);
            QueryMonitor.srchCreateFailures.incrementAndGet();
            throw new CacheException(msg);
        }

        ReferenceCountedObject obj;
        try {
            obj = this._cacheLoader.load(name);
        }
        catch (CacheException e) {
            this.printCacheToLog();
            QueryMonitor.srchCreateFailures.incrementAndGet();
            throw e;
        }
        catch (Exception e) {
            if (s_logger.isLoggable(Level.FINEST))
                s_logger.log(Level.FINEST, "Create Object for: " + name + " failed to load object using the cache loader. Cause: " + e.getMessage());
            this.printCacheToLog();

            Message msg = this.getMessageLoadFailure(name);
            QueryMonitor.srchCreateFailures.incrementAndGet();
            throw new CacheException(msg, e);
        }

        if (obj == null) {
            if (s_logger.isLoggable(Level.FINEST))
                s_logger.log(Level.FINEST, "Create Object for: " + name
                        + " failed to load object using the cache loader, return object is Null");
            this.printCacheToLog();

            Message msg = this.getMessageLoadFailure(name);
            QueryMonitor.srchCreateFailures.incrementAndGet();
            throw new CacheException(msg);
        }

        this.printCacheToLog();

        QueryMonitor.srchCreateObject.incrementAndGet();
        long elpTm = System.nanoTime() - startTm;
        QueryMonitor.srchCreateDuration.addAndGet(elpTm);
        QueryMonitor.replaceIfGreater(QueryMonitor.srchMaxCreateDuration, elpTm);

        return obj;
    }

    /**
     * Builds a text dump with a Main Cache and a Stale Cache section, each holding one line per
     * entry or the empty marker.
     */
    public String printCache() {
        StringBuffer sb = new StringBuffer();
        sb.append("ECMTS SEARCHABLE CACHE STATUS\n" + "--------------------------\n");

        sb.append("Main Cache:\n");
        appendMainCache(sb);

        sb.append("Stale Cache:\n");
        appendStaleCache(sb);

        return sb.toString();
    }

    private void appendStaleCache(StringBuffer sb) {
        SearchableCacheObject obj;
        boolean written = false;
        for (int i = 0; i < this._staleCache.size(); i++) {
            obj = this._staleCache.get(i);
            appendSearchableCacheObject(sb, obj);
            written = true;
        }

        if (!written) {
            sb.append("\tCache is empty.\n");
        }
    }

    private void appendMainCache(StringBuffer sb) {
        SearchableCacheObject obj;
        Enumeration<SearchableCacheObject> e;
        e = this._mainCache.elements();
        boolean written = false;
        while (e.hasMoreElements()) {
            obj = e.nextElement();
            appendSearchableCacheObject(sb, obj);
            written = true;
        }

        if (!written) {
            sb.append("\tCache is empty.\n");
        }
    }

    /**
     * Example line: "foo1 (status=OPEN,Version=0,refCount1,waiting=0)"; the version and count are
     * left out for an entry without an object.
     */
    private void appendSearchableCacheObject(StringBuffer sb, SearchableCacheObject obj) {
        sb.append(obj.getName().toString());
        sb.append(" (status=" + obj.getStatus());

        if (obj.getObject() != null) {
            sb.append(",Version=" + obj.getObject().getVersion() + ",refCount" + obj.getObject().getReferenceCount());
        }

        sb.append(",waiting=" + obj.getNumberOfWaitingRequests() + ")\n");
    }

    /**
     * Picks the entry with the smallest last-use time among those validToDestroy accepts. Ties
     * keep the first one enumerated, and null means no candidate, which ends evictLRU.
     */
    private String findEvictionCandidateLRU() {
        long minTime = Long.MAX_VALUE;
        String name = null;
        synchronized (this._mainCache) {
            Enumeration<SearchableCacheObject> e = this._mainCache.elements();
            SearchableCacheObject obj;
            while (e.hasMoreElements()) {
                obj = e.nextElement();
                if (validToDestroy(obj)) {
                    if (obj.getLastUseTime() < minTime) {
                        minTime = obj.getLastUseTime();
                        name = obj.getName();
                    }
                }
            }
        }
        return name;
    }

    /**
     * Writes each section header only when the section has entries and puts a comma before every
     * entry after the first, so an empty cache gives an empty string.
     */
    public String getNonEmptyCacheStatus() {
        StringBuffer sb = new StringBuffer();

        SearchableCacheObject obj = null;
        Enumeration<SearchableCacheObject> e = null;
        int i = 0;

        e = this._mainCache.elements();
        while (e.hasMoreElements()) {
            obj = e.nextElement();
            if (i == 0) {
                sb.append("Main Cache:\n");
            }
            else {
                sb.append(",");
            }
            i++;

            appendSearchableCacheObject(sb, obj);
        }

        for (int j = 0; j < this._staleCache.size(); j++) {
            if (i > 0 && j == 0)
                sb.append("\n");

            obj = this._staleCache.get(j);
            if (j == 0) {
                sb.append("Stale Cache:\n");
            }
            else {
                sb.append(",");
            }

            appendSearchableCacheObject(sb, obj);
        }

        return sb.toString();
    }

    /**
     * Copies name, last-use time, waiting count and status of each main entry while the monitor is
     * held, giving the monitor a consistent snapshot.
     */
    public ArrayList<QueryMonitor.qmSearchable> copyMainCacheObjects() {

        ArrayList<QueryMonitor.qmSearchable> cSearchable = new ArrayList<QueryMonitor.qmSearchable>();
        synchronized (_mainCache) {

            SearchableCacheObject obj = null;
            Enumeration<SearchableCacheObject> e = null;

            e = _mainCache.elements();
            while (e.hasMoreElements()) {
                obj = e.nextElement();
                QueryMonitor.qmSearchable s = new QueryMonitor.qmSearchable();
                s.name = obj.name;
                s.lastUseTime = obj.lastUseTime;
                s.numberOfWaitingRequests = obj.numberOfWaitingRequests.get();
                s.status = obj.status.toString();
                cSearchable.add(s);
            }
        }

        return cSearchable;
    }

    /**
     * Loader task for one name; the status given at submission chooses the refresh path or the
     * first-open path.
     */
    private class CreateSearchableThread implements Callable<Void>{

        private String name;
        private ReferenceCountedObject obj = null;
        private Status status;

        public CreateSearchableThread(String name, Status status) {
            this.name = name;
            this.status = status;
        }

        /**
         * Only a successful first open signals the condition. A failure is recorded by
         * handleOpenOrRefreshError and waiters notice it through their 500 ms timeout.
         */
        public Void call() {
            try  {
                obj = createObject(name);
                if (status == Status.REFRESHING)
                    refreshReplace(name, obj);
                if (status == Status.OPENING) {
                    replaceNewObject(name, obj, true);
                    
                    // signalAll requires holding the lock that the condition belongs to.
                    lock.lock();
                    try {
                        openingSearchable.signalAll();
                    }
                    finally {
                        lock.unlock();
                    }
                }
            }
            catch (CacheException e) {
                handleOpenOrRefreshError(e);
            }
            
            return null;
        }
        
        /**
         * Marks the entry ERROR only while it is still OPENING or REFRESHING, so an entry that was
         * replaced or deleted in the meantime is left alone. A failed refresh therefore also stops
         * the previous object from being served.
         */
        private void handleOpenOrRefreshError(CacheException e) {

            // An error happened during the open or refresh operation, update the status of the object to error
            synchronized (_mainCache) {
                SearchableCacheObject cachedObj = _mainCache.get(name);
                if (cachedObj != null && (cachedObj.getStatus() == Status.OPENING || cachedObj.getStatus() == Status.REFRESHING)) {
                    cachedObj.setStatus(Status.ERROR);
                    cachedObj.setCacheException(e);
                }
            }

        }
    }

    /**
     * This class is for testing only
     */
    public class ReferenceCountedTestClass implements ReferenceCountedObject {
        /**
         * Open and close add to and subtract from this count; the cache releases the object only
         * when it drops below one.
         */
        private AtomicInteger refCount;

        private Random random;

        public ReferenceCountedTestClass(String id) {
            this.refCount = new AtomicInteger(0);
            System.currentTimeMillis();
            random = new Random();
        }

        public void open() {
            this.refCount.incrementAndGet();
        }

        public void close() {
            this.refCount.decrementAndGet();
        }

        public void release() throws IOException {

        }

        public long getReferenceCount() {
            return this.refCount.get();
        }

        /**
         * Every path returns true, so test objects always ask to be refreshed and each hit on an
         * OPEN entry starts a background refresh.
         */
        public boolean toRefresh(boolean forceRefresh) {

            if(forceRefresh)
                return(true);

            boolean indRefresh = this.random.nextBoolean();

            if (indRefresh) {
                return true;
            }

            return true;
        }

        public long getVersion() {
            return 0;
        }

        public boolean toRefresh(boolean mustBeFresh, boolean requestToRefresh) {
            return this.toRefresh(mustBeFresh);
        }
    }

    /**
     * Creates a new test object for each load, whatever name is requested.
     */
    public class TestCacheLoader implements CacheLoader {
        public Object load(Object name) throws CacheException {

            return new ReferenceCountedTestClass((String) name);
        }
    }

    /**
     * Runs the scenario and prints the exception if a cache call fails.
     */
    public static void main(String[] args) {
        try {
            SearchableCache.test1();
            System.out.println("I am alive");
        }
        catch (CacheException e) {
            System.out.println("got exception" + e);
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Exercises a capacity-3 cache: opening, hits, LRU eviction to the stale list, release on
     * close, deletes, restore from stale and getNew.
     */
    private static void test1() throws CacheException, IOException {

        Integer size = 3;
        SearchableCache oc = initCache(size);

        // The call blocks until the loader thread has filled the OPENING placeholder for foo1.
        ReferenceCountedObject ob11 = oc.get("foo1");
        System.out.println("Create new objects foo1");
        System.out.println(oc.printCache());

        Assert.assrt(oc.contains("foo1"));

        ReferenceCountedObject ob12 = oc.get("foo2");
        System.out.println("Create new objects foo2");
        System.out.println(oc.printCache());

        Assert.assrt(oc.contains("foo2"));

        ReferenceCountedObject ob13 = oc.get("foo3");
        System.out.println("Create new objects foo3");
        System.out.println(oc.printCache());

        Assert.assrt(oc.contains("foo3"));
        Assert.assrt(oc.getCacheSize() == size);

        ReferenceCountedObject ob21 = oc.get("foo1");
        System.out.println("Get again object foo1");
        System.out.println(oc.printCache());

        // A fourth name exceeds capacity 3, so evictLRU removes one entry; with its reference
        // still open it goes to the stale list, hence the stale size of at least 1.
        ReferenceCountedObject ob14 = oc.get("foo4");
        System.out.println("get new objects foo4. foo2 should move to stale");
        System.out.println(oc.printCache());

        Assert.assrt(oc.getCacheSize() == size);
        Assert.assrt(oc.getStaleSize() >= 1);
        Assert.assrt(oc.contains("foo1"));
        Assert.assrt(oc.contains("foo3"));
        Assert.assrt(oc.contains("foo4"));

        ob11.close();
        ob21.close();

        System.out.println("close all objects of foo1");
        System.out.println(oc.printCache());

        Assert.assrt(oc.contains("foo1"));

        ob14.close();

        System.out.println("close foo4");
        System.out.println(oc.printCache());

        Assert.assrt(oc.contains("foo4"));

        ob13.close();

        System.out.println("close foo3");
        System.out.println(oc.printCache());
        Assert.assrt(oc.contains("foo3"));

        ob12.close();
        System.out.println("close foo2");
        System.out.println(oc.printCache());

        // With every reference closed, evict can release all stale objects, hence the empty stale
        // list checked below.
        oc.evict();
        System.out.println("call evict");
        System.out.println(oc.printCache());

        Assert.assrt(oc.getStaleSize() == 0);
        Assert.assrt(oc.getCacheSize() == size);

        ReferenceCountedObject ob15 = oc.get("foo5");
        System.out.println("get new objcet foo5. foo3 should evict from main and from stale cache");
        System.out.println(oc.printCache());
        Assert.assrt(oc.getStaleSize() == 0);
        Assert.assrt(oc.getCacheSize() == size);

        Assert.assrt(oc.contains("foo1"));
        Assert.assrt(oc.contains("foo4"));
        Assert.assrt(oc.contains("foo5"));

        oc.evict();
        System.out.println("call evict");
        System.out.println(oc.printCache());

        oc.destroy("foo1", true);
        System.out.println("destroy foo1");
        System.out.println(oc.printCache());

        Assert.assrt(oc.getStaleSize() == 0);
        Assert.assrt(oc.getCacheSize() == 2);
        Assert.assrt(!oc.contains("foo1"));

        oc.destroy("foo4", true);
        System.out.println("destroy foo4");
        System.out.println(oc.printCache());

        Assert.assrt(oc.getStaleSize() == 0);
        Assert.assrt(oc.getCacheSize() == 1);
        Assert.assrt(!oc.contains("foo4"));

        oc.destroy("foo5", true);
        System.out.println("destroy foo5");
        System.out.println(oc.printCache());

        // foo5 is still referenced by ob15, so the final delete parks it in the stale list instead
        // of releasing it.
        Assert.assrt(oc.getStaleSize() == 1);
        Assert.assrt(oc.getCacheSize() == 0);
        Assert.assrt(!oc.contains("foo5"));

        ob15.close();
        System.out.println("close foo5");
        System.out.println(oc.printCache());

        // After ob15 is closed, its stale entry has reference count 0 and is released here.
        oc.evict();
        System.out.println("call evict");
        System.out.println(oc.printCache());

        Assert.assrt(oc.getStaleSize() == 0);
        Assert.assrt(oc.getCacheSize() == 0);

        // These references are never closed, so later evictions can only move entries to the stale
        // list.
        oc.get("foo6");
        System.out.println("Create new objects foo6");
        System.out.println(oc.printCache());

        Assert.assrt(oc.contains("foo6"));
        Assert.assrt(oc.getCacheSize() == 1);

        oc.get("foo7");
        System.out.println("Create new objects foo7");
        System.out.println(oc.printCache());
        Assert.assrt(oc.contains("foo7"));
        Assert.assrt(oc.getCacheSize() == 2);

        oc.get("foo8");
        System.out.println("Create new objects foo8");
        System.out.println(oc.printCache());

        Assert.assrt(oc.contains("foo8"));
        Assert.assrt(oc.getCacheSize() == size);

        oc.get("foo9");
        System.out.println("Create new objects foo9");
        System.out.println(oc.printCache());

        Assert.assrt(oc.contains("foo9"));
        Assert.assrt(oc.getCacheSize() == size);
        Assert.assrt(oc.getStaleSize() == 1);

        // foo6 sits OPEN in the stale list, so get restores it instead of loading it again.
        oc.get("foo6");
        System.out.println("get foo6 that should restore from stale");
        System.out.println(oc.printCache());
        Assert.assrt(oc.getCacheSize() == size);
        Assert.assrt(oc.getStaleSize() >= 1);
        Assert.assrt(oc.contains("foo6"));
        Assert.assrt(oc.contains("foo8"));
        Assert.assrt(oc.contains("foo9"));

        oc.get("foo8");
        oc.destroy("foo8", true);
        System.out.println("Call object foo8 and then destroy on it");
        System.out.println(oc.printCache());

        // getNew on foo9 triggers a refresh and polls until the replacement entry is in place.
        oc.getNew("foo9");
        System.out.println("Call getNew  on object foo9");
        System.out.println(oc.printCache());

    }

    /**
     * Builds an instance separate from the getInstance singleton and installs the test loader,
     * which hands out test objects.
     */
    private static SearchableCache initCache(Integer size) {
        SearchableCache oc = new SearchableCache(size);
        oc.setCacheLoader(oc.new TestCacheLoader());
        return oc;
    }	
}
