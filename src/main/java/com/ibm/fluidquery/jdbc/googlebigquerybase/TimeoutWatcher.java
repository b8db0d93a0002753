package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.sql.SQLException;

/**
 * Cancels a statement whose query timeout passes while it executes, for connections that have
 * no socket to time out (BaseStatement.setQueryTimeout). One daemon thread per watcher waits
 * between start and stop; exit ends the thread.
 */
final class TimeoutWatcher implements Runnable {

	private static String footprint = "$Revision$";

	private BaseStatement statement;

	private long deadline;

	private boolean exiting;

	TimeoutWatcher() {
		Thread thread = new Thread(this, "TimeoutWatcher");
		thread.setDaemon(true);
		thread.start();
	}

	synchronized void start(BaseStatement statement, int seconds) {
		this.statement = statement;
		// Long arithmetic: 3,000,000 seconds would be 3,000,000,000 ms, which overflows int.
		deadline = System.currentTimeMillis() + seconds * 1000L;
		notifyAll();
	}

	synchronized void stop() {
		statement = null;
		notifyAll();
	}

	synchronized void exit() {
		exiting = true;
		notifyAll();
	}

	@Override
	public void run() {
		while (true) {
			BaseStatement expired;
			synchronized (this) {
				try {
					while (!exiting && (statement == null || System.currentTimeMillis() < deadline)) {
						// wait(0) blocks until a notify. While a statement is watched the wait is
						// kept at least 1 ms, so it never turns into an endless wait. The loop
						// rechecks after every wake, including one caused by start or stop.
						wait(statement == null ? 0 : Math.max(1, deadline - System.currentTimeMillis()));
					}
				} catch (InterruptedException e) {
					return;
				}
				if (exiting) {
					return;
				}
				expired = statement;
				// Cleared under the lock, so each start leads to at most one cancel. The cancel
				// runs outside the lock, so start and stop never block on it.
				statement = null;
			}
			// The cancel reports HY008, which handleExecuteError turns into a timeout (HYT00).
			expired.timedOut = true;
			try {
				expired.cancel();
			} catch (SQLException e) {
			}
		}
	}
}
