/*
 * Runs as a background thread that, every five minutes, samples how much of the input queue's
 * memory is in use, looks for open batches that have run for an hour or more, checks whether the
 * processed-document total has moved, and triggers cleanup of batch bookkeeping. checkQueues must
 * run first in each pass because it recomputes isQueuesFull and isQueuesNotEmpty. Those flags pick
 * which batch check runs and whether the progress check runs. Repeated conditions are reported
 * through two WarningManager instances built in the constructor. The loop ends when
 * stopQueueMonitor sets the volatile flag or the sleep is interrupted.
 */
package com.ibm.es.nuvo.documentqueue;

import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.es.nuvo.GlobalSystem;
import com.ibm.es.nuvo.cache.IndexerCache;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.common.WarningManager;
import com.ibm.es.nuvo.inyo.ingest.BatchInfo;
import com.ibm.es.nuvo.inyo.ingest.DocIngestHandler;
import com.ibm.es.nuvo.inyo.util.InyoConstants;
import com.ibm.es.nuvo.inyo.util.InyoException;
import com.ibm.es.nuvo.inyo.util.OOMEShutDown;
import com.ibm.es.nuvo.parser.transform.oi.fenced.FencedOITransformationManager;
import com.ibm.es.nuvo.util.remoteprocess.RemoteProcessException;

import java.util.Enumeration;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *  Periodically checks the document queues, batches and document progress and logs warnings.
 */
public class WarningWatchDogThread extends Thread {
	private static final int WAIT_TIME_MIN = 5;

	/**
	 * An open batch at least this old (60 minutes, converted to milliseconds in the constructor)
	 * counts as stuck.
	 */
	private static final int TIME_FOR_STUCK_BATCHES_MIN =  60;
	
	/**
	 * Fractions of input queue memory compared with checkMemQueues: a sample of 0.7 or more counts
	 * as full, and one of 0.02 or more counts as not empty.
	 */
	private static final double FULL_QUEUE_THRESHOLD = 0.7;
	private static final double NOT_EMPTY_QUEUE_THRESHOLD = 0.02;
	/**
	 * Consecutive qualifying samples needed before either flag is set; both the full and the
	 * not-empty checks use it, so with five-minute waits a flag is first set on the third high
	 * pass in a row.
	 */
	private static final int NUMBER_OF_TIME_QUEUES_FULL = 3;

	private static final int FULL_QUEUE_MAX_WARNING = 2;
	private static final int FULL_QUEUE_WAIT_TIME = 11;
	private static final int FULL_QUEUE_MESSAGE_FREQUENCY = 60;

	/**
	 * checkBatchesFullQueue stops counting at three stuck batches and reports only when it reaches
	 * that number.
	 */
	private static final int NUMBER_OF_STUCK_BATCHES = 3;
	private static final int DOCUMENT_PROGRESS_MESSAGE_FREQUENCY = 60;
	
	private static final int MAX_NUMBER_OF_JAVA_DUMP = 3;

	private static final Logger s_logger = Logger.getLogger(WarningWatchDogThread.class.getName());
	
	/**
	 * Volatile so a write from stopQueueMonitor on another thread is seen by the run loop.
	 */
	private volatile boolean stop = false;
	private long waitTimeMS;
	private QueuesData queuesData;
	
	private WarningManager fullQueues;
	private boolean isQueuesFull;
	private boolean isQueuesNotEmpty;
	private int countQueueFull;
	private int countQueueNotEmpty;
	private long batchStuckTimeMS;

	private WarningManager documentProgress; 
	private long totalNumberOfProcessDocuments;
	/**
	 * Wall-clock time after which the next task-error cleanup runs; it starts at construction time
	 * so the first pass runs it, and is then replaced by the value cleanupTaskErrorBatches
	 * returns.
	 */
	private long nextTaskErrorCleanup;

	public WarningWatchDogThread(QueuesData queuesData, String name) {
		super(name);
		
		this.queuesData = queuesData;
		
		waitTimeMS = TimeUnit.MILLISECONDS.convert(WAIT_TIME_MIN, TimeUnit.MINUTES);
		batchStuckTimeMS = TimeUnit.MILLISECONDS.convert(TIME_FOR_STUCK_BATCHES_MIN, TimeUnit.MINUTES);

		Message msg = new Message("G0380I.QUEUES_ARE_FULL_MESSAGE", NUMBER_OF_TIME_QUEUES_FULL, FULL_QUEUE_MESSAGE_FREQUENCY);
		this.fullQueues = new WarningManager(FULL_QUEUE_MAX_WARNING, FULL_QUEUE_WAIT_TIME, FULL_QUEUE_MESSAGE_FREQUENCY, TimeUnit.MINUTES, msg.getFormattedTextWithDisplayKey(), Level.WARNING);
		isQueuesFull = false;
		isQueuesNotEmpty = false;
		countQueueFull = 0;
		countQueueNotEmpty = 0;

		int indexingProgressWarningTimeMin = CFG.System().getIndexingProgressWarningTimeMin();
		// Maximum warning count is the number of whole five-minute passes that fit into the
		// configured time, e.g. 32 minutes gives floor(6.4) = 6, and a setting under 5 gives 0.
		int documentProgressMaxWarning = (int) Math.floor(((double)indexingProgressWarningTimeMin)/((double)WAIT_TIME_MIN));
		msg = new Message("G0381I.DOCUMENT_PROGRESS_MESSAGE", indexingProgressWarningTimeMin);
		this.documentProgress = new WarningManager(documentProgressMaxWarning, indexingProgressWarningTimeMin+1, DOCUMENT_PROGRESS_MESSAGE_FREQUENCY, TimeUnit.MINUTES, msg.getFormattedTextWithDisplayKey(), Level.WARNING);
		this.documentProgress.setCreateJavaDump(MAX_NUMBER_OF_JAVA_DUMP);
		this.documentProgress.setCreateThreadsDump(true);
		this.totalNumberOfProcessDocuments = 0;
		this.nextTaskErrorCleanup = System.currentTimeMillis();
	}

	@Override
	public void run() {
	
		boolean printedExceptionWarning;
		//loop until stop is set or the thread is interrupted while sleeping
		while (!stop) {
			printedExceptionWarning = false;
			
			try {
				//Check queues (memory, and batches if needed)
				checkQueues();
				// Relies on checkQueues having just recomputed isQueuesFull for this pass.
				if (!isQueuesFull) {
					checkBatchesQueuesNotFull();
				} else {
					checkBatchesFullQueue();
				}

				//Check document progress
				if (isQueuesNotEmpty) {
					checkDocumentProgress();
				}

				//Clean up processed batch info
				DocIngestHandler.cleanupOldOpenBatchIds();
				
				// clean up open batches that caused task errors
				if (System.currentTimeMillis() > nextTaskErrorCleanup) {
					// The cleanup returns the time of its next run, so the schedule is set by
					// GlobalSystem rather than by this loop.
					nextTaskErrorCleanup = GlobalSystem.getSingleInstance().cleanupTaskErrorBatches();
				}
				
			} catch (OutOfMemoryError e) {
				// Out-of-memory errors go to the shutdown handler, while any other Throwable is
				// logged and the loop carries on to the next sleep.
				OOMEShutDown.shutDown(e);
			} catch (Throwable e) {
				if (!printedExceptionWarning) {
					printedExceptionWarning = true;
					s_logger.warning("Exception while checking queues status "
							+ new InyoException(e).getFormattedText(true));
				}
			}
			
			try {
				// An interrupt during the sleep returns from run, ending the thread even if stop
				// was never set.
				Thread.sleep(waitTimeMS);
			} catch (InterruptedException e) {
				return;
			}
		}
}	

	private void checkQueues() {
		// Both flags are cleared each pass, so they hold only while the consecutive counters are
		// at or above the threshold.
		isQueuesFull = false;
		isQueuesNotEmpty = false;
		double percentOfUsedQueueInput = checkMemQueues();
		
		// A single sample below the threshold resets the counter, e.g. readings 0.8, 0.9, 0.5
		// leave countQueueFull at 0, while 0.8, 0.75, 0.71 set isQueuesFull on the third pass.
		if (percentOfUsedQueueInput >= FULL_QUEUE_THRESHOLD) {
			countQueueFull++;
		} else {
			countQueueFull = 0;
		}
		
		if (percentOfUsedQueueInput >= NOT_EMPTY_QUEUE_THRESHOLD) {
			countQueueNotEmpty++;
		} else {
			countQueueNotEmpty = 0;
		}

		if (countQueueFull >= NUMBER_OF_TIME_QUEUES_FULL) {
			isQueuesFull = true;
		}

		if (countQueueNotEmpty >= NUMBER_OF_TIME_QUEUES_FULL) {
			isQueuesNotEmpty = true;
		}
	}

	private double checkMemQueues() {
		/*
		 * Returns the fraction of the input queue memory that is in use.
		 */
		double inputQMem = (double)queuesData.getQueueMemorySizeInput();
		double totalMem = (double)queuesData.getInputQueueMemorySize();
		// Double division: if the total is 0, a nonzero usage gives Infinity, which counts as
		// full, and 0/0 gives NaN, which fails both comparisons and resets the counters.
		double percentOfUsedQueueInput = inputQMem/totalMem;
		return percentOfUsedQueueInput;
	}
	
	
	private void checkDocumentProgress(){
		long currentTotal = queuesData.getTotalDocsProcessed();
		boolean addedPrintToLog=false;
		// A warning is added only when the total has not changed since the previous pass; the
		// first pass compares against the initial 0.
		if (currentTotal==totalNumberOfProcessDocuments) {
			addedPrintToLog = documentProgress.addWarning();
		}
		// Stored on every pass so the next pass compares against this one.
		totalNumberOfProcessDocuments=currentTotal;
		if (addedPrintToLog) {
			String oitState = "";
			try {
				// A RemoteProcessException from the text-extractor query is swallowed and leaves
				// oitState empty.
				if(CFG.System().getStellentEnabled())
					oitState = "Text Extractor process status " + FencedOITransformationManager.getInstance().getManager().workersState();
			} catch (RemoteProcessException e) {
			}
			// Cache, preparation, indexer and extractor states are logged only when addWarning
			// returned true.
			s_logger.info("IndexerCacheStatus " + IndexerCache.getCacheState() + "\n"+
					GlobalSystem.getSingleInstance().getDocumentPreparationManager().preparationThreadsStatus() + "\n"+
					GlobalSystem.getSingleInstance().getIndexManager().indexerThreadsStatus() + "\n" +
					oitState);
		}
	}

	/**
	 * Logs a warning for each batch in state "I" whose age has reached batchStuckTimeMS, then
	 * marks it under the batch's lock so later passes skip it; null and 0 ids are ignored.
	 */
	private void checkBatchesQueuesNotFull() {
		Enumeration <Integer> en=DocIngestHandler.getBatchProcessingKeys();
		BatchInfo batchInfo = null;
		while (en.hasMoreElements()) {
			Integer batchId = en.nextElement();
			if (batchId != null && batchId.intValue() != 0) {
				batchInfo = DocIngestHandler.getProcessedBatchInfo(batchId);
				if (batchInfo != null) {
					if (!batchInfo.isStuckBatchWarningSent()) {
						//Batch hasn't been marked as finished yet
						if (batchInfo.getState().equalsIgnoreCase("I")) {
							long batchDuration = getBatchDuration(batchInfo);
							if (batchDuration >= batchStuckTimeMS ) {
								Message msg = new Message("G0383I.BATCH_STUCK_CONNECTION_MESSAGE", batchId, TIME_FOR_STUCK_BATCHES_MIN);
								s_logger.warning(msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
								synchronized (batchInfo) {
									batchInfo.markStuckBatchWarningSent();
								}
							}
						}
					}
				}
			}
		}
		
	}

	/**
	 * Counts batches in state "I" older than batchStuckTimeMS, stopping early at three, and adds
	 * one fullQueues warning only when three are found. Batches are not marked here, so the same
	 * batches can count again on later passes.
	 */
	private void checkBatchesFullQueue() {
		int numberOfStuckBatches = 0;
		BatchInfo batchInfo= null;
		Enumeration <Integer> en=DocIngestHandler.getBatchProcessingKeys();
		while (en.hasMoreElements() && numberOfStuckBatches < NUMBER_OF_STUCK_BATCHES) {
			Integer batchId = en.nextElement();			
			batchInfo = DocIngestHandler.getProcessedBatchInfo(batchId);
			
			if (batchId != null && batchId.intValue() != 0 && batchInfo != null) {
				//Batch hasn't been marked as finished yet
				if (batchInfo.getState().equalsIgnoreCase("I")) {
					long batchDuration = getBatchDuration(batchInfo);
					if (batchDuration >= batchStuckTimeMS ) {
						numberOfStuckBatches++;
					}
				}
			}
		}
		if (numberOfStuckBatches >= NUMBER_OF_STUCK_BATCHES) {
			fullQueues.addWarning();
		}
		
	}

	/**
	 * Age is measured from the batch's creation time, not from its last activity.
	 */
	private long getBatchDuration(BatchInfo batchInfo) {
		long currentTime = System.currentTimeMillis();
		long batchCreationTime = batchInfo.getCreationTime();
		return currentTime - batchCreationTime;
	}
	
	/**
	 * Takes effect at the next loop check, so a thread that is asleep keeps sleeping for up to
	 * five minutes unless it is interrupted.
	 */
	public void stopQueueMonitor() {
		this.stop = true;
	}
}
