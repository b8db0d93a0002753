/*
 * Runs a process-wide pool of search threads and a second pool of the same size for result-merging
 * tasks, both owned by a lazily built shared instance. submitSearchWorkers waits under a lock
 * until enough search threads look free, submits as many workers as there are free threads and
 * returns their futures, or returns null so the caller searches without concurrency. Workers call
 * signalPoolThreadAvailable to wake one waiting submitter. A queue of reflective handles to
 * FilteredQuery's scorer method is filled at construction and lent out through getFilterScorer and
 * returnFilterScorer, while static counters feed printStatus.
 */
package com.ibm.es.nuvo.inyo.search.parallel;

import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.ecmts.common.config.validation.ValidationException;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.inyo.NamedDefaultThreadFactory;
import com.ibm.es.nuvo.inyo.search.SelectionHandler;
import com.ibm.es.nuvo.inyo.util.InyoUtil;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.Similarity;
import org.apache.lucene.search.Weight;

/**
 * This class is responsible for managing ECMTS' concurrent search execution. It allocates the thread pool used for
 * concurrent search execution and for result marshaling.
 * 
 */
public class ConcurrentSearchExecutionManager {

    private static final String sourceClass = ConcurrentSearchExecutionManager.class.getName();

    private static final Logger s_logger = Logger.getLogger(sourceClass);
    
    /**
     * Static, so these counters survive shutdown and clearManager and keep counting across every
     * instance built later; they change only through the increment and decrement methods.
     */
    private static final AtomicInteger numOfCurrentRunningQueries = new AtomicInteger(0);
    
    private static final AtomicLong totalNumOfRejectedQueries = new AtomicLong(0);
    
    private static final AtomicLong totalNumOfGrantedQueries = new AtomicLong(0);
    
    /**
     * Read once when the class loads, so later configuration changes do not alter the mode
     * printStatus reports.
     */
    public static final boolean concurrentSearchMode = CFG.System().getEnableConcurrentSearchOptimization();

	/**
     * Used for concurrent execution search of multiple segments
     */
    private final ThreadPoolExecutor concurrencyExecutionPool;
    
    /**
     * Used for marshaling search results to external calling thread
     */
    private final ThreadPoolExecutor muxExecutionPool;
    
    /**
     * Sets the thread count of both pools, the ceiling for free threads in submitSearchWorkers,
     * and how many filter scorer handles the queue needs to count as valid.
     */
    protected final int maxPoolSize;

    /**
     * Checked only when a 5 second wait times out, so the actual wait can run past this limit.
     */
    private final long maxConcurrentSearchTaskAllocationDelayMS;

    //use to hold pre-compiled merthod for filter scorer
    private final ConcurrentLinkedQueue<Method> filterScorerPool;
    
    /**
     * True only if construction stored at least maxPoolSize handles; when false, any submission
     * that needs a filter gets null.
     */
    private final boolean validFilterScorerPool;
    
    /**
     * Guards the free-thread count and the submits that follow it, so only one caller at a time
     * counts and submits; workers signal the condition under it.
     */
    private final Lock submitLock = new ReentrantLock();
    
    private final Condition resourcesAvailable = submitLock.newCondition();

    private final long MIN_MEMORY_WRITER_LIMIT_BYTES = 2 * 1024 * 1024;  // 2MB
    
    public static long MEMORY_WRITER_LIMIT_BYTES;

    private static ConcurrentSearchExecutionManager manager = null;
	
	/**
	 * Returns the shared instance, creating it on first use
	 */
	public synchronized static ConcurrentSearchExecutionManager getInstance() {
		if (manager == null) {
			manager = new ConcurrentSearchExecutionManager();
		}
		return manager;
	}
	
	public synchronized static void clearManager() {
		manager = null;
	}
	
	private ConcurrentSearchExecutionManager() {
        this.maxPoolSize = CFG.System().getConcurrentSearchPoolSize();
        this.maxConcurrentSearchTaskAllocationDelayMS = CFG.System().getMaxConcurrentSearchTaskAllocationDelayMS().intValue();
        this.filterScorerPool = new ConcurrentLinkedQueue<Method>();
        this.validFilterScorerPool = initializeFilterScorer();
        // Executors.newFixedThreadPool throws IllegalArgumentException for a size below one, so
        // the configured pool size must be at least one.
        this.concurrencyExecutionPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(this.maxPoolSize, 
                    new NamedDefaultThreadFactory("Concurrent Search Execution Thread"));        
        this.muxExecutionPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(this.maxPoolSize,
                    new NamedDefaultThreadFactory("Concurrent Mux writer Execution Thread"));
        
        long memoryWriterSizeLimitBytes = 0;
        //MaxHeapSize
        try {
            long heapSize = InyoUtil.convertMemorySizeToLong(CFG.System().getMaxHeapSize());
            // Five percent of the maximum heap, split evenly among the threads; for example,
            // 1073741824 bytes and 8 threads give 6710886 bytes, while a 268435456-byte heap gives
            // about 1.6 MB and is raised to the 2 MB floor, as is a heap size that fails
            // validation and leaves this at zero.
            memoryWriterSizeLimitBytes = (long)(0.05 * heapSize/this.maxPoolSize);
        } catch (ValidationException e) { }
        MEMORY_WRITER_LIMIT_BYTES = memoryWriterSizeLimitBytes < MIN_MEMORY_WRITER_LIMIT_BYTES ? MIN_MEMORY_WRITER_LIMIT_BYTES : memoryWriterSizeLimitBytes; 
    }

	/**
	 * Lets already submitted tasks finish without waiting for them, then drops the shared instance
	 * so the next getInstance builds new pools; the static counters are kept.
	 */
	public void shutdown() {
	    this.concurrencyExecutionPool.shutdown();
	    this.muxExecutionPool.shutdown();
	    this.filterScorerPool.clear();
        clearManager();
	}
	
	public boolean searchPoolFullyUtilized() {
	    return this.concurrencyExecutionPool.getActiveCount() >= this.maxPoolSize;
	}
	
    /**
     * Submits the first min(free threads, workers.size()) workers in list order; workers past the
     * returned array's length are not submitted. Returns null when a filter is needed but the
     * scorer queue is invalid, when workers is null, when waiting exceeds the configured delay, or
     * when the waiting thread is interrupted.
     */
    public Future[] submitSearchWorkers(boolean filterNeeded, List<ParallelSearchWorker> workers, int srTag) {

        if( (filterNeeded && !this.validFilterScorerPool) || workers == null){
            return null;            
        }
        
        // An empty list never waits, because neither wait condition holds, and it gets an empty
        // array.
        int numOfRequestedResources = workers.size();

        int numOfAvailableResources = 0;
        int activeCount = 0;
        long allocationStartTime = System.currentTimeMillis();

        this.submitLock.lock();

        try{
            activeCount = this.concurrencyExecutionPool.getActiveCount();
            numOfAvailableResources = this.maxPoolSize - activeCount;

            // A request for two or more workers waits for at least two free threads, and a
            // single-worker request waits for one; with 8 threads and 7 active, a request for 4
            // waits while a request for 1 proceeds.
            while ( (numOfRequestedResources > 1 && numOfAvailableResources < 2) || 
                    (numOfRequestedResources == 1 && numOfAvailableResources < 1) ) {

                s_logger.warning( "Concurrent search thread pool is fully utilized. The query will block until thread pool resources become available." +
                		" Thread name: " + Thread.currentThread().getName() + " [" + srTag + "]");

                // Releases submitLock while waiting; a signal goes straight to recounting, while a
                // timeout first compares the total elapsed time with the maximum. With a 12000 ms
                // maximum, timeouts at about 5 s and 10 s keep waiting, and the one at about 15 s
                // returns null.
                if( this.resourcesAvailable.await(5, TimeUnit.SECONDS) == false ){

                    long waitDurSoFar = System.currentTimeMillis() - allocationStartTime;

                    if (waitDurSoFar >= this.maxConcurrentSearchTaskAllocationDelayMS) {
                        s_logger.warning("Maximum time elapsed awaiting for available thread pool resources: " 
                                + waitDurSoFar + "ms. Search will fallback to base Lucene search mechanism."
                                + " [" + srTag + "]");
                        return null;
                    }
                    else {
                        s_logger.warning("Concurrent search still awaiting for available thread pool resources after " + waitDurSoFar + "ms." +
                        		" Thread name: " + Thread.currentThread().getName() + " [" + srTag + "]");
                    }

                }

                // Recounts after each wake-up because a signal comes from any single finished
                // worker and may not free enough threads.
                activeCount = this.concurrencyExecutionPool.getActiveCount();
                numOfAvailableResources = this.maxPoolSize - activeCount;                
            }
            if ((double) activeCount / (double) this.maxPoolSize >= 0.9) {
                s_logger.info("Concurrent search thread pool usage is at least 90% of max (" + activeCount + "/"
                    + this.maxPoolSize + ")");
            }
            // With 8 threads, 5 active and 4 workers requested, 3 workers are submitted.
            int allocatedResources = numOfAvailableResources > numOfRequestedResources ? numOfRequestedResources
                    : numOfAvailableResources;

            Future[] tasks = new Future[allocatedResources];
            
            for (int i = 0; i < allocatedResources; ++i) {
                tasks[i] = this.concurrencyExecutionPool.submit(workers.get(i));
            }

            if (s_logger.isLoggable(Level.FINER) ) {
                s_logger.finer("Concurrent search allocated " + allocatedResources + " workers from thread pool. " +
                		"Thread name: " + Thread.currentThread().getName() + " [" + srTag + "]");
            }
            return tasks;
        } catch( java.lang.InterruptedException ignored ){ } 
        finally{
            this.submitLock.unlock();
        }
        return null;
    }
    
    /**
     * Used by the concurrent query workers to signal that a thread has become available
     */
    void signalPoolThreadAvailable(int srTag){
        
        this.submitLock.lock();
        
        try{
            
            // Wakes only one waiting submitter; a waiter that still finds too few threads waits
            // again.
            this.resourcesAvailable.signal();

            // Counts the calling thread as already free by adding one to the pool's figure; the
            // value is used only in the log.
            int freeResourceCount = this.maxPoolSize - this.concurrencyExecutionPool.getActiveCount() + 1;
            
            if (s_logger.isLoggable(Level.FINER) ) {
				s_logger.finer("Concurrent search thread pool resource becoming available, free thread resouce count: " + freeResourceCount +
						". Thread name: " + Thread.currentThread().getName() + " [" + srTag + "]" );
            }
        }
        finally{
            this.submitLock.unlock();
        }
    }

	/**
	 * Allocates a thread from the MUX pool for writing the continuous results stream from the concurrent search threads.
	 */
	public Future<Void> submitMux(MuxInyoResultsWriter mux){
	    // Runs on the separate mux pool, so merging never takes a search thread; once all its
	    // threads are busy, further mux tasks queue in the fixed pool's unbounded queue.
	    return this.muxExecutionPool.submit(mux);
	}
	
    /**
     * Returns null when the queue is empty, for example when every handle is on loan.
     */
    public Method getFilterScorer() {
        return this.filterScorerPool.poll();
    }
    
    public void returnFilterScorer(Method filteredScorer) {
        this.filterScorerPool.add(filteredScorer);
    }
    
    public void incrementRejectedQueryCount() {
    	totalNumOfRejectedQueries.incrementAndGet();
    }
    
    public void incrementQueryCount() {
    	numOfCurrentRunningQueries.incrementAndGet();
    	totalNumOfGrantedQueries.incrementAndGet();
    }
    
    public void decrementQueryCount() {
    	numOfCurrentRunningQueries.decrementAndGet();
    }
    
    /**** Methods for monitoring concurrent search usage ****/
    public int numOfActiveThreads() {
    	return this.concurrencyExecutionPool.getActiveCount();
    }
    
    public static int numOfRunningQueries() {
    	return numOfCurrentRunningQueries.get();
    }
    
	protected static long numOfRejectedQueries() {
		return totalNumOfRejectedQueries.get();
	}
	
	public static long totalNumOfQueriesRun() {
		return totalNumOfGrantedQueries.get();
	}
	
	public static long totalNumOfQueriesRequested() {
		return totalNumOfGrantedQueries.get() + totalNumOfRejectedQueries.get();
	}
     
    /**
     * Makes up to three passes, each requesting as many handles to the declared five-argument
     * getFilteredScorer method as the queue still lacks, and stops early once it is full. Lookup
     * or access failures are logged and skipped, so a missing method leaves the queue short and
     * the result false.
     */
    private boolean initializeFilterScorer() {
        
        Class [] param = new Class[5] ; 
        param[0] = IndexReader.class;
        param[1] = Similarity.class;
        param[2] = Weight.class;
        param[3] = Weight.class;
        param[4] = Filter.class;
        
        int numOfAllowedAttempts = 3;
        
        for ( int currAttempt = 0 ; currAttempt < numOfAllowedAttempts ; ++currAttempt ) {
            
            // With 8 threads and 5 handles stored, the next pass requests 3.
            int numOfNeededMethods = this.maxPoolSize - this.filterScorerPool.size();

            if (numOfNeededMethods <= 0) {
                break;
            }

            for (int i = 0; i < numOfNeededMethods; ++i) {
                try {
                    Method filterScorer = FilteredQuery.class.getDeclaredMethod(
                        "getFilteredScorer", param);
                    filterScorer.setAccessible(true);

                    if (filterScorer != null) {
                        this.filterScorerPool.add(filterScorer);
                    }
                } catch (SecurityException e) {
                    s_logger.severe(ExtendedException.getFormattedText(e));
                } catch (NoSuchMethodException e) {
                    s_logger.severe(ExtendedException.getFormattedText(e));
                }
            }
        }
        return this.filterScorerPool.size() >= this.maxPoolSize;        
    }

	/**
	 * Works without an instance: with no manager, active threads show as 0 and the allowed count
	 * comes straight from configuration.
	 */
	public static String printStatus() {
		StringBuilder sb = new StringBuilder("ECMTS ONGOING SEARCH STATUS\n--------------------------\n");

		int concurrentQueries = SelectionHandler.getNumConcurrentQueries();
		long totalQueries = SelectionHandler.getNumTotalQueries();
		
		int concurrentModeQueriesRunning = numOfRunningQueries();
		long concurrentModeQueriesRun = totalNumOfQueriesRun();
		long concurrentModeQueriesRequested = totalNumOfQueriesRequested();
		long concurrentModeQuerieRejected = numOfRejectedQueries();
		int concurrentModeActiveThreads = manager != null ? manager.numOfActiveThreads() : 0;

		sb.append("Number of queries currently running on the server: " + concurrentQueries + "\n");
		sb.append("Total number of queries run since server startup: " + totalQueries + "\n");
		
		sb.append("ConcurrentSearchMode is " + (concurrentSearchMode ? "enabled" : "disabled") + "\n");
		if(concurrentSearchMode || concurrentModeQueriesRun > 0) {
			sb.append("\tNumber of queries currently running in concurrentSearchMode: "  + concurrentModeQueriesRunning + "\n");
			sb.append("\tNumber of active threads currently executing search in concurrentSearchMode: "  + concurrentModeActiveThreads + 
					" (out of " + CFG.System().getConcurrentSearchPoolSize() + " allowed)\n");
			sb.append("\tTotal number of queries that ran in concurrentSearchMode: "  + concurrentModeQueriesRun + "\n");
			sb.append("\tTotal number of queries that qualified for running in concurrentSearchMode: " + concurrentModeQueriesRequested +"\n");
			sb.append("\tTotal number of queries that were run without concurrentSearchMode because all concurrentSearchMode threads were already in use: "  + concurrentModeQuerieRejected + "\n");
		}
		return sb.toString();
	}


}
