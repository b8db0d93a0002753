package com.ibm.es.nuvo.util.threadpool;

import java.util.ArrayList;

public class TaskPool {
	private static final String copyright = "Acme Confidential OCO Source Materials \u00a9 Copyright Acme Ltd. 2006, 2012."
		+ "   US Government Users Restricted Rights - Use, duplication or disclosure restricted by "
		+ "GSA ADP Schedule Contract with Acme Ltd.";
	private volatile boolean scheduleTasks = true;
	private volatile int poolWorkerIndex = 0;
	private ThreadedQueue workQueue;
	private ArrayList<PoolWorker> workers;
	private ArrayList<TaskPoolEventListener> listeners;

	/**
	 * Constructor to pool.
	 * 
	 * @param numThreads
	 *            - number of parallel threads.
	 */
	public TaskPool(int numThreads) {
		workers = new ArrayList<PoolWorker>(numThreads);
		workQueue = new ThreadedQueue();

		// create work threads
		for (int i = 0; i < numThreads; i++) {
			addPoolWorker();
		}
	}

	/**
	 * Schedules a runnable task to be run when next available Synchronized
	 * because scheduleTasks can be modified by shutdown()
	 */
	public synchronized void schedule(Runnable task) {
		// Tasks scheduled after shutdown are dropped silently, not rejected with an error.
		if (!scheduleTasks) {
			return;
		}
		workQueue.enqueue(task);
	}

	/**
	 * Signals the pool to stop accepting tasks, interrupts the workers and
	 * waits for them to terminate.
	 */
	public void shutdown() {
		// don't accept the addition of tasks
		synchronized (this) {
			scheduleTasks = false;
		}

		// signal queue of EOF
		workQueue.signalEOF();

		// wait for workers to complete
		for (int i = 0; i < workers.size(); i++) {
			PoolWorker worker = workers.get(i);
			// send interrupt in case it is stuck reading a stream
			try {
				// A worker blocked in dequeue gets null when interrupted and exits; a running task
				// sees only the interrupt flag.
				worker.interrupt();
				worker.join();
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Signals the pool to interrupt and stop the task.
	 */
	public void shutdown(Runnable task) {
		for (int i = 0; i < workers.size(); i++) {
			PoolWorker worker = workers.get(i);
			// This compares identity with the worker's current task while holding the worker's
			// lock, so the interrupt cannot reach a worker that has moved on to another task.
			synchronized (worker) {
				if (worker.getRunnable() == task) {
					worker.interrupt();
				}
			}
		}
	}

	/**
	 * add a pool listener.
	 * 
	 * @param l
	 *            - pool listener
	 */
	public void addListener(TaskPoolEventListener l) {
		if (listeners == null) {
			listeners = new ArrayList<TaskPoolEventListener>();
		}

		// add listeners
		listeners.add(l);
	}

	/**
	 * notify listeners of event
	 * 
	 * @param event
	 *            - event message
	 */
	public void notifyListeners(Object event) {
		if (listeners == null) {
			return;
		}
		for (int i = 0; i < listeners.size(); i++) {
			TaskPoolEventListener l = listeners.get(i);
			l.update(event);
		}
	}

	/**
	 * Add new worker to list
	 */
	private void addPoolWorker() {
		// create new work and add to array
		PoolWorker pw = new PoolWorker();
		// Workers are numbered from 0 in the order they are created.
		pw.setName("TaskPoolWorker-" + poolWorkerIndex++);
		workers.add(pw);

		// start worker
		pw.start();
	}

	/**
	 * PoolWorker is thread used to process task and notify completion of tasks
	 */
	private class PoolWorker extends Thread {

		volatile Runnable r = null;

		public void run() {
			while (true) {
				// Get next task when available
				r = (Runnable) workQueue.dequeue();
				if (r == null) {
					return;
				}

				// catch all exceptions...
				try {
					// Exceptions from the task are swallowed so that one failing task does not
					// kill the worker thread; errors still propagate.
					r.run();
				} catch (Exception e) {
				} finally {
					// notify task is finished
					if (r instanceof Task) {
						((Task) r).notifyListeners();
					}
					synchronized (this) {
						r = null;
						// drop an interrupt aimed at the finished task unless the pool is shutting down
						if (scheduleTasks) {
							Thread.interrupted();
						}
					}
				}
			}
		}

		public Runnable getRunnable() {
			return r;
		}

	}// end PoolWorker Class
}// end TaskPool Class
