/*
 * Coordinates one search split across index segments, handing out one task per segment through
 * getNextTask, which worker threads call under this object's monitor. The collector properties
 * choose the mode. In streaming mode, each segment writes into its own memory writer of a mux
 * writer that runs as a separate submitted job, and handout may stop early once no more results
 * are needed. In sorted mode, each segment gets its own TopFieldCollector, and all of them are
 * given to the wrapper collector at the end. The first recorded exception stops the workers,
 * cancels their futures and ends handout. Workers and futures must be set before handout or
 * failure handling, because both iterate them.
 */
package com.ibm.es.nuvo.inyo.search.parallel;

import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.inyo.search.StreamingHitCollector;
import com.ibm.es.nuvo.search.TopFieldCollectorWrapper;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.Similarity;
import org.apache.lucene.search.TopFieldCollector;
import org.apache.lucene.search.Weight;

public class ParallelQueryManager {
	private final static String sourceClass = ParallelQueryManager.class.getName();
	private static final Logger s_logger = Logger.getLogger(sourceClass);
	
	/**
	 * Index of the next segment to hand out; it is advanced only under the monitor.
	 * handleException also passes it to stopMux.
	 */
	private volatile int segmentID;  
	private final int numOfSegments;
	private final boolean isContinuationQuery;
	private List<ParallelSearchWorker> searchWorkers;
	/**
	 * Futures of the submitted workers: awaited on success and cancelled with interruption on
	 * failure.
	 */
	private Future [] tasks;

	private final Weight weight;
	private final Filter filter;
	private final Collector collector;
	private final CollectorProperties collectorProp;
	private final IndexReader[] subReaders;
	private final Similarity similarity;
	private final int[] docStarts; 
	private final boolean isStreaming;
	
	/**
	 * Set only in streaming mode; sortedSearchCollectors is allocated only in sorted mode and
	 * indexed by segment id.
	 */
	private MuxInyoResultsWriter muxWriter = null;
	private TopFieldCollector[] sortedSearchCollectors;

	/**
	 * The first exception wins; setException and handleException both drop later ones.
	 */
	private Exception mainEx = null;
	/**
	 * Set to true once, under the lock. It is volatile so the wait loop and the unsynchronized
	 * checks see it.
	 */
	private volatile boolean doneSubmittingTasks = false;
	
	/**
	 * Fair lock whose condition is signalled once when handout ends, waking
	 * waitForQueryToComplete.
	 */
	final Lock lock = new ReentrantLock(true);
    final Condition submittingTasks = lock.newCondition(); 
    private Future<Void> futureMux = null;
    private int srTag;
    
    public MuxInyoResultsWriter getMuxWriter() { 
    	return muxWriter; 
    }

	public ParallelQueryManager(Weight weight, Filter filter, Collector collector, 
			CollectorProperties collectorProp, IndexReader[] subReaders, 
			Similarity similarity,  int [] docStarts, 
			boolean isContinuationQuery, int srTag) {
		
		this.weight = weight;
		this.filter = filter;
		this.collector = collector;
		this.collectorProp = collectorProp;
		this.subReaders = subReaders;
		this.similarity = similarity;
		this.docStarts = docStarts;
		this.segmentID = 0;
		this.numOfSegments = subReaders.length;
		this.isContinuationQuery = isContinuationQuery;
		this.srTag = srTag;
		
		// Any type other than STREAMING or SORTED throws, so no manager exists for it.
		CollectorProperties.CollectorTypes type = collectorProp.getType();
		switch (type) {
		case STREAMING:
			isStreaming = true;			
			muxWriter = new MuxInyoResultsWriter((StreamingHitCollector)collector, 
					numOfSegments, 
					collectorProp.getTotalNumOfNeededHits(),
					collectorProp.getQueryText(),
					srTag);
			break;
		case SORTED:
			isStreaming = false;
			sortedSearchCollectors = new TopFieldCollector[numOfSegments];
			break;
		default:
			s_logger.severe("Unrecognize/Unsupported type of search: " + type.name());
			throw new RuntimeException("Unsupported type of parallel search: " + type.name());
		}
	}
	
	public void startMux() {
		// futureMux stays null unless this is streaming and the singleton manager exists;
		// waitOnMux then skips waiting on the future.
		if (isStreaming) {
			if (muxWriter != null) {
				ConcurrentSearchExecutionManager manager = ConcurrentSearchExecutionManager.getInstance();
				if (manager != null) {
					futureMux = manager.submitMux(muxWriter);
				}
			}	
		}
	}
		
	public int getSRTag() {
		return srTag;
	}
	
	public void setParallelSearchWorker(List<ParallelSearchWorker> workers) {
		this.searchWorkers = workers;
	}

	public void setParallelSearchTasks(Future [] futureTasks) {
		this.tasks = futureTasks;
	}
	
	/**
	 * Synchronized so two workers never receive the same segment. For example, with 3 segments the
	 * third call builds the task for segment 2 and segmentID becomes 3. Handout then ends and
	 * every worker is told to stop after its current task, and any later call returns null.
	 */
	public synchronized ParallelSearchTask getNextTask() throws IOException {
		ParallelSearchTask res;
		
		if(!doneSubmittingTasks) {
			res = isStreaming ? getNextStreamingTask() : getNextSortedTask();						
		
			if (segmentID == numOfSegments) {
				doneSubmittingTasks();
			}
			
			return res;
		}
		else {
			return null;
		}
	}
	
	public void setException(Exception ex) {
		// Unsynchronized fast path; handleException rechecks under the monitor.
		if (mainEx == null) {
			handleException(ex);
		}
	}
	
	public Exception getException() {
		return mainEx;
	}
	
	// This is a blocking call until the query is fully completed
	public void waitForQueryToComplete() {
		lock.lock();
		try {
		    // Waits in 10 second slices and rechecks the flag each time, so a missed signal costs
		    // at most 10 seconds; an interrupt is logged and the waiting continues.
		    while (!doneSubmittingTasks) {
		    	try {
					submittingTasks.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					s_logger.severe(ExtendedException.getFormattedText(e));
					e.printStackTrace();
				}
			}
		}
		finally {
			lock.unlock();
		}
		
		// On failure it returns without waiting for tasks or handing sorted results to the
		// wrapper.
		if (mainEx != null) {
			return;
		}
		
		if (isStreaming) {
			if (!muxWriter.isDone()) {
				waitOnMux();
			}
		}
		
		// Checked again because waitOnMux may have recorded the mux writer's exception.
		if (mainEx == null) {
			// Task failures are ignored here because workers already report them through
			// setException.
			for (Future task : tasks) {
				try {
					if (task != null && !task.isDone()) {
						task.get();
					}
				} catch (InterruptedException | ExecutionException | CancellationException e) {
					// ignore
				}
			}
		}
		
		if (!isStreaming) {
			// In sorted mode the collector must be a TopFieldCollectorWrapper; it receives the
			// per-segment collectors.
			TopFieldCollectorWrapper topFieldCollectorWrapper = (TopFieldCollectorWrapper)collector;
			topFieldCollectorWrapper.changeWrapperMode(sortedSearchCollectors,  collectorProp);
		}
	}
		
	private synchronized void handleException(Exception e) {
		if (mainEx == null) {
			mainEx = e;
			for(ParallelSearchWorker worker : searchWorkers) {
				worker.stopWroker();
			}
			
			// Unfinished futures are cancelled with interruption; doneSubmittingTasks then wakes
			// the waiting thread.
			for (Future task : tasks) {
				if (task != null && !task.isDone()) {					
					task.cancel(true);
				}
			}

			if (isStreaming) {
				if (!muxWriter.isDone()) {
					muxWriter.stopMux(segmentID);
				}
			}
			
			doneSubmittingTasks();
		}
	}
	
	private ParallelSearchTask getNextSortedTask() throws IOException {
		ParallelSearchTask res;

		if(!doneSubmittingTasks) {
			try {
				// A fresh top-field collector per segment. If creating it fails, the error is
				// recorded and null is returned, which makes the calling worker stop.
				sortedSearchCollectors[segmentID] =	collectorProp.getTopFieldCollector();
			} catch (IOException e) {
				handleException(e);
				return null;
			} catch (RuntimeException e) {
				handleException(e);
				return null;
			}
			
			res = new ParallelSearchTask(segmentID, weight, subReaders[segmentID], 
						sortedSearchCollectors[segmentID], filter,
						docStarts[segmentID], similarity, isStreaming, isContinuationQuery, srTag);
			segmentID++;
			
			return res;
		}
		else {
			return null;
		}
	}
	
	private void doneSubmittingTasks() {
		// Guarded by the flag, so repeated calls do nothing. Every worker is stopped, which lets
		// it finish only its current task.
		if (!doneSubmittingTasks) {
			lock.lock();
			try {
				for(ParallelSearchWorker worker : searchWorkers) {
					worker.stopWroker();
				}
				doneSubmittingTasks = true;
			    submittingTasks.signalAll();
			}
			finally {
				lock.unlock();
			}
		}
	}
		
	private ParallelSearchTask getNextStreamingTask() {
		ParallelSearchTask nextTask = null;
		
		if (!doneSubmittingTasks) {
			// When no more results are needed, handout ends and null is returned. segmentID still
			// advances in both branches.
			if(muxWriter.moreResultsNeeded()) {
				nextTask = new ParallelSearchTask(segmentID, weight, subReaders[segmentID], 
						collectorProp.getStreamingHitCollector(
								muxWriter.getMemoryWriter(segmentID), 
								muxWriter.getEstimateNumberOfFoundResults()),
						filter, docStarts[segmentID], similarity, isStreaming, 
						isContinuationQuery, srTag);
			}
			else {
				doneSubmittingTasks();
			}
			segmentID++;
			
			return nextTask;
		}
		else {
			return null;
		}
	}
	
	private void waitOnMux() {
		// Each wait lasts up to 30 minutes, with at most 3 timeouts, so about 90 minutes in all.
		// The wait ends early when the mux writer is done or reports an exception. An interrupt or
		// an execution failure stops waiting without a retry.
		if(!muxWriter.isDone()) {
			if (futureMux != null) {
				int retryCount = 0;
				do {
					try {
						futureMux.get(30, TimeUnit.MINUTES);
						// If we get here, muxWriter must be done;
					}
					catch (TimeoutException e) {						
						s_logger.warning("Timeout (30 min.) awaiting MuxInyoWriterResults completion during retry attempt number " + retryCount);	
						retryCount++;
					} 
					catch (InterruptedException e) {
						s_logger.severe(ExtendedException.getFormattedText(e));
						break;
					} 
					catch (ExecutionException e) {
						s_logger.severe(ExtendedException.getFormattedText(e));
						break;
					}
				} while (retryCount < 3 && ! muxWriter.isDone() && muxWriter.getMainCollectorException() == null);
			}
		}
		
		// An exception from the mux writer becomes the query's main exception, which stops workers
		// and tasks.
		Exception muxException = muxWriter.getMainCollectorException();
		if (muxException != null) {
			handleException(muxException);
		}
	}
}
