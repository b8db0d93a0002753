package com.ibm.es.nuvo.cache;

import com.ibm.es.nuvo.inyo.search.QueryParameters;
import com.ibm.es.nuvo.inyo.util.SelectivityInfo;
import com.ibm.es.nuvo.logging.XMLLogRecordFormatter;
import com.ibm.es.nuvo.search.QueryMonitor;
import com.ibm.es.nuvo.search.SearchServiceImpl;
import com.ibm.es.nuvo.util.AtomicDouble;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A QueryCacheObject is one object in the {@link QueryCache}, which represents
 * a search query together with its result buffer or selectivity information,
 * timing, size and request statistics.
 */
public class QueryCacheObject {
	
	private static final Logger s_logger = Logger.getLogger(QueryCacheObject.class.getName());
    /**
     * The size charged for an entry that holds only selectivity information and no result buffer.
     */
    public static final long SELECTIVITY_INFO_SIZE = 8L;
    
    /**
     * Factor by which the weight of the most recent use of a query cache object grows.
     */
    private static final double WEIGHT_INCREASE_BOOST = 1.001;
    
    /**
     * Current weight of the most recent use of a query cache object.
     */
    private static AtomicDouble currentWeightIncrease = new AtomicDouble(1);
    
    private QueryParameters queryParameters;
    private CacheResultBuffer buffer;
    private long lastUseTime;
    private long createTime;
    private long executeTime;
    private long sizeBytes;
    private SelectivityInfo selectivityInfo;
    private AtomicBoolean finished;
    private AtomicBoolean error = new AtomicBoolean(false);
    private AtomicInteger numberOfRequests;
    private AtomicDouble weightedNumberOfRequests;
    private QueryCache queryCache;
    private long version = -1;
    /**
     * Example: with a maximum cache size of 100,000,000 bytes, a single query may grow to
     * 5,000,000 bytes before it is dropped.
     */
    private static final float MAXIMUM_SIZE_OF_QUERY = 0.05f; //5 percent of total cache size.
    private int maximumAlowedSizeOfQueryInBytes = Integer.MAX_VALUE;
    private volatile boolean isDestroyed = false;
    private static SearchServiceImpl searchServiceImpl = SearchServiceImpl.getInstance();
    
    /**
     * The size of a QueryObject in bytes, metadata and search collection string doesn't need to be added.
     * @return The size of the object in bytes w/o metadata and (non empty) strings.
     */
    public int getObjectBaseSize() {
    	
    	// Note: These are estimates.
    	// Note,(x bytes) there is some overhead for an object e.g. 16 bytes on 64 bit systems.
    	
    	// queryParameters.getObjectSize() (x bytes each string + 48 or so once for the object)
    	// queryCache (8 bytes)
    	// long (8 bytes)
    	// long (8 bytes)
    	// long (8 bytes)
    	// long (8 bytes)
    	// long (8 bytes)
    	// AtomicBoolean (9 bytes, can't use Boolean, it is immutable)
    	// AtomicBoolean (9 bytes, can't use Boolean, it is immutable)
    	// AtomicInteger (12 bytes)
    	// maybe other strings up to 200 bytes? (strings eat up 8 bytes + (2 bytes * the length of the string) minus some bytes from VM ops) - (x bytes)
    	// buffers up to 200 bytes? - (x bytes)
    	// 4 ints (16 bytes ?)
    	// one more long for object (8 bytes)

    		// get size for 2 fields inside queryParameters , but not the collection name since every object has a different size for the name.
    	int size = (queryParameters.getObjectSize()*2) + 8 + 8 + 8 + 8 + 8 + 9 + 9 + 12 + 200 + 200 + 4 + 4 + 16 + 1; 
    	// Fixed part: 8*5 + 9*2 + 12 + 200*2 + 4*2 + 16 + 1 = 495 bytes, plus twice the
    	// parameters' size.
    	return size;
    }
    
    public boolean getError() {
        return error.get();
    }
    
    public long getSizeBytes() {
        return sizeBytes;
    }
    
    /**
     * Adds size to the sizeBytes member variable and removes the query from the
     * cache once it exceeds the maximum allowed size for a single query.
     * @param addValue Amount to add to the size of the object.
     */
    public void addSize(long addValue) {
    	if (s_logger.isLoggable(Level.FINER)) {
    		s_logger.finer("before sizeBytes=" + sizeBytes + ", input Value=" + addValue);
    	}
    	sizeBytes += addValue;
    	if (s_logger.isLoggable(Level.FINER)) {
    		s_logger.finer("after sizeBytes=" + sizeBytes);
    	}
    	// isDestroyed makes sure the query is removed and counted as abandoned only once, even
    	// though addSize keeps being called for more data.
    	if(getSizeBytes() > maximumAlowedSizeOfQueryInBytes && !isDestroyed) {
    		s_logger.fine("Removing query [" + getQueryDetails().getQueryString() + "] from the query cache because it is "+getSizeBytes() + " bytes big which is more than the maximum allowed size for a single query which is " 
    				+ maximumAlowedSizeOfQueryInBytes + " bytes.");
    		queryCache.destroy(getQueryDetails(), false);
    		isDestroyed = true;
    		QueryMonitor.queriesAbandoned.incrementAndGet();
    		QueryMonitor.abandonedBytes.addAndGet(getSizeBytes());
    		// no exception is thrown, the query is only evicted from the cache
    	}
    }
    
    public static double getCurrentWeightIncrease() {
    	return currentWeightIncrease.get();
    }

    /**
     * Constructs a QueryCacheObject for fast future access to this query.
     * 
     * @param queryParameters Information about the query
     * @param queryCache QueryCache that will contain this object.
     */
    public QueryCacheObject(QueryParameters queryParameters, QueryCache queryCache) {
    	init (queryParameters, queryCache);
        buffer = new CacheResultBuffer(this);
        createTime = System.currentTimeMillis();
        executeTime = -1;
        sizeBytes = 0;
        selectivityInfo = null;
        finished = new AtomicBoolean(false);
        // The limit is taken from the cache's maximum size when the object is built, so later
        // changes to that maximum do not affect it.
        maximumAlowedSizeOfQueryInBytes = (int)(this.queryCache.getCacheMaxSize() * MAXIMUM_SIZE_OF_QUERY);
    }
    
    /**
     * Constructs a QueryCacheObject having a known finished state.
     * 
     * @param queryParameters Information about the query
     * @param result Information about the query result
     * @param startExecutionTime  Unix timestamp of query start time
     * @param queryCache QueryCache that will contain this object.
     */
    public QueryCacheObject(QueryParameters queryParameters, SelectivityInfo result, long startExecutionTime, QueryCache queryCache) {
    	init (queryParameters, queryCache);
        buffer = null;
        createTime = startExecutionTime;
        executeTime = System.currentTimeMillis() - startExecutionTime;
        sizeBytes = SELECTIVITY_INFO_SIZE;
        selectivityInfo = result;
        finished = new AtomicBoolean(true);
        maximumAlowedSizeOfQueryInBytes = (int)(this.queryCache.getCacheMaxSize() * MAXIMUM_SIZE_OF_QUERY);
    }
    
    /**
     * Initialize the object.
     * 
     * @param queryParameters Information about the query
     * @param queryCache QueryCache that will contain this object.
     */
    private void init(QueryParameters queryParameters, QueryCache queryCache) {
    	this.queryParameters = queryParameters;
    	this.queryCache = queryCache;
        lastUseTime = System.currentTimeMillis();
        numberOfRequests = new AtomicInteger(1);
    	weightedNumberOfRequests = new AtomicDouble(currentWeightIncrease.get());
    	// Statics shared by all objects, so weights are only comparable between objects of the
    	// same process.
    	currentWeightIncrease.multiply(WEIGHT_INCREASE_BOOST);
    }

    /**
     * Mark this QueryCacheObject as finished for use by presentation/result.
     */
    public void setFinished() {
    	if (s_logger.isLoggable(Level.FINER)) {
    		s_logger.finer("finished="+finished+", isDestroyed="+isDestroyed);
    	}
    	if (!finished.get()) {
            long endProcessingTime = System.currentTimeMillis();
            executeTime = endProcessingTime - createTime;
            // Add the size of the result to the current cache size
            if (s_logger.isLoggable(Level.FINER)) {
            	s_logger.finer("calling addToCurrentSize - cached object sizeBytes="+sizeBytes);
            }
    		// A query already dropped for being too big is not counted toward the cache size.
    		if (!isDestroyed) {
    			queryCache.addToCurrentSize(sizeBytes);
    		}
            // Mark this Object as finished for use by presentation/result
            finished.set(true);
        }
    }
    
    /**
     * @return true if and only if query is completely processed and cached.
     */
    public boolean isFinished() {
        return finished.get();
    }
    
    public CacheResultBuffer getBuffer() {
    	// Reading the buffer counts as a use, unlike getSelectivityInfo.
    	lastUseTime = System.currentTimeMillis();
        return buffer;
    }
    
    public QueryParameters getQueryDetails() {
        return queryParameters;
    }
    
    public void setQueryDetails(QueryParameters queryParameters){
    	this.queryParameters = queryParameters;
    }
    
    public long getLastUseTime() {
        return lastUseTime;
    }
    
    public void setLastUseTime( long lastUseTime) {
    	this.lastUseTime = lastUseTime;
    }
    
    public void setLastUseTime(){
    	lastUseTime = System.currentTimeMillis();
    	searchServiceImpl.updateLastUseTime(queryParameters.getCollection());
    }
    
    /**
     * Returns the amount of time in ms that this query took originally to execute.
     */
    public long getExecuteTime() {
    	// -1 means still running, so the time elapsed so far is reported instead.
    	if (executeTime == -1) {
    		return System.currentTimeMillis() - createTime;
    	}
        return executeTime;
    }
    
    public void setSizeBytes(long sizeInByte) {
        sizeBytes = sizeInByte;
        if (s_logger.isLoggable(Level.FINER)) {
        	s_logger.finer("setSizeBytes - sizeBytes="+sizeBytes);
        }
    }

    public SelectivityInfo getSelectivityInfo() {
        return selectivityInfo;
    }

    public void setSelectivityInfo(SelectivityInfo selectivityInfo) {
        this.selectivityInfo = selectivityInfo;
    }
    
    /**
     * Marks this query as having failed with an error.
     */
    public void addException(){
    	error.set(true);
    }
    
    /**
     * Keeps statistics of how many times this query had been requested.
     * Useful for performance monitoring.
     */
    public void incrementRequests() {
    	numberOfRequests.incrementAndGet();
    	weightedNumberOfRequests.add(currentWeightIncrease.get());
    	currentWeightIncrease.multiply(WEIGHT_INCREASE_BOOST);    	
    }
    
    public int getNumberOfRequests() {
    	return numberOfRequests.get();
    }
    
    public double getWeightedNumberOfRequests() {
    	return weightedNumberOfRequests.get();
    }
    
	public long getVersion() {
		return version;
	}
	
	public void setVersion(long version) {
		this.version = version;
	}
	
	 /**
	  * Get the state of the queryCache object with QueryParamenters, createTime, lastUseTime, 
	  * executeTime, number of search results and size in bytes.
	  * */
	public String getQueryCacheObjectState() {
		StringBuilder sb = new StringBuilder();
		String queryString = "";
		try {
			if (queryParameters!=null && queryParameters.getQueryString()!=null) {
				// Encoding to UTF-8 and decoding again leaves the text as it was; UTF-8 is always
				// supported, so the catch is not reached.
				queryString = new String(queryParameters.getQueryString().getBytes("UTF-8"), "UTF-8");
				// trim it to not go over 98 characters
				if (queryString.length()>98) {
					queryString = queryString.substring(0,98);
				}
			}
		} catch (UnsupportedEncodingException e1) {
			sb.append(e1.getLocalizedMessage());
		}
		// The result of this call is not used.
		weightedNumberOfRequests.get();
		/*
		 * tab spaces and format width:
			 * 1 QueryString = %-99s
			 * 2 dates are just what they be
			 * 3 execution time = %-20d
			 * 4 number of search results = %-16s
			 * 5 query size in bytes = %-20d
			 * 6 number of requests = %-19d
			 * 7 weighted number of requests = %-9f
			 * 8 collection name (last 30 chars) = %-30s 
			 * 9 Version no= %-13d 
		 */
		sb.append(String.format(" %-99s",queryString));
		sb.append("  "+XMLLogRecordFormatter.getISO8601Date(createTime));
		sb.append(" "+XMLLogRecordFormatter.getISO8601Date(lastUseTime));
        sb.append(String.format("       %-20d",executeTime));
        if (buffer!=null) {
        	sb.append(String.format("         %-16s",buffer.getSearchResults()));
        }
        sb.append(String.format("   %-20d",sizeBytes));
        sb.append(String.format("   %-19d",numberOfRequests.get()));
		sb.append(String.format(" %-9f",weightedNumberOfRequests.get()));
		String collectionName = "";
		try {
			if (queryParameters!=null && queryParameters.getCollection()!=null) {
				collectionName = new String(queryParameters.getCollection().getBytes("UTF-8"), "UTF-8");
				// trim this field to 30 characters max
				if (collectionName.length()>30) {
					// Keeps the last 30 characters, where collection names differ.
					collectionName = collectionName.substring(collectionName.length()-30);
				}
			}
		} catch (UnsupportedEncodingException e1) {
			sb.append(e1.getLocalizedMessage());
		}
		sb.append(String.format(" %-30s ",collectionName));
		sb.append(String.format("  %-13d ",version));
		sb.append("\n");
		return sb.toString();
	}
	public void reduceWeightedNumberOfRequests() {
		// Dividing the object weight and the global weight (below) by the same 100000 keeps their
		// ratio and prevents the growing weights from overflowing.
		weightedNumberOfRequests.divide(100000);
	}
	public static void reduceCurrentWeightIncrease() {
		currentWeightIncrease.divide(100000);
	}
}
