/*
 * Declares the single operation an eviction strategy provides and the immutable report it returns.
 * The report records the cache size and the count of items left after eviction, and the number of
 * items removed. It also holds the time spent computing eviction parameters, the accumulated time
 * spent finding candidates, and how many candidate searches ran. Its toString renders these as
 * labelled lines joined by QueryCache.NEW_LINE.
 */
package com.ibm.es.nuvo.cache;

/**
*
* EvictHandler for handling the eviction activities of the query cache
*
*/
public interface EvictHandler 
{
	/**
	 * Perform query cache eviction actions
	 * 
	 * @return
	 * 			Return eviction results details
	 */
	EvictionResults evict();
	
	/**
	 * 
	 * Result class for evict method.  Provide cache information after evicting.
	 *
	 */
    class EvictionResults
    {
        /**
         * Every field is final and set once in the constructor, so a report never changes after it
         * is built.
         */
        private final long currentSizeOfCache;
        private final int numberOfObjectsRemoved;
        private final long numberOfItemsLeft;
        private final long calcEvictParametersTime;
        private final long accumulativeFindEvictionCandidateTime;
        private final int numberOfFindEvictionCandidatesRun;

        /**
         * The constructor and getters are package-private, so only code in com.ibm.es.nuvo.cache
         * can build a report or read single values; other code sees only toString.
         */
        EvictionResults(long currentSizeOfCache, int numberOfObjectsRemoved, long numberOfItemsLeft, 
        		long calcEvictParametersTime, long accumulativeFindEvictionCandidateTime, int numberOfFindEvictionCandidatesRun) 
        {
            this.currentSizeOfCache = currentSizeOfCache;
            this.numberOfObjectsRemoved = numberOfObjectsRemoved;
            this.numberOfItemsLeft = numberOfItemsLeft;
            this.calcEvictParametersTime = calcEvictParametersTime;
            this.accumulativeFindEvictionCandidateTime = accumulativeFindEvictionCandidateTime;
            this.numberOfFindEvictionCandidatesRun = numberOfFindEvictionCandidatesRun;
        }

        long getCurrentSizeOfCache() 
        {
            return currentSizeOfCache;
        }

        /**
         * Returns numberOfObjectsRemoved; the getter name says items while the field says objects.
         */
        int getNumberOfItemsRemoved() 
        {
            return numberOfObjectsRemoved;
        }

        long getNumberOfItemsLeft() 
        {
            return numberOfItemsLeft;
        }

        long getCalcEvictParametersTime()
        {
            return calcEvictParametersTime;
        }

        long getAccumulativeFindEvictionCandidateTime()
        {
            return accumulativeFindEvictionCandidateTime;
        }

        int getNumberOfFindEvictionCandidatesRun()
        {
            return numberOfFindEvictionCandidatesRun;
        }

        public String toString()
        {
            // Renders one value per line with the time values labelled as milliseconds; the last
            // line has no trailing separator.
            return "Query cache evict results: " + QueryCache.NEW_LINE + 
                "current size of cache: " +  getCurrentSizeOfCache() + QueryCache.NEW_LINE +
                "Number of items removed from cache: " + getNumberOfItemsRemoved() + QueryCache.NEW_LINE + 
                "Number of items left in cache: " + getNumberOfItemsLeft() + QueryCache.NEW_LINE +
                "Calc evict parameters (ms): " + getCalcEvictParametersTime() + QueryCache.NEW_LINE +
                "Find eviction candidate (ms): " + getAccumulativeFindEvictionCandidateTime() + QueryCache.NEW_LINE +
                "Number of times find eviction candidate ran: " + getNumberOfFindEvictionCandidatesRun();
        }
    } 
}
