/*
 * Passes objects from producers to consumer threads in first-in, first-out order, with one lock on
 * the list. Consumers block until an item or end-of-stream arrives; after signalEOF they drain
 * what is left and then get null.
 */
package com.ibm.es.nuvo.util.threadpool;

import java.util.LinkedList;

public class ThreadedQueue {
	private static final String copyright = "Acme Confidential OCO Source Materials \u00a9 Copyright Acme Ltd. 2006, 2012."
		+ "   US Government Users Restricted Rights - Use, duplication or disclosure restricted by "
		+ "GSA ADP Schedule Contract with Acme Ltd.";
	private LinkedList<Object> queue;
	private boolean isEOF;

	public ThreadedQueue() {
		queue = new LinkedList<Object>();
		isEOF = false;
	}

	/** signal EOF */
	public void signalEOF() {
		synchronized (queue) {
			isEOF = true;
			queue.notify();
		}
	}

	/** add an object */
	public void enqueue(Object o) {
		synchronized (queue) {
			queue.addLast(o);
			queue.notify();
		}
	}

	/** get first object on queue */
	public Object dequeue() {
		// Sync queue
		synchronized (queue) {
			// Wait until work is available
			while (queue.isEmpty()) {
				if (isEOF)
					break;
				try {
					queue.wait(10000);
				} catch (InterruptedException e) {
					return null;
				}
			}
			if (queue.isEmpty()) {
				// signalEOF wakes only one waiter, so each consumer that finds the queue empty
				// after EOF wakes the next in turn.
				queue.notify();
				return null;
			} else {
				return queue.removeFirst();
			}
		}
	}
}
