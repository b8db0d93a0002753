package com.ibm.fluidquery.googlebigqueryutil;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Provides a thread factory that assigns real names to the threads so that they are identifiable for debugging
 * purposes.
 */
public class NamedThreadFactory implements ThreadFactory {
	private final AtomicInteger counter = new AtomicInteger(1);
	private final String namePrefix;
	private final boolean daemon;

	/**
	 * Constructor
	 * @param namePrefix
	 *          String prefix for the threads
	 * @param daemon
	 *          Boolean that indicates if the threads should be marked as daemon or not
	 */
	public NamedThreadFactory(String namePrefix, boolean daemon) {
		if (namePrefix == null || namePrefix.length() == 0) {
			throw new IllegalArgumentException("namePrefix");
		}
		// Ensures exactly one hyphen separates prefix and counter, e.g. "worker" gives "worker-1",
		// "worker-2".
		this.namePrefix = namePrefix.endsWith("-") ? namePrefix : namePrefix + "-";
		this.daemon = daemon;
	}

	/**
	 * Constructor; threads are marked as daemon.
	 * @param namePrefix
	 *          String prefix for the threads
	 */
	public NamedThreadFactory(String namePrefix) {
		this(namePrefix, true);
	}

	/**
	 * Returns a new thread.
	 * @param runnable
	 *          the task delegated to the thread
	 * @return
	 * 					the newly created thread
	 */
	@Override
	public Thread newThread(Runnable runnable) {
		// The default factory supplies group and priority; only name and daemon status are
		// overridden.
		Thread t = Executors.defaultThreadFactory().newThread(runnable);
		// Counter starts at 1 and is atomic, so concurrent calls never share a name.
		t.setName(namePrefix + counter.getAndIncrement());
		t.setDaemon(daemon);
		return t;
	}
}
