/*
 * Keeps one process-wide service that hands out reference-counted searchables per collection
 * through a SearchableCache, loading them with SearchableLoader on a miss. Each loaded searchable
 * registers a SearcherVersionLock in the watchdog list and writes its .wdg file. A background
 * SearcherWatchDog thread polls that list each pulse. When a lock file can be deleted, the
 * watchdog refreshes the cache entry for that path and version, then evicts and cleans the cache.
 * Refreshes also arrive from factory creation events through update, and from queued requests that
 * the watchdog drains at the end of each pass.
 */
package com.ibm.es.nuvo.search;

import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.es.nuvo.cache.CacheEvictionHandler;
import com.ibm.es.nuvo.cache.CacheException;
import com.ibm.es.nuvo.cache.CacheLoader;
import com.ibm.es.nuvo.cache.IndexerCache;
import com.ibm.es.nuvo.cache.SearchableCache;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.common.search.ReferenceCountedObject;
import com.ibm.es.nuvo.indexer.SearcherVersionLock;
import com.ibm.es.nuvo.inyo.util.InyoUtil;
import com.ibm.es.nuvo.inyo.util.OOMEShutDown;
import com.ibm.es.nuvo.util.threadpool.TaskEventListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.store.AlreadyClosedException;

/**
 * Search service implementation.
 */
public class SearchServiceImpl implements TaskEventListener
{
	private static final String copyright = "Examplesoft Confidential OCO Source Materials " +
        "\u00A9 Copyright Examplesoft Inc. 2006, 2012."+
        "   US Government Users Restricted Rights - Use, duplication or disclosure restricted by "+
        "GSA ADP Schedule Contract with Examplesoft Inc.";

	private static String s_className = SearchServiceImpl.class.getName();
	private static final Logger s_logger = Logger.getLogger(s_className);

	private SearchableCache activeSearchables;
	private static SearchServiceImpl searchService;
	private static SearchableFactory searchableFactory;
	/**
	 * Synchronized so concurrent first calls build only one instance, and so the constructor
	 * starts only one watchdog thread.
	 */
	public static synchronized SearchServiceImpl getInstance()
	{
		if (searchService == null)
		{
			searchService = new SearchServiceImpl();
		}
		return searchService;
	}
	
	/**
	 * When avoidIndexRefreshInterval is true, the IndexerCache sweep runs first and the entry is
	 * fetched with getNew instead of get. Either way the wrapper comes from the cache, and callers
	 * hand it back through putSearchable, or through putErroneousSearchable after a failure.
	 */
	public ReferenceCountedSearchableWrapper getSearchable(String collectionId, boolean avoidIndexRefreshInterval) throws CacheException
	{
		ReferenceCountedSearchableWrapper s = null; 
		
		if (avoidIndexRefreshInterval){
			// sweep IndexerCache first, as it uses the same .wdg mechanism
			IndexerCache.getInstance().sweepCache(false, true); 
		}
		
		if (avoidIndexRefreshInterval){
			s = (ReferenceCountedSearchableWrapper) activeSearchables.getNew(collectionId);
		}else {
			s = (ReferenceCountedSearchableWrapper) activeSearchables.get(collectionId);
		}
		return s;
	}
	
	/**
	 * put the searchable
	 * @param s
	 * @throws ExtendedException
	 */
	public synchronized void putSearchable(ReferenceCountedObject s) throws ExtendedException
	{
		activeSearchables.close(s);
	}
	
	/**
	 * Releases a &quot;bad&quot; searchable instance back to the cache.
	 * @param s
	 * @param name
	 */
	public synchronized void putErroneousSearchable(ReferenceCountedObject s, String name)
	{
		activeSearchables.closeOnError(s, name);
	}
	
    /* (non-Javadoc)
     * @see com.ibm.es.nuvo.util.threadpool.TaskEventListener#update(java.lang.Object)
     */
	public synchronized void update(Object event)
	{
		// Only creation events that carry a searchable do any work, so a failed warmup, which
		// reports a null searchable, is ignored. The event's searchable is not stored; it only
		// prompts refreshOnDemand for its collection.
		if ( (event != null) &&  (event instanceof SearchableFactory.AsyncSearchableCreationEvent))
		{
			SearchableFactory.AsyncSearchableCreationEvent evt = (SearchableFactory.AsyncSearchableCreationEvent) event;
			SearchableImpl searchable = evt.getSearchable();
			String collectionId = evt.getCollectionId();
			if (searchable != null)
			{
				
				try {
					//Refresh (evict/reload) the corresponding entry in Searchable Cache, if exists
					activeSearchables.refreshOnDemand(collectionId);
				} catch (Exception e) {
					Message msg = new Message("S0024E.SEARCHABLE_MATERIALIZATION_FAILED");
					msg.addArgument(collectionId);
					ExtendedException ee = new ExtendedException(msg,e);
					s_logger.log(Level.SEVERE, ee.getFormattedText(true));
				}
			}
		}
	}

	public synchronized void drop(String collectionId) {
		//Forcefully removes the corresponding entry from Searchable Cache,(if exists)
		activeSearchables.destroy(collectionId, false);
	}
	
	/**
	 * Unlike update, this rethrows any failure, wrapped in an ExtendedException that carries the
	 * collection id.
	 */
	public synchronized void refresh(String collectionId) throws ExtendedException
	{
		try {
			activeSearchables.refreshOnDemand(collectionId);
		} catch (Exception e) {
			Message msg = new Message("S0025E.SEARCHABLE_DROP_FAILED");
			msg.addArgument(collectionId);
			throw new ExtendedException(msg, e);
		}
	}
	
    /**
     * Updates last use time for a searchable.
     * @param collectionId
     * @return true if last use time is updated successfully.
     */  
	public boolean updateLastUseTime(String collectionId)
	{
		return activeSearchables.updateLastUseTime(collectionId);
	}
	
	/**
	 * Adds one line with the collection id and reference count, then one line per thread name
	 * recorded by open. Does nothing unless the static debug flag is set, which is also the only
	 * case in which wrappers record threads.
	 */
	private void getSearchableDebugInfo(ReferenceCountedSearchableWrapper searchable, ArrayList<String> msgs, String label)
	{
		if (debug)
		{
			String name = searchable.getSearchable().getCollectionInfo().getID();
			msgs.add("Dump for " + label + " searchable " + name + ", refCount=" + searchable.getReferenceCount());
			Hashtable<String, Thread> threadInfo = searchable.getThreadInfo();
			Enumeration<String> keyEnum = threadInfo.keys();
			while (keyEnum.hasMoreElements())
			{
				String key = keyEnum.nextElement();
				String msg = "\t> Thread(" + key + ") has open searchable for collection " + name;
				msgs.add(msg);
			}
		}
	}
	
	private void debugOut(String msg)
	{
		// Prefixes the current thread id so interleaved output from several threads can be told
		// apart.
		System.out.println("(" + Thread.currentThread().getId() + "):" + msg);
	}
	
	/**
	 * Background loop that turns deleted .wdg files and queued requests into cache refreshes, then
	 * evicts and cleans the cache once per pulse.
	 */
	final class SearcherWatchDog implements Runnable
	{
	    /**
	     * Read once when the watchdog is built, so later changes to the configured pulse don't
	     * affect the running loop.
	     */
	    private long SEARCHER_PULSE  = CFG.System().getSearchablesMaintenancePulseMS().intValue();// maintenance interval in ms
	    /**
	     * Copy-on-write, so the loader and release can add and remove locks while run iterates
	     * over a snapshot without a ConcurrentModificationException.
	     */
	    CopyOnWriteArrayList<SearcherVersionLock> wdgs = new CopyOnWriteArrayList<SearcherVersionLock>();
        /**
         * Guarded by its own monitor, not the service's, so threads queuing requests don't wait on
         * synchronized cache operations.
         */
        ArrayList<String> checkFreshRequstCollectionList = new ArrayList<String>();
	    @Override
		public void run() {
	        String cacheState = null;
			// Never exits: every Throwable except OutOfMemoryError is logged, and the next pulse
			// proceeds.
			while (true)
			{	
				try {
					// Delete version.wdg file, and sweep cache, after Indexer delete/refresh indexReader
					boolean searchersMoved = false;
				    SearcherVersionLock indexVersionLock = null;
				    for (Iterator<SearcherVersionLock> iterator = wdgs.iterator(); iterator.hasNext();) {
				        indexVersionLock = iterator.next();
						try {
							// Existence is checked first, so a missing file is not reported as a
							// failed delete.
							boolean versionLockerFileExisted = indexVersionLock.getVersionLockerFile().exists();
							boolean bFileDeleted = false ;
							if (versionLockerFileExisted)
							{
							    bFileDeleted = indexVersionLock.getVersionLockerFile().delete();
							}
							if (bFileDeleted) 
							{
								if (s_logger.isLoggable(Level.FINER)) {
									s_logger.log(Level.FINER, "Deleting versionLockerFile, it is in use by searcher and candidate for deletion: " + indexVersionLock.getVersion()+ " "+indexVersionLock.getVersionLockerFile().getAbsolutePath());
								}
					            // A successful delete is the signal to refresh the cache entry for
					            // this lock's path and version.
					            activeSearchables.refreshOnDemand(indexVersionLock.getPathCollection(), indexVersionLock.getVersion());       
							    searchersMoved = true; 
							}  else {
								if (versionLockerFileExisted) {
									s_logger.log(Level.WARNING, "Failed to delete versionLockerFile "+ indexVersionLock.getVersion() + " " + indexVersionLock.getVersionLockerFile().getAbsolutePath());
								}
								if (s_logger.isLoggable(Level.FINER)) {
									s_logger.log(Level.FINER, indexVersionLock.getVersionLockerFile().getAbsolutePath() + ": versionLockerFileExisted="+ versionLockerFileExisted+ ", indexVersionLock.getVersionLockerFile().delete()="+ bFileDeleted);
								}
							}
						} catch (Exception ecp) {
							// A failure on one lock is logged and the loop moves on to the next
							// lock.
							s_logger.log(Level.WARNING, "Failed to delete versionLockerFile " 
											+ indexVersionLock.getVersionLockerFile().getAbsolutePath()
											+": "
											+ ExtendedException.getFormattedText(ecp));
						}							
					}
					// Eviction runs at most once per pulse, after all locks are checked, and only
					// if at least one refresh was triggered; cleanUp and checkFreshness run on
					// every pass.
					if (searchersMoved){
						activeSearchables.evict();
					}
					activeSearchables.cleanUp();
				    checkFreshness();	// check fresh request for existing searchable
					
					
				} catch (OutOfMemoryError oome) {
	                // Out-of-memory is not absorbed like other errors but handed to the shutdown
	                // routine.
	                OOMEShutDown.shutDown(oome);
				} catch (Throwable e) {					
					s_logger.log(Level.SEVERE, "Unexpected exception " + ExtendedException.getFormattedText(e));
					
				}
				finally
				{
					try
					{
						 if (s_logger.isLoggable(Level.FINER))
						 {
							 cacheState = activeSearchables.getNonEmptyCacheStatus();
							 if (cacheState != null && !cacheState.equals("")){
								 s_logger.log(Level.FINER, cacheState);		
							 }
						 }
						
		                 Thread.sleep(SEARCHER_PULSE);
					}
					catch (InterruptedException ie)
					{
						
						// The interrupt is swallowed and the loop continues with its next pass.
						Thread.interrupted();
					}
				}
			}
		}
        /**
         * Copies and clears the queue under its lock, then refreshes outside the lock so new
         * requests can be queued meanwhile. Duplicates are refreshed once per occurrence: queued
         * A, B, A gives three refreshes. A failed refresh is logged and the rest still run.
         */
        private void checkFreshness() {
            ArrayList<String> currentCollectionList = null;
            synchronized (checkFreshRequstCollectionList) {
                currentCollectionList = new ArrayList<String>(checkFreshRequstCollectionList);
                checkFreshRequstCollectionList.clear();   
            }
            
            for (String collection : currentCollectionList) {
                try {
                    activeSearchables.refreshOnDemand(collection);
                } catch (CacheException e) {
                    s_logger.log(Level.SEVERE, "Failed to refresh searchable in Searchable Cache from collection: "+collection + " " +ExtendedException.getFormattedText(e));
                }
            }
            
        }
        /**
         * Only queues the id; the refresh happens at the watchdog's next pass.
         */
        public void addRefreshRequest(String collectionId) {
            synchronized (checkFreshRequstCollectionList) {
                checkFreshRequstCollectionList.add(collectionId);
            }
        }
		
	}
	
	private static boolean debug = false;
    private SearcherWatchDog swdg;

	/**
	 * Wraps a SearchableImpl with an atomic reference count, raised by open and lowered by close,
	 * and with the index reader version read when the wrapper is built.
	 */
	public  class ReferenceCountedSearchableWrapper implements ReferenceCountedObject {
	    private AtomicInteger refCount = new AtomicInteger(0);
	    private long creationDate;
	    private long version;
	    private SearchableImpl searchable;
	    private Hashtable <String, Thread> threads;

	    public ReferenceCountedSearchableWrapper (SearchableImpl s)
	    {
	        searchable = s;
	        // Taken once; later changes to the reader do not update this field.
	        version = searchable.getTextIndexSearcher().getIndexReader().getVersion();
	        creationDate = System.currentTimeMillis();
	        // Thread tracking is fixed at construction: with debug off, threads stays null and
	        // open and close skip it.
	        if (debug)
	        {
	            threads = new Hashtable<String, Thread>();
	        }
	    }

	    public SearchableImpl getSearchable ()
	    {
	        return searchable;
	    }

	    public void open ()
	    {
	        if (threads != null)
	        {
	            Thread thread = Thread.currentThread();
	            // Keyed by thread name, so two threads sharing a name occupy one entry, and the
	            // first close by either one removes it.
	            threads.put (thread.getName(), thread);
	        }
	        refCount.incrementAndGet();
	    }

	    public void close ()
	    {
	        refCount.decrementAndGet();
	        if (threads != null)
	        {
	            Thread thread = Thread.currentThread();
	            threads.remove(thread.getName());
	        }
	    }
	    
	    /**
	     * Removes the watchdog lock equal to one rebuilt with the loader's path rule (collection
	     * id unless system property pp is set, else text path) and the reader's current version,
	     * then destroys the searchable. If the reader is already closed, the removal is skipped
	     * with a log entry, but destroy still runs.
	     */
	    public void release () throws IOException
	    {
	        try {
	            swdg.wdgs.remove(new SearcherVersionLock(System.getProperty("pp")==null ? searchable.collectionId : searchable.textPath, searchable.getTextIndexSearcher().getIndexReader().getVersion()));
			} catch (AlreadyClosedException ace) {
			    s_logger.log(Level.SEVERE, "Indexer on collection: "+ searchable.collectionId + " was alreday closed " + ExtendedException.getFormattedText(ace, true));
			}
	        searchable.destroy();
	    }

	    public long getReferenceCount ()
	    {
	        return refCount.get();
	    }

	    public long getVersion ()
	    {
	        return version;
	    }

	    public Hashtable <String, Thread> getThreadInfo ()
	    {
	        return threads;
	    }
	    
	    /** 
	     * Inform caller whether searchable must be refreshed.
	     */    
	    public boolean toRefresh (boolean mustBeFresh){
	       return this.toRefresh(mustBeFresh, false);
	    }
	    /**
	     * An IOException during the check is logged and treated as no refresh needed, so callers
	     * keep the current searchable.
	     */
	    public boolean toRefresh (boolean mustBeFresh, boolean requestToRefresh)
	    {
	    	boolean requiresRefresh=false;
	    	
	        try {
				requiresRefresh = searchable.refreshRequired(mustBeFresh, requestToRefresh);
			} catch (IOException e) {
				 s_logger.log(Level.WARNING, "Failed to check Searchable refreshness: " + ExtendedException.getFormattedText(e));
			}
			if (requiresRefresh)
			{	
				if (s_logger.isLoggable(Level.FINE)) {
					s_logger.log(Level.FINE, "The following searchable needs to be refreshed: "+searchable.getCommitStatus()+" (Called with mustBeFresh="+mustBeFresh+",requestToRefresh="+requestToRefresh+").");
				}					
			}
	        return requiresRefresh;
	    }
	}
	
	/**
	 * Cache-miss path: builds the wrapper, registers its version lock with the watchdog, then
	 * writes the .wdg file. A failed file write is only logged and the searchable is still
	 * returned; the lock stays registered, and the watchdog skips it while no file exists.
	 */
	private class SearchableLoader implements CacheLoader {

		@Override
		public Object load(Object collectionId) throws CacheException {
			ReferenceCountedSearchableWrapper searchable = null;
            try
            {
            	searchable = new ReferenceCountedSearchableWrapper(searchableFactory.createSearchable((String)collectionId));
            	// add to watch dog list
				SearcherVersionLock svl = new SearcherVersionLock(System.getProperty("pp")==null ? searchable.getSearchable().collectionId :  searchable.getSearchable().textPath, searchable.getSearchable().getTextIndexSearcher().getIndexReader().getVersion());
				swdg.wdgs.add(svl);
				// create wdg
				try {
					svl.writeToFile();
					if (s_logger.isLoggable(Level.FINE))
					{
						s_logger.log(Level.FINE, "Search versionLockerFile created: "+svl.getVersionLockerFile().getAbsolutePath());
					}						
				} catch (Exception e) {
					s_logger.log(Level.WARNING, "Search versionLockerFile cannot be created "+svl.getVersionLockerFile().getAbsolutePath()+": "+ExtendedException.getFormattedText(e));
				}
            }
           catch (ExtendedException ee)
           {
               // Both catch branches wrap the failure in a CacheException with the same message
               // key and the collection id.
               Message msg = new Message ("S0003E.SEARCHABLE_LOAD_FAILURE");
               msg.addArgument(collectionId);
               throw new CacheException(msg,ee);
           }
			catch(Exception e){
				Message msg = new Message ("S0003E.SEARCHABLE_LOAD_FAILURE");
				msg.addArgument(collectionId);
				throw new CacheException(msg,e);
			}
			return searchable;
		}		
	}

	/**
	 * Eviction handler that forces the evicted entry out through drop; any failure is logged, not
	 * rethrown.
	 */
	private class SearchableUnloader implements  CacheEvictionHandler {

		@Override
		public void handle(Object searchable) {

			ReferenceCountedSearchableWrapper s = (ReferenceCountedSearchableWrapper)searchable;
			SearchableImpl searchableImpl = s.getSearchable();
			try
            {
                drop(searchableImpl.getCollectionInfo().getID());
            }
            catch(Exception e)
            {
                Message msg = new Message ("S0009E.SEARCHABLE_UNLOAD_FAILURE");
                msg.addArgument(searchableImpl.getCollectionInfo().getID());
                ExtendedException ee = new ExtendedException(msg,e);
                s_logger.log(Level.SEVERE, ee.getFormattedText(true));
            }
		}		
	}
	
 	/**
 	 * Connects the cache singleton to a SearchableLoader and registers this service as a factory
 	 * listener so warmup events reach update. It then starts the watchdog thread. swdg is set
 	 * before the thread starts, and both the loader and release read it.
 	 */
 	private SearchServiceImpl()
 	{
 	    activeSearchables = SearchableCache.getInstance();
		activeSearchables.setCacheLoader(new SearchableLoader());
		searchableFactory = SearchableFactory.getInstance();
		searchableFactory.addListener(this);
	     //searcherwatchdog: watch .wdg file to refresh searcher
        swdg = new SearcherWatchDog();
        new Thread(swdg, "SearcherWatchDog").start();
	}
 	
    /**
     * Queues the collection for the watchdog's next pass instead of refreshing on the calling
     * thread.
     */
    public void addRefreshRequest(String collectionId) {
        swdg.addRefreshRequest(collectionId);
    }

    /**
     * Probes whether pathCollection allows writing, reading and deleting a file named from this
     * server's identifier plus _test.wdg. Each step runs even if an earlier one failed, and any
     * exception makes the result false. For example, in a read-only directory the write fails, the
     * read of the missing file fails too, and false is returned.
     */
    public static boolean testWdgLock(String pathCollection)
    {
        OutputStreamWriter versionLockerWriter = null;
        InputStreamReader versionLockerReader = null;
        String serverPrefix = InyoUtil.getIdentifier();
        File versionLockerFile =new File(pathCollection,serverPrefix+"_test.wdg"); ;
        boolean success = true;
        //write
        try
        {
            versionLockerWriter = new OutputStreamWriter(new FileOutputStream(versionLockerFile),"UTF-8");
            versionLockerWriter.write("I can write!");
            if (s_logger.isLoggable(Level.FINER))
            {
                s_logger.log(Level.FINER, "test versionLockerFile created: "+versionLockerFile);
            }   
        }catch (Exception e)
        {
            success = false;
            s_logger.log(Level.SEVERE, "test versionLockerFile cannot be created "+versionLockerFile);
        }
        finally
        {
            if (versionLockerWriter!=null){
                try {
                    versionLockerWriter.close();
                } catch (IOException e) {
                }
            }
        }
        //read
        try
        {
            versionLockerReader = new InputStreamReader(new FileInputStream(versionLockerFile),"UTF-8");
            // Reads a single character; the content is not compared with what was written.
            versionLockerReader.read();
            
        }catch (Exception e)
        {
            success = false;
            s_logger.log(Level.SEVERE, "test versionLockerFile cannot be read "+versionLockerFile);
        }finally
        {
            if (versionLockerReader!=null){
                try {
                    versionLockerReader.close();
                } catch (IOException e) {
                }
            }
        }
        //delete
        try
        {
            // Only an exception thrown here counts as failure; the boolean returned by delete is
            // not consulted.
            versionLockerFile.delete();
        }catch (Exception e)
        {
            success = false;
            s_logger.log(Level.SEVERE, "test versionLockerFile cannot be deleted "+versionLockerFile);
        }
        return success;
    }

    
}
