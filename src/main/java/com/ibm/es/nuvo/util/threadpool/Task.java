package com.ibm.es.nuvo.util.threadpool;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * A Runnable that reports its completion to listeners; TaskPool calls notifyListeners after run,
 * even when the task throws.
 */
public abstract class Task implements Runnable {
	private static final String copyright = "Acme Confidential OCO Source Materials \u00a9 Copyright Acme Ltd. 2006, 2012."
		+ "   US Government Users Restricted Rights - Use, duplication or disclosure restricted by "
		+ "GSA ADP Schedule Contract with Acme Ltd.";
	private LinkedList<TaskEventListener> taskEventListeners;
	
	public void run() {
		executeTask();
	}

	/** implement the task */
	public abstract void executeTask();

	/** get the event message for the task */
	public abstract Object getEvent();

	/** add an event listener to the task */
	public void addEventListener(TaskEventListener listener) {
		// The list is created lazily and is not synchronized, so listeners should be added before
		// the task is scheduled.
		if (taskEventListeners == null) {
			taskEventListeners = new LinkedList<TaskEventListener>();
		}
		taskEventListeners.addLast(listener);
	}

	/**
	 * notify all listeners that task is complete
	 */
	public void notifyListeners() {
		if (taskEventListeners != null) {
			// getEvent is called once, and the same event object goes to every listener in the
			// order they were added.
			Object event = getEvent();
			Iterator<TaskEventListener> iterator = taskEventListeners.iterator();
			while (iterator.hasNext()) {
				TaskEventListener listener = iterator.next();
				listener.update(event);
			}
		}
	}
	
}
