package com.ibm.es.nuvo.cache;

import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.common.search.ReferenceCountedObject;
import com.ibm.es.nuvo.search.SearchServiceImpl;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Generic ObjectCache
 */

@SuppressWarnings("unchecked")
public class ObjectCache<K, V> {

    private static final String copyright = "Example Corp Confidential OCO Source Materials \u00a9 Copyright Example Corp. 2006, 2012.   Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

    /**
     * Only get() logs per-object details; the cache contents dump in put() goes to INFO through
     * this logger once per cache instance.
     */
    private final static Logger   logger = Logger.getLogger(ObjectCache.class.getName());
    private final static int s_defaultCacheSize = 100;

    /**
     * Read only by init(); the constructor stores the caller's Properties without copying them.
     */
    private Properties _cacheProps;
    /**
     * Insertion order is the age order used for eviction: new entries are appended at the tail and
     * findEvictionCandidate scans from the head, so index 0 is the oldest entry.
     */
    private LinkedList<CachedObject<K,V>> _cache;
    /**
     * Holds reference counted entries that were destroyed while still in use; they are no longer
     * in cacheIndex, so get() for the same name loads a fresh instance.
     */
    private LinkedList<CachedObject<K,V>> _staleCache;
    /**
     * Maps each name to the same CachedObject that sits in _cache; put, destroy and remove must
     * update both together or a lookup can return an entry the eviction scan never sees.
     */
    private Hashtable<K,CachedObject<K,V>> cacheIndex;
    private int _cacheSize;
    private String _cacheName;
    private CacheLoader<K, V> _cacheLoader;
    private CacheEvictionHandler<V> _evictionHandler;
    /**
     * Makes the troubleshooting dump in put() run only the first time this cache is found full,
     * not on every later insert.
     */
    private volatile boolean printedCache = false;

    /**
     * Creates a cache configured by the "cache.size" and "cache.name" properties.
     */
    public ObjectCache(Properties cacheProperties) {
        _cacheProps = cacheProperties;
        init();
    }

    /**
     * Retrieves the object 'name' from the cache.
     * If the name does not exist, the cache asks the provide CacheLoader
     * to create the object.
     *
     * A flag is associated with the object. When the object is referred this flag
     * is set to 1. When an object is loaded this flag is set to 0.
     * In the linked list the object is added at the tail of the list.
     *
     * @param name name of the object to retrieve
     * @return the object held by the cache with the given name
     * @throws CacheException
     */
    public synchronized V get(K name) throws CacheException {
        // must return object in "used" state; therefore do *not* ask for "newInstance"
        return get(name, false);
    }

    /**
     * Retrieves the object 'name' from the cache, but asks that a new instance be created
     * (for instance asks that a new ReferenceCountedObject is allocated for a
     * newly opened resource so that independent references to that resource are
     * made distinct and can be removed one-by-one).
     *
     * If the name does not exist, the cache asks the provide CacheLoader
     * to create the object.
     *
     * Functions as get(name) (see above)
     *
     * @param name name of the object to retrieve
     * @return the object held by the cache with the given name
     * @throws CacheException
     *
     */
    public synchronized V getNew(K name) throws CacheException {
    	// return request for fresh instance
    	return get(name, true);
    }
      
    /**
     * Retrieves the object 'name' from the cache, and if set, a new instance is
     * created (for instance asks that a  new ReferenceCountedObject is allocated for a
     * newly opened resource so that independent references to that resource are
     * made distinct and can be removed one-by-one)
     *
     * If the name does not exist, the cache asks the provide CacheLoader
     * to create the object.
     *
     * A flag is associated with the object. When the object is referred this flag
     * is set to 1. When an object is loaded this flag is set to 0.
     * In the linked list the object is added at the tail of the list.
     *
     * @param name name of the object to retrieve
     * @param newInstance indication that a new instance of "V" should be returned (if necessary)
     * @return the object held by the cache with the given name
     * @throws CacheException
     */
    private V get(K name, boolean newInstance) throws CacheException {
        // Hashtable rejects null keys, so a null name is reported as a CacheException here rather
        // than failing inside containsKey.
        if (name == null) {
            Message msg = new Message("G0029E.CACHED_OBJECT_BAD_NAME"); //$NON-NLS-1$
            msg.addArgument(_cacheName);
            msg.addArgument("null"); //$NON-NLS-1$
            throw new CacheException(msg);
        }
        if (cacheIndex.containsKey(name)) {
            CachedObject<K,V> cachedObj = cacheIndex.get(name);
            // Only reference counted objects can ask to be reloaded; toRefresh receives the
            // newInstance request, and if it answers true the entry is destroyed and loaded again.
            if((cachedObj.getObject() instanceof ReferenceCountedObject) &&
            		(((ReferenceCountedObject)cachedObj.getObject()).toRefresh(newInstance))) {
                refresh(name);
            }
        }
        else {
            // need to add the object to the cache
        	if (logger.isLoggable(Level.FINEST))
                logger.log(Level.FINEST, "Creating new object: " + name);
            put(name, createObject(name));
            if (logger.isLoggable(Level.FINEST))
                logger.log(Level.FINEST, "After creating new object: " + name + "\n\tSize of cache: " + cacheIndex.size() + "\n\tSize of stale: " + _staleCache.size()
                		+ "\n\tmax size of cache should be : " + _cacheSize);
        }
        // The entry is looked up again after any refresh or put, because both replace the
        // CachedObject that was stored under this name.
        CachedObject<K,V> cachedObj = cacheIndex.get(name);
       	// Flag 1 marks a recent use for nonRCOfindEvictionCandidate, which moves such entries to
       	// the tail instead of choosing them.
       	cachedObj.setFlag(1);
        V obj =  cachedObj.getObject();
        // Each get opens the object once, raising its reference count, so the caller must call
        // close() later or it is never picked for eviction.
        if (obj instanceof ReferenceCountedObject) {
        	((ReferenceCountedObject)obj).open();
        } 
        return obj;
    }
    
    /**
     * Inserts the object 'name' into the cache.  Throws CacheException if
     * the name already exists.
     */
    public synchronized void put(K name, V obj) throws CacheException {
        if (cacheIndex.containsKey(name)) {
            Message msg = new Message("G0028E.CACHED_OBJECT_ALREADY_EXISTS"); //$NON-NLS-1$
            msg.addArgument(name);
            msg.addArgument(_cacheName);
            throw new ObjectExistsException(msg);
        }
        CachedObject<K,V> cachedObj = new CachedObject<K,V>(name, obj);
        // Reference counted objects never trigger eviction here, so the cache can grow past
        // cache.size with them; evict(), run from close(), trims it back later.
        if ((!(cachedObj.getObject() instanceof ReferenceCountedObject)) &&
        		(_cache.size() >= _cacheSize)) {
        	if (!printedCache) {
                printCache(_cache); // troubleshooting
        		printedCache = true;
        	}
            // find eviction candidate, remove
            int evictionIndex = findEvictionCandidate(_cache);
            // With -1 every entry is in use, and the new object is still added, going over the
            // size limit.
            if (evictionIndex >= 0) {
                CachedObject<K,V> oldCachedObj = _cache.get(evictionIndex);
                // The handler runs before destroy, while the evicted object is still in the cache.
                if (_evictionHandler != null) {
                	_evictionHandler.handle(oldCachedObj.getObject());
                }
                destroy(oldCachedObj.getName());
            }
        }
        if (cachedObj != null) {
            _cache.addLast(cachedObj);
            cacheIndex.put(name, cachedObj);
        }
    }

    /**
     * Refreshes the object 'name' from the cache.
     */
    public synchronized void refresh(K name) throws CacheException {
        if (logger.isLoggable(Level.FINEST))
            logger.log(Level.FINEST, "Starting refreshing of object: " + name);
        CachedObject<K,V> cachedObj = cacheIndex.get(name);
        // Refreshing an unknown name does nothing; it neither loads nor inserts.
        if (cachedObj != null) {
            destroy(name);
            // If the loader throws at this point, the old entry is already destroyed and the name
            // stays absent until the next get.
            put(name, createObject(name));
        }
        if (logger.isLoggable(Level.FINEST))
            logger.log(Level.FINEST, "end of refreshing of object: " + name);
    }
    /**
     * Replaces the object previously registered. If the object <em>name</em> did 
     * not exist in the ObjectCache, a new object is registered with the cache if
     * "insertIfNotExists" is <em>true</em>, otherwise nothing is changed.
     * @param name Object name to search in the ObjectCache
     * @param obj Object to be replaced
     * @param insertIfNotExists Indicator if the object does not exist.
     * @return boolean If true, obj is added or replaced
     * @throws CacheException
     */
    public synchronized boolean replace(K name, V obj, boolean insertIfNotExists) throws CacheException {
    	boolean objectReplaced = false;
    	
    	if (name == null) {
            Message msg = new Message("G0029E.CACHED_OBJECT_BAD_NAME"); //$NON-NLS-1$
            msg.addArgument(_cacheName);
            msg.addArgument("null"); //$NON-NLS-1$
            throw new CacheException(msg);
    	}
    	// Replacing swaps only the value: the old value is neither released nor handed to the
    	// eviction handler, and the flag and the age position in _cache stay as they were.
    	if (cacheIndex.containsKey(name)) {
    		// Found, so replace it.
            CachedObject<K,V> cachedObj = cacheIndex.get(name);
            cachedObj.setObject(obj);
            objectReplaced = true;
    	} else if (insertIfNotExists) {
    		put(name, obj);
    		objectReplaced = true;
    	}
    	return objectReplaced;
    }
    
    /**
     * Returns the name of all the contents of the cache. The caller should have knowledge of 
     * the keys, as they are stored as a Vector.
     */
    public synchronized Vector<K> getAllNames() {
        // A snapshot copy, so callers may iterate it while the cache changes.
        Vector<K> keyList = new Vector<K>();
        Enumeration<K> keys = cacheIndex.keys();
        while (keys.hasMoreElements() ) {
            keyList.add(keys.nextElement());
        }
        return keyList;
    }

    /**
     * Removes the object 'name' from the cache.  However, it is moved out of the main area of the cache
     * and placed in a stale area of the cache which can easily be checked once enough
     * additional entries have been added to the main cache.
     * The object gets destroyed and removed from the stale area of cache once the object's reference count get down to '0'.
     */
    public synchronized void destroy(K name) throws CacheException {
        // remove the cached object from the interim area of cache
        destroy(name, true);
    }

    /**
     * Remove the object 'name' from the cache.
     *
     * A reference counted object that is still in use is moved to the stale area.
     * When wait is false, stale objects of the same name that are no longer in use
     * are released and removed right away.
     */
    public synchronized void destroy(K name, boolean wait) throws CacheException {
        // remove the cached object from the interim area of cache
        if (cacheIndex.containsKey(name)) {
        	if(cacheIndex.get(name).getObject() instanceof ReferenceCountedObject) {
            // An unused object is released at once; one still in use goes to the stale area and is
            // released later by evict() or destroyStale.
            if(((ReferenceCountedObject)cacheIndex.get(name).getObject()).getReferenceCount() < 1) { //object not in use.
                release((ReferenceCountedObject)cacheIndex.get(name).getObject()); //destroy the object.
            }
            else { //object in use.
                CachedObject<K,V> cachedObj = cacheIndex.get(name);
                _staleCache.add(cachedObj);
            }
            // This sweep casts every stale entry to the search service wrapper, so with wait false
            // every object in the stale area must be of that type.
            if(!wait) { //get rid of all stale cached objects of this name with reference count less than 1.
                for(int i = 0; i < _staleCache.size(); i++) {
                    CachedObject<K,V> obj = _staleCache.get(i);
                    if(((SearchServiceImpl.ReferenceCountedSearchableWrapper)obj.getObject()).getSearchable().getID().equals(name)) {
                        if(((SearchServiceImpl.ReferenceCountedSearchableWrapper)obj.getObject()).getReferenceCount() < 1) {
                            //we can destroy this object.
                            release((ReferenceCountedObject)obj.getObject());
                            // Removing while counting up the index skips the next element; any
                            // stale entry missed here is left for evict() to release.
                            _staleCache.remove(obj);
                        }
                    }
                }
            }
        	}
            // Both reference counted and plain objects end up removed from the live list and the
            // index whatever the branch above did.
            CachedObject<K,V> cachedObj = cacheIndex.get(name);
            _cache.remove(cachedObj);
            cacheIndex.remove(name);
        }
    }

    /**
     * @return true if the cache currently has an object named <em>name</em>
     */
    public synchronized boolean contains(K name) {
        return cacheIndex.containsKey(name);
    }

    /**
     * @param loader the cacheLoader to call when object is not found in the cache
     */
    public synchronized void setCacheLoader(CacheLoader<K, V> loader) {
        _cacheLoader = loader;
    }

    /**
     * @param handler the CacheEvictionHandler
     */
    public synchronized void setEvictionHandler(CacheEvictionHandler<V> handler) {
        _evictionHandler = handler;
    }
    
    /**
     * Create an empty ObjectCache with the specified cacheSize
     */
    private void init()  {
        try {
            // A missing or non-numeric cache.size falls back to 100; no lower bound is checked, so
            // 0 or a negative size makes every plain put evict first.
            _cacheSize = Integer.parseInt(_cacheProps.getProperty("cache.size", Integer.toString(s_defaultCacheSize))); //$NON-NLS-1$
        } catch (NumberFormatException e) {
            _cacheSize = s_defaultCacheSize;
        }
        _cacheName = _cacheProps.getProperty("cache.name", "<Unknown>"); //$NON-NLS-1$ //$NON-NLS-2$
        _cache = new LinkedList<CachedObject<K,V>>();
        _staleCache = new LinkedList<CachedObject<K,V>>();
        // The expected size is used as the initial table capacity to limit rehashing.
        cacheIndex = new Hashtable<K,CachedObject<K,V>>(_cacheSize);
    }

    /**
     * Remove an element from the cache without checking
     */
    private void remove(K name) throws CacheException {
        _cache.remove(cacheIndex.get(name));
        cacheIndex.remove(name);
    }
    /**
     * Destroys all entries of the given version; entries still in use are moved to the stale area
     * and destroyed only once they are no longer in use.
     * */
    public synchronized void moveToStale(K name, long version) throws CacheException {
    	// Repeats until no entry of this version is left; each destroy removes the match from
    	// _cache, so the loop cannot pick the same index forever.
    	int evictionIndex = 0;
        do {
            // find eviction candidate, destroy
            evictionIndex = findEvictionCandidate(_cache, version);
            if (evictionIndex >= 0) {                                                                
                destroy(_cache.get(evictionIndex).getName());
            }
        } while ((evictionIndex >= 0));
    }

    /**
     * Evict the objects from the cache if the size is greater than max.
     *
     * check if there is objects which are open and hence cannot be
     * evicted
     */
    public synchronized void evict() throws CacheException {

        // evict objects if the size > max_size
        int evictionIndex = 0;

        // Stops once the cache is back at its size or when every remaining entry is still
        // referenced.
        while ((_cache.size() > _cacheSize) && (evictionIndex >= 0)) {

            // find eviction candidate, destroy
            evictionIndex = findEvictionCandidate(_cache);
            if (evictionIndex >= 0) {
                destroy(_cache.get(evictionIndex).getName());
            }
        }

        //check for stale entries in the cache and remove the stale entries which have reference count as 0
        //and leave the objects if in use( reference count is >= 1)

        evictionIndex = 0;
        // Ends when no stale entry has a zero reference count; with an empty stale list it does
        // not run.
        while (_staleCache.size() > 0 && evictionIndex >= 0) {
            evictionIndex = findEvictionCandidate(_staleCache);
            if (evictionIndex >= 0) {
                destroyStale(_staleCache.get(evictionIndex));
            }
        }
    }

    /**
     * Stale entries that are still referenced, or are not reference counted, are left where they
     * are.
     */
    private void destroyStale(CachedObject cachedObj) throws CacheException {
        if( (cachedObj.getObject() instanceof ReferenceCountedObject) &&
        		(((ReferenceCountedObject)cachedObj.getObject()).getReferenceCount() < 1) ) { //Object is not in use. Safe to destroy.
            release((ReferenceCountedObject)cachedObj.getObject());
            _staleCache.remove(cachedObj);
        }
    }
    
    /**
     * Any failure from release is rethrown as a CacheException that wraps the cause.
     */
    public void release(ReferenceCountedObject cachedObj) throws CacheException {
        try {
           	cachedObj.release();
        }
        catch (Exception e) {
            Message msg = new Message("G0031E.CACHE_OBJECT_LOAD_FAILURE"); //$NON-NLS-1$
            throw new CacheException(msg, e);
        }
    }
    
    public synchronized void close(ReferenceCountedObject cachedObj) throws CacheException {
        try {
        	// An IOException from close is only logged at FINEST, and eviction still runs
        	// afterwards.
        	cachedObj.close();
        } catch (IOException e) {
        	logger.log(Level.FINEST, "Unexpected exception during referencable close."); //$NON-NLS-1$
        }
        /**
         *  Items are just added to the cache w/o actually closing or destroying them until cache capacity is reached. Then,
         *  we run evict() to remove the needed number of items from the cache to reach it capacity again.
         */
        evict();
    }
    
    
    private V createObject(K name) throws CacheException {
        if (_cacheLoader == null) {
            Message msg = new Message("G0030E.NO_CACHE_LOADER_PROVIDED"); //$NON-NLS-1$
            msg.addArgument(_cacheName);
            throw new CacheException(msg);
        }
        V obj;
        try {
            obj = _cacheLoader.load(name);
        } catch (CacheException e1) {
            throw e1;
        } catch (Exception e) {
            Message msg = new Message("G0031E.CACHE_OBJECT_LOAD_FAILURE"); //$NON-NLS-1$
            msg.addArgument(name);
            msg.addArgument(_cacheName);
            throw new CacheException(msg, e);
        }
        // A loader may not return null: null would later look like a missing value, so it counts
        // as a load failure.
        if (obj == null) {
            Message msg = new Message("G0031E.CACHE_OBJECT_LOAD_FAILURE"); //$NON-NLS-1$
            msg.addArgument(name);
            msg.addArgument(_cacheName);
            throw new CacheException(msg);
        }
        return obj;
    }
    
    private void printCache(LinkedList<CachedObject<K,V>> cache) {
        StringBuffer sb = new StringBuffer();
        for (int i=0; i<cache.size(); i++) {
	    	CachedObject<K,V> obj = cache.get(i);
	    	if (i > 0) {
	    		sb.append(","); //$NON-NLS-1$
	    	}
	    	sb.append(obj.getName().toString());
        }
        logger.info("Cache contents: " + sb.toString()); //$NON-NLS-1$
    }

    /**
     * Return the index of the first (oldest) non-reference-counted object in the cache or of the
     * first reference counted object that has no references.
     */
    private int findEvictionCandidate(LinkedList<CachedObject<K,V>> cache) {
    	return findEvictionCandidate(cache, -1);
    }
    
    /**
     * Return the index of the first (oldest) object in the cache with the specified
     * version. With a version of zero or less, unreferenced objects are selected instead.
     * Objects that are not reference counted always match.
     */
    private int findEvictionCandidate(LinkedList<CachedObject<K,V>> cache, long version) {
    	for (int i = 0; i < cache.size(); i++) {
    		CachedObject<K,V> obj = cache.get(i);
    		// Plain objects have no reference count, so the first one found is chosen whatever the
    		// version.
    		if( !((obj.getObject()) instanceof ReferenceCountedObject)) { //non openable
    			return i;
    		}
    		if(version <= 0) {
	    		if(((ReferenceCountedObject)obj.getObject()).getReferenceCount() < 1) { //refCount of openable == 0.
	    			return i;
	    		}
    		} else {
    			if (((ReferenceCountedObject)obj.getObject()).getVersion() == version) {
	    			return i;
    			}
    		}
    	}
    	//no eviction candidate found.
    	return -1;
    }
    
    /**
     * Return the index of the first (oldest based on last update) non-open object in the cache,
     * moving recently used or referenced objects to the tail and clearing their flag.
     */
    private int nonRCOfindEvictionCandidate(LinkedList<CachedObject<K,V>> cache) {
        // This variant rotates the list while it scans and is never called in this class.
        int index = 0;
        int maxCount = cache.size();

        // Throws on an empty list, so callers must check the size first.
        CachedObject<K,V> obj = cache.get(0);

        while (((obj.getFlag() == 1) && !((obj.getObject()) instanceof ReferenceCountedObject) ) ||
        		  (((obj.getObject()) instanceof ReferenceCountedObject &&
        				  (obj.getFlag() == 1 || ((ReferenceCountedObject)obj.getObject()).getReferenceCount() > 0))) &&
        				  				index < maxCount) {

            cache.remove(index);
            obj.setFlag(0);
            cache.addLast(obj);
            if (++index < maxCount) {
                obj = cache.get(index);
            }
        }
        // index can only reach maxCount, never go past it, so this branch does not return -1; when
        // nothing qualifies the result is maxCount - 1.
        if (index > maxCount) {
            return -1;
        }
        return index - 1;
    }

    /**
     * Pairs a name with its value and the recent-use flag; identity matters because _cache.remove
     * finds the entry by equals.
     */
    private static class CachedObject<K,V> {
        private K  name;
        private V   obj;
        private int flag;

        public CachedObject(K name, V obj) {
            this.name = name;
            this.obj = obj;
            this.flag = 0;
        }

        public K getName() {
            return name;
        }

        public V getObject() {
            return obj;
        }

        public int getFlag() {
            return flag;
        }

        public void setFlag(int flag) {
            this.flag = flag;
        }
        
        public void setObject(V obj)  {
        	this.obj = obj;
        }
    }

    /**
     * Manual demo with a size of 10: the 11th and 12th distinct names evict the oldest plain
     * entries, foo1 and then foo2.
     */
    public static void main(String[] args) {
        Properties prop = new Properties();
        prop.setProperty("cache.size", "10"); //$NON-NLS-1$ //$NON-NLS-2$
        ObjectCache<String, String> oc = new ObjectCache<String, String>(prop);
        oc.setCacheLoader(
                new CacheLoader<String, String>() {
                    public String load(String name) {
                        System.out.println("didn't find "+name+", loading it..."); //$NON-NLS-1$ //$NON-NLS-2$
                        return name;
                    }
                });
        oc.setEvictionHandler(
                new CacheEvictionHandler<String>() {
                    public void handle(String name) {
                        System.out.println("evicting "+name); //$NON-NLS-1$
                    }
                });
        try {
        oc.get("foo1"); //$NON-NLS-1$
        oc.get("foo2"); //$NON-NLS-1$
        oc.get("foo3"); //$NON-NLS-1$
        oc.get("foo4"); //$NON-NLS-1$
        oc.get("foo5"); //$NON-NLS-1$
        oc.get("foo6"); //$NON-NLS-1$
        oc.get("foo7"); //$NON-NLS-1$
        oc.get("foo8"); //$NON-NLS-1$
        oc.get("foo9"); //$NON-NLS-1$
        oc.get("foo10"); //$NON-NLS-1$
        oc.get("foo11"); //$NON-NLS-1$
        oc.get("foo12"); //$NON-NLS-1$
        oc.get("foo12"); //$NON-NLS-1$
        oc.get("foo12"); //$NON-NLS-1$
        oc.get("foo9"); //$NON-NLS-1$
        oc.get("foo8"); //$NON-NLS-1$
        oc.get("foo3"); //$NON-NLS-1$
        oc.get("foo4"); //$NON-NLS-1$
        oc.destroy("foo8"); //$NON-NLS-1$
        oc.get("foo1"); //$NON-NLS-1$
        oc.get("foo8"); //$NON-NLS-1$
        // Destroying a name that is not cached does nothing and does not throw.
        oc.destroy("foo33"); //$NON-NLS-1$
        }
        catch (CacheException e) {
            System.out.println("got exception"+e); //$NON-NLS-1$
            e.printStackTrace();
        }
    }
}
