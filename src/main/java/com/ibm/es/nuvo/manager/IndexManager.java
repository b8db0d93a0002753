package com.ibm.es.nuvo.manager;

import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.es.nuvo.documentqueue.DocumentQueue;
import com.ibm.es.nuvo.indexer.DocumentIndexer;

import java.util.Random;
import java.util.Vector;

/**
 * IndexManager runs the indexer threads and hands out indexing tasks
 * to them through the configured strategy.
 */
public class IndexManager implements Runnable {

	static private final String copyright = "Example Corp Confidential OCO Source Materials \u00a9 Copyright Example Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

	/** Prefix for thread names */
	static public final String IndexerThreadNamePrefix = "IndexerThread";

	/** Wait time in ms when waiting for documents */
	static public final int EmptyWait = 1;
	static public final int DefaultMaxIdleCount = 10;

	/**
	 * Document queue
	 */
	DocumentQueue documentQueue;
	DocumentQueue inputDocumentQueue;

	/**
	 * Internally managed document indexer
	 */
	DocumentIndexer documentIndexer;

	/**
	 * Indexer Threads
	 */
	private IndexerThread[] indexers;

	Random generator = new Random();

	private IStrategy strategy;

	/**
	 * Constructor
	 * 
	 * @param numberOfIndexerThreads
	 *            number of indexer threads
	 * @param documentQueue
	 *            managed document queue
	 */
	public IndexManager(int numberOfIndexerThreads, int concurrentIndexes,
			DocumentQueue documentQueue, DocumentQueue inputDocumentQueue) {
		documentIndexer = new DocumentIndexer();
		this.documentQueue = documentQueue;
		this.inputDocumentQueue = inputDocumentQueue;

		// prepare external objects
		indexers = new IndexerThread[numberOfIndexerThreads];
		// This vector is built but never handed to the strategy; waiting tasks are kept by the
		// strategy itself.
		Vector<DocumentIndexerTask> waitingTasks = new Vector<DocumentIndexerTask>();
		// The priority flag is read once here, so changing it later has no effect on a running
		// manager.
		if (CFG.System().getEnablePriorityStrategy()) {
			this.strategy = new MinTimeStrategy(concurrentIndexes, documentQueue,
					documentIndexer, inputDocumentQueue);
		} else {
			this.strategy = new RandomStrategy(concurrentIndexes, documentQueue,
					documentIndexer, inputDocumentQueue);
		}

	}

	public DocumentIndexer getDocumentIndexer() {
		return this.documentIndexer;
	}

	/** Close a collection and wait until the close task has been processed */
	public void closeCollection(String collectionId, boolean waitForMerges)
			throws Exception {
		CloseCollectionTask task = new CloseCollectionTask(collectionId,
				documentIndexer, waitForMerges);
		// Locking the task before queueing it means a notify from the worker cannot arrive before
		// this thread is waiting on the task.
		synchronized (task) {
			strategy.addWaitingTask(task);
			task.wait();
		}

		// Only reached after the task has been notified; a false result means another process held
		// the collection.
		if (false == task.isTaskSuccessful())
			throw new Exception(
					"Collection was not closed - some other process locks the collection");
	}

	public synchronized void removeTask(IndexerTask activeTask) {
		strategy.removeTask(activeTask);
	}

	/**
	 * Synchronized so that all indexer threads go through the strategy one at a time.
	 */
	public synchronized IndexerTask getNextTask(IndexerTask activeTask) {
		return strategy.getNextTask(activeTask);
	}

	@Override
	public void run() {
		// start indexer worker threads
		for (int i = 0; i < indexers.length; i++) {
			// Threads are created here, not in the constructor, so indexers holds nulls until run
			// has been called.
			indexers[i] = new IndexerThread(this, EmptyWait, IndexerThreadNamePrefix
					+ "-" + i);
			// run with the lowest priority
			indexers[i].setPriority(Thread.MIN_PRIORITY);
			indexers[i].start();
		}
	}

	public void stop() {
		stop(false);
	}

	public boolean isRunning() {
		return documentIndexer.isSweepingRunning();
	}

	public void stop(boolean force) {
		if (force) {
			forceStop();
		} else {
			// A normal stop always passes true, so the shutdown pending flag is cleared once the
			// threads and the sweeper have ended.
			stopAndWait(true);
		}
	}

	private void forceStop() {
		if (indexers != null) {
			for (int i = 0; i < indexers.length; i++) {
				// A forced stop does not join the threads; it only sets flags and returns at once.
				indexers[i].stopProcessing(true);
			}
		}

		try {
			if (documentIndexer != null)
				documentIndexer.setShutdownPending(true);
		} catch (InterruptedException e) {
			// empty
		}
	}

	/** Stops all threads and waits */
	private void stopAndWait(boolean shutdown) {
		// first of all stop indexers
		if (indexers != null) {
			for (int i = 0; i < indexers.length; i++) {
				indexers[i].stopProcessing(false);
			}
			// All threads are signalled before any join, so they wind down in parallel rather than
			// one after another.
			for (int i = 0; i < indexers.length; i++) {
				try {
					indexers[i].join();
				} catch (InterruptedException e) {
					// empty
				}
			}
		}

		// stop index sweeping
		documentIndexer.stopIndexSweeping();
		try {
			// Sweeping is stopped only after every indexer thread has ended.
			documentIndexer.joinIndexSweeping();
		} catch (InterruptedException e) {
			// empty
		}

		// reset shutdown pending flag
		if (shutdown) {
			try {
				documentIndexer.setShutdownPending(false);
			} catch (InterruptedException e) {
				// empty
			}
		}
	}

	public boolean isPriorityCollection(String collectionName) {
		// Only the priority strategy keeps priority collections; any other strategy always reports
		// false.
		if (strategy instanceof MinTimeStrategy) {
			return ((MinTimeStrategy) strategy)
					.isPriorityCollection(collectionName);
		}
		return false;
	}

	public String indexerThreadsStatus() {
		StringBuilder sb = new StringBuilder(
				"ECMTS INDEXER THREAD STATUS\n---------------------------\n");
		// Throws if run has not been called yet, since the array entries are still null.
		for (int i = 0; i < indexers.length; i++) {
			sb.append(indexers[i].getIndexingStatus());
			sb
					.append("---------------------------------------------------------------------------------------------------\n");
		}
		sb.append("\n");
		return sb.toString();
	}
}
