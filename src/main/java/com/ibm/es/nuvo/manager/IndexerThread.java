package com.ibm.es.nuvo.manager;

import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.configuration.ConfigurationManagerException;
import com.ibm.es.nuvo.indexer.IndexerException;
import com.ibm.es.nuvo.indexer.ShutdownPendingException;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Worker thread that repeatedly fetches the next task from the index manager
 * and runs it. When no task is available the thread waits, doubling the wait
 * time up to a maximum.
 */
public class IndexerThread extends Thread {

	private static String s_className = IndexerThread.class.getName();
	private final static Logger s_logger = Logger.getLogger(s_className);

	/** Maximum idle wait in ms */
	private static int maxIdleWait = 1000;

	/** Flag to stop the thread */
	private volatile boolean stop = false;

	/** Thread name */
	private String name;

	/** Indexer manager */
	private IndexManager manager;

	/** Thread task currently scheduled */
	private IndexerTask task;

	/** Time when thread started its current task */
	private volatile long taskStartTime;

	/** Is a task active scheduled to be active*/
	private volatile boolean taskOn;

	/** Base wait in ms */
	private int emptyWait;

	/**
	 * Constructor
	 * 
	 * @param manager
	 *            indexer manager
	 * @param emptyWait
	 *            base wait in ms - used when queue is empty
	 * @param name
	 *            thread name
	 */
	public IndexerThread(IndexManager manager, int emptyWait, String name) {
		super(name);
		this.name = name;
		this.manager = manager;
		this.emptyWait = emptyWait;
		taskOn = false;
		taskStartTime = System.currentTimeMillis();
	}

	@Override
	public void run() {
		// continue until stop flag is true
		int duration = emptyWait;

		// The previous task is passed in so that the manager can retire it before choosing the
		// next one.
		while (!stop) {
			task = manager.getNextTask(task);
			if (task == null) {
				try {
					// no work yet
					// extend wait time
					duration *= 2;
					if (duration > maxIdleWait)
						duration = maxIdleWait;

					sleep(duration);
					continue;
				} catch (InterruptedException e) {
					// An interrupt ends the thread without calling removeTask for the last task.
					return;
				}
			}

			// mark the task as ON
			taskOn = true;
			taskStartTime = System.currentTimeMillis();

			try {
				// reset idle wait
				duration = emptyWait;

				// run the task
				task.run();

			} catch (ConfigurationManagerException e) {
				IndexerException indexerException = new IndexerException(
						new Message("I0014E.CANNOT_PROCESSS_DOCUMENTS", task
								.getCollectionId()), e);
				s_logger.log(Level.SEVERE, indexerException
						.getFormattedText(true));
			} catch (IndexerException e) {
				IndexerException indexerException = new IndexerException(
						new Message("I0019E.CANNOT_INDEX_DOCUMENT", task
								.getCollectionId()), e);
				s_logger.log(Level.SEVERE, indexerException
						.getFormattedText(true));
			} catch (ShutdownPendingException e) {
				IndexerException indexerException = new IndexerException(
						new Message("I0014E.CANNOT_PROCESSS_DOCUMENTS", task
								.getCollectionId()), e);
				s_logger.log(Level.SEVERE, indexerException
						.getFormattedText(true));				
			} catch (Throwable e) {
				IndexerException indexerException = new IndexerException(
						new Message("I0019E.CANNOT_INDEX_DOCUMENT", task
								.getCollectionId()), e);
				s_logger.log(Level.SEVERE, indexerException
						.getFormattedText(true));		
			} finally {
				task.taskFinished();
				
				// mark the task as OFF
				taskOn = false;
				taskStartTime = System.currentTimeMillis();
			}
		}
		
		// On a normal exit the last task is still held by the manager, so it is removed here.
		if (task != null) {
		    manager.removeTask(task);
		}
	}

	/** Stop processing (both processing and queueing) */
	void stopProcessing(boolean force) {
		stop = true;
		// if the thread is busy task shutdown is needed
		if (force && (task != null)) {
			task.setForceStop();
		}
	}

	/** Get indexer status in thread */
	public String getIndexingStatus() {
		if (taskOn) {
			StringBuilder sb = new StringBuilder();
			sb.append(name + ":" + "\n");
			sb.append("\tCollection name: " + "\""
					+ (task != null ? task.getCollectionId() : "") + "\"" + ".\n");
			sb
					.append("\tTime elapsed from the beginning of task: "
							+ getAgeSec() + " seconds.\n");
			sb.append(task != null ? task.toString() : "");
			return sb.toString();
		} else
			return name + " is idle for " + getAgeSec() + " seconds.\n";
	}

	/** Calculate thread task age. */
	private long getAgeSec() {
		// Rounds down to whole seconds; for example 2999 ms gives 2.
		return (System.currentTimeMillis() - taskStartTime) / 1000L;
	}

}
