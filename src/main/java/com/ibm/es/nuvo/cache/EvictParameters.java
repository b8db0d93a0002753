/*
 * Gathers running statistics over a series of cache objects to feed an eviction score. Each
 * updateValues call folds one object's execute time, last use time, size and request counts into
 * minimums, maximums and totals. It also increments the object count that the average getters
 * divide by. Setters let callers overwrite individual bounds or the total size afterwards.
 */
package com.ibm.es.nuvo.cache;

/**
*
* EvictParameters for calculating eviction score for QueryCacheObject
* Those are the statistic members that will be instantiated 	     
*
*/
public class EvictParameters 
{
	/**
	 * Maximums start at -1 and minimums at Long.MAX_VALUE, so the first non-negative value updates
	 * both bounds.
	 */
	private long maxExecute;
	private long minExecute;
	private long maxLastUseTime;
	private long minLastUseTime;
	private long maxSizeBytes;
	private long minSizeBytes;
	
	private long totalCacheSize;
	private int numberOfCalculateObjects;
	
	private long totalExecuteTime;
	
	private int maxRequests;
	private int minRequests;
	private int totalRequests;
	private double weightedTotalRequests;
	private long actualObjects;
	
	public EvictParameters()
	{
		maxExecute = -1;
		minExecute = Long.MAX_VALUE;
		maxLastUseTime = -1;
		minLastUseTime = Long.MAX_VALUE;
		maxSizeBytes = -1;
		minSizeBytes = Long.MAX_VALUE;
		
		numberOfCalculateObjects = 0;
		
		totalExecuteTime = 0;
		totalCacheSize = 0;
		
		// Request bounds start at the int extremes, so the first object's count sets both bounds
		// whatever its sign.
		maxRequests = Integer.MIN_VALUE;
		minRequests = Integer.MAX_VALUE;
		totalRequests = 0;
		
		weightedTotalRequests = 0;
		actualObjects = 0;
	}
	
	/**
	 * Based on the data meber of given query cache object, update the statistical information.
	 * 
	 * @param qco
	 * 			input query cache object for updating	
	 */
	public void updateValues(QueryCacheObject qco)
	{
		long executeTime = qco.getExecuteTime();
		if(executeTime > this.maxExecute)
			this.maxExecute = executeTime;
		if(executeTime < this.minExecute)
			this.minExecute = executeTime;
		// The execute times are summed for getAverageExecuteTime.
		totalExecuteTime += executeTime;
		
		long lastUseTime = qco.getLastUseTime();
		if(lastUseTime > this.maxLastUseTime)
			this.maxLastUseTime = lastUseTime;
		if(lastUseTime < this.minLastUseTime)
			this.minLastUseTime = lastUseTime;
		
		long size = qco.getSizeBytes(); 
		if(size > this.maxSizeBytes)
			this.maxSizeBytes = size;
		if(size < this.minSizeBytes)
			this.minSizeBytes = size;
		
		int numberOfRequests = qco.getNumberOfRequests(); 
		if(numberOfRequests > this.maxRequests)
			this.maxRequests = numberOfRequests;
		if(numberOfRequests < this.minRequests)
			this.minRequests = numberOfRequests;
		this.totalRequests += numberOfRequests;
		
		// Accumulates the same size used for the size bounds, and the count added next is the
		// divisor for all three averages.
		this.totalCacheSize += size;
		this.numberOfCalculateObjects++;
		
		weightedTotalRequests += qco.getWeightedNumberOfRequests();
		
		// Objects add to actualObjects only when both the buffer and its search results are
		// present, so the value can be lower than the object count.
		CacheResultBuffer crb = qco.getBuffer();
		if(crb != null && crb.getSearchResultsByteArray() != null)
			this.actualObjects += crb.getSearchResultsByteArray().size();	
	}
	
	public long getActualObjects()
	{
		return this.actualObjects;
	}
	
	/**
	 * Overwrites the accumulated total, so a later getAverageSize divides this value rather than
	 * the summed sizes.
	 */
	public void setTotalCacheSize(long totalSize)
	{
		this.totalCacheSize = totalSize;
	}
	
	public long getMaxExecute() 
	{
		return maxExecute;
	}

	public double getAverageSize()
    {
        // With no objects counted the division is by zero in double arithmetic, which gives NaN
        // for a zero total and infinity otherwise; e.g. sizes 100 and 300 give 200.0.
        return ((double)totalCacheSize) / numberOfCalculateObjects;
    }
	
	public double getAverageExecuteTime()
    {
        return ((double)totalExecuteTime) / numberOfCalculateObjects;
    }
	
	public double getAverageRequests()
    {
        // Integer request totals are converted to double first, so 3 requests over 2 objects gives
        // 1.5 rather than 1.
        return ((double)totalRequests) / numberOfCalculateObjects;
    }
	
	public long getNumberOfCalculateObjects()
    {
        return numberOfCalculateObjects;
    }
	
	public long getTotalRequests()
	{
		return totalRequests;
	}
	
	public double getWeightedTotalRequests()
	{
		return weightedTotalRequests;
	}

	public void setMaxExecute(long maxExecute) 
	{
		this.maxExecute = maxExecute;
	}

	public long getMinExecute() 
	{
		return minExecute;
	}

	public void setMinExecute(long minExecute) 
	{
		this.minExecute = minExecute;
	}

	public long getMaxLastUseTime() 
	{
		return maxLastUseTime;
	}

	public void setMaxLastUseTime(long maxLastUseTime) 
	{
		this.maxLastUseTime = maxLastUseTime;
	}

	public long getMinLastUseTime() 
	{
		return minLastUseTime;
	}

	public void setMinLastUseTime(long minLastUseTime) 
	{
		this.minLastUseTime = minLastUseTime;
	}

	public long getMaxSizeBytes() 
	{
		return maxSizeBytes;
	}

	public void setMaxSizeBytes(long maxSizeBytes) 
	{
		this.maxSizeBytes = maxSizeBytes;
	}

	public long getMinSizeBytes() 
	{
		return minSizeBytes;
	}

	public void setMinSizeBytes(long minSizeBytes) 
	{
		this.minSizeBytes = minSizeBytes;
	}

	public long getTotalCacheSize() 
	{
		return totalCacheSize;
	}
	
	
}
