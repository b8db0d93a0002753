package com.ibm.es.nuvo.search.query.history;

import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.es.nuvo.inyo.NamedDefaultThreadFactory;
import com.ibm.es.nuvo.inyo.search.QueryHistoryKey;
import com.ibm.es.nuvo.inyo.search.QueryHistoryObject;
import com.ibm.es.nuvo.search.QueryMonitor;

import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class ContinuationQueryHistoryDataProvider {

	private static final Logger s_logger = Logger.getLogger(ContinuationQueryHistoryDataProvider.class.getName());

/*****************************************************************************\
I:   NuvoSearch's Continuation Query History Cache Data Provider
\*****************************************************************************/

	/** singleton Continuation Query History Cache Data Provider instance **/
	private static volatile ContinuationQueryHistoryDataProvider continuesQueryHistoryDataProvider = null;
	private static final Object classLock = new Object();

	/**
	 * this is the actual cache between Continuation Query History Key and
	 * Continuation Query History object
	 */
	private ConcurrentHashMap<QueryHistoryKey, QueryHistoryObject> mapKeysToQueryHistory = new ConcurrentHashMap<QueryHistoryKey, QueryHistoryObject>();

	/** the maximum number of item in the cache **/
	private static long maxSize;
	private static final long  MAX_SIZE_DEFAULT =   10000;

	/**
	 * the precent of items to discard from the cache once eviction is called
	 *
	 */
	private static final int evictPrecentage = 10; //10%

	private static ScheduledExecutorService scheduler = null;
	private static final Runnable evictCahce =  new Runnable() {
		public void run() {

			// Reads the singleton directly; the task is scheduled only after the instance is
			// assigned in getInstance, so it is not null here.
			int size = continuesQueryHistoryDataProvider.mapKeysToQueryHistory.size();
			if (size>= maxSize)
			{
				// Throwables are caught so a failed run does not cancel the fixed-rate schedule,
				// which stops on any uncaught exception.
				try
				{
					continuesQueryHistoryDataProvider.evictCache(evictPrecentage);
				}
				catch (Throwable t)
				{
					t.printStackTrace();
				}
			}
			else
			{
				s_logger.fine("evictCache Not Called since didnt reach limit - currentSize:"+ size);
			}
		}
	};

	/**
	 * get ECMTS continuation query history cache status
	 * @return status
	 */
	public static String getStatus()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("ECMTS CONTINUATION QUERY HISTORY STATUS");
		sb.append("\n------------------------\n");

		if (continuesQueryHistoryDataProvider == null)
		{
			sb.append("\r\n");
			sb.append("    ContinuationQueryHistoryDataProvider was not initilaized");
		}
		else
		{
			sb.append("\r\n");
			sb.append("    ContinuationQueryHistoryDataProvider was initilaized");
			sb.append("\r\n").append("    ContinuationQueryHistoryDataProvider max cache Size :").append(maxSize);

			if (continuesQueryHistoryDataProvider.mapKeysToQueryHistory != null)
			{
				sb.append("\r\n").append("    ContinuationQueryHistoryDataProvider current cache Size :").append(continuesQueryHistoryDataProvider.mapKeysToQueryHistory.size());
				// The key set view is weakly consistent, so entries may be added or evicted while
				// this status is built.
				Set<QueryHistoryKey> keySet = continuesQueryHistoryDataProvider.mapKeysToQueryHistory.keySet();

				Iterator<QueryHistoryKey> iterator = keySet.iterator();
				while (iterator.hasNext())
				{
					QueryHistoryKey queryHistoryKey = iterator.next();
					sb.append("\r\n").append("    ContinuationQueryHistoryDataProvider key: ").append(queryHistoryKey.toString());

					QueryHistoryObject obj = continuesQueryHistoryDataProvider.mapKeysToQueryHistory.get(queryHistoryKey);
					if (obj != null)
						sb.append(", NumberOfResultsFound=" +obj.getNumberOfResultsFound() + ", ResultsExahusted=" + obj.isResultsExahusted());
				}
			}
			else
			{
				sb.append("\r\n");
				sb.append("    ContinuationQueryHistoryDataProvider current cache was not initilaized properly");
			}
		}
		return sb.toString();
	}

	/**
	 * get the singleton instence of the Continuation Query History cache
	 * responsable to hold the results of previously run continuation queries
	 * @return  the relevant ContinuationQueryHistoryDataProvider cache object
	 */
	public static ContinuationQueryHistoryDataProvider getInstance()
	{
		if (continuesQueryHistoryDataProvider == null) {
			synchronized (classLock) {
				if (continuesQueryHistoryDataProvider == null) {
					// A null, zero or negative configured value falls back to MAX_SIZE_DEFAULT.
					Long queryHistoryMaxItemsVal = CFG.System().getQueryHistoryMaxItems();
					if (queryHistoryMaxItemsVal != null && queryHistoryMaxItemsVal > 0)
						maxSize = queryHistoryMaxItemsVal; 
					else
						maxSize = MAX_SIZE_DEFAULT; 

				    QueryMonitor.cqcMaxSize.set(maxSize); 

					// The instance is assigned before the scheduler starts, so the first run one
					// minute later sees it.
					continuesQueryHistoryDataProvider  = new ContinuationQueryHistoryDataProvider();

					//start by default eviction scheduler - will take action every 1 minute
					scheduler = Executors.newScheduledThreadPool(1,  new NamedDefaultThreadFactory("Continues Query History Data Provider Eviction Thread"));
					// First run after 1 minute, then every minute; the single thread never runs
					// two evictions at once.
					scheduler.scheduleAtFixedRate(evictCahce, 1, 1,  TimeUnit.MINUTES);
				}
			}
		}
		return continuesQueryHistoryDataProvider;
	}

	/**
	 * add  Query History data to cache
	 * @param queyObj - the query history data obj to cache
	 */
	public void addQueryHistory (QueryHistoryObject queyObj)
	{
	    QueryMonitor.cqcItemsAdded.incrementAndGet(); 

		// A new object with an equal key replaces the earlier one.
		mapKeysToQueryHistory.put(queyObj.getKey(), queyObj);

	    QueryMonitor.cqcCurrentSize.set(mapKeysToQueryHistory.size()); 
	}

	/**
	 * get Continuation Query History object from cache if exist.
	 * @param collection - the collection for which the query shoud be triggered
	 * @param text - the expected query string
	 * @param lastResultIndex - the last index from which the query is triggered
	 * @return  the query history object from cache OR null object exist
	 */
	public QueryHistoryObject getQueryHistory(String collection, String text, int lastResultIndex)
	{
		QueryHistoryKey key = new QueryHistoryKey(collection, text, lastResultIndex);
		// The check and the get are separate calls, so an eviction in between can make a counted
		// hit return null.
		if (mapKeysToQueryHistory.containsKey(key) == false)
		{
		    QueryMonitor.cqcCacheMiss.getAndIncrement();
			return null;
		}

	    QueryMonitor.cqcCacheHit.getAndIncrement();
		return mapKeysToQueryHistory.get(key);
	}

	/**
	 * flush a specific precent of the cache storage using scheduled task
	 * will flush precent of 10%
	 * @param precentToRemove the precent of items to discard from the cache
	 *
	 */
	public void evictCache(int precentToRemove)
	{
	    QueryMonitor.cqcEvictExecCount.incrementAndGet(); 

	    long startTm = System.nanoTime(); 

		int size = mapKeysToQueryHistory.size();
	    // The target keeps 90% of maxSize, so with maxSize 10000, size 10050 and 10 percent this
	    // removes 10050 - 9000 = 1050 items; the long result is clamped to int below.
	    long numItemsToRemoveLong = size - maxSize * (100 - precentToRemove) / 100; 
		int numItemsToRemove = Integer.MAX_VALUE; 
		if (numItemsToRemoveLong < numItemsToRemove)
		    numItemsToRemove = (int)numItemsToRemoveLong; 

		s_logger.info("evictCache Start - currentSize:"+ mapKeysToQueryHistory.size() +" items to remove :" + numItemsToRemove);

		Comparator<CacheEvictDs> comparator = new Comparator<CacheEvictDs> () {

			public int compare(CacheEvictDs o1, CacheEvictDs o2) {

				if (o1 == o2)
				{
					return 0;
				}
				if (o1 == null)
				{
					return -1;
				}
			    if (o2 == null)
			    {
			    	return 1;
			    }
				// Reversed date order puts the newest entry at the head, so the queue acts as a
				// max-heap holding the oldest candidates seen so far.
				return o1.getDateTime().compareTo(o2.getDateTime()) * -1;
			}
		};

	    // PriorityQueue rejects an initial capacity below 1, so numItemsToRemove must be positive
	    // here; the scheduled task only calls this once size has reached maxSize.
	    PriorityQueue<CacheEvictDs> proirityQueueToEvict = new PriorityQueue<CacheEvictDs> ( numItemsToRemove  ,comparator);
		Set<QueryHistoryKey> keySet = mapKeysToQueryHistory.keySet();
		for (QueryHistoryKey queryHistoryKey : keySet) {
			QueryHistoryObject curQueryHistoryObject = mapKeysToQueryHistory.get(queryHistoryKey);
			if (curQueryHistoryObject == null)
		    {
		    	continue; //should never be true - just make sure that key has no values
		    }

			Date dateTime =  curQueryHistoryObject.getDateTime();
			// Once the queue holds numItemsToRemove entries, an older entry replaces the newest
			// one at the head; a null date on either side also forces the swap.
			if (proirityQueueToEvict.size() == numItemsToRemove)
			{
				CacheEvictDs peek = proirityQueueToEvict.peek();
				Date topDateTime = peek.getDateTime();
				if ((topDateTime == null) || (dateTime == null) || (topDateTime.compareTo (dateTime) > 0))
				{
					proirityQueueToEvict.poll();
					proirityQueueToEvict.add(new CacheEvictDs(queryHistoryKey, dateTime));
				}

			}
			else
			{
				proirityQueueToEvict.add(new CacheEvictDs(queryHistoryKey, dateTime));
			}
		}

		// remove all  from cache
		Iterator<CacheEvictDs> iteratorKeysToRemove = proirityQueueToEvict.iterator();
		while (iteratorKeysToRemove.hasNext()) {
			CacheEvictDs next = iteratorKeysToRemove.next();
			mapKeysToQueryHistory.remove(next.key);
		    QueryMonitor.cqcItemsRemoved.incrementAndGet(); 			
		}
		s_logger.info("evictCache Finished - currentSize:"+ mapKeysToQueryHistory.size());

	    QueryMonitor.cqcTimeInEvict.addAndGet( System.nanoTime() - startTm );
	}

	/**
	 * Pairs a key with its timestamp for ordering during eviction; equality includes the outer
	 * instance.
	 */
	private class CacheEvictDs
	{
		private QueryHistoryKey key;
		private Date dateTime;

		public CacheEvictDs(QueryHistoryKey key, Date dateTime)
		{
			setKey(key);
			setDateTime(dateTime);
		}


		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			result = prime
					* result
					+ getOuterType().hashCode();
			result = prime * result
					+ ((dateTime == null) ? 0 : dateTime.hashCode());
			result = prime * result + ((key == null) ? 0 : key.hashCode());
			return result;
		}


		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			CacheEvictDs other = (CacheEvictDs) obj;
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (dateTime == null) {
				if (other.dateTime != null)
					return false;
			} else if (!dateTime.equals(other.dateTime))
				return false;
			if (key == null) {
				if (other.key != null)
					return false;
			} else if (!key.equals(other.key))
				return false;
			return true;
		}


		private void setKey(QueryHistoryKey key) {
			this.key = key;
		}

		private Date getDateTime() {
			return dateTime;
		}

		private void setDateTime(Date dateTime) {
			this.dateTime = dateTime;
		}

		private ContinuationQueryHistoryDataProvider getOuterType() {
			return ContinuationQueryHistoryDataProvider.this;
		}
	}

}
