package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.sql.SQLException;

/**
 * Runs BaseConnection.connect on a thread of its own and waits at most the login timeout for it.
 * When the time passes the connection is marked cancelled (connect stops before its next server)
 * and, with loginTimeoutInterrupt set, the connecting thread is interrupted; the caller gets the
 * timeout error 6085.
 */
final class LoginTimeoutConnector {

	private static String footprint = "$Revision$";

	private SQLException failure;

	private RuntimeException crash;

	void connect(final BaseConnection connection, int timeoutSeconds, int interrupt, BaseExceptions exceptions)
			throws SQLException {
		Thread connector = new Thread("LoginTimeoutConnector") {
			@Override
			public void run() {
				try {
					connection.connect();
				} catch (SQLException e) {
					failure = e;
				} catch (RuntimeException e) {
					crash = e;
				}
			}
		};
		// The thread is a daemon, so a connect that never returns cannot keep the JVM alive.
		connector.setDaemon(true);
		connector.start();
		try {
			// Seconds become milliseconds as a long so the product cannot overflow. A timeout of 0
			// makes join wait with no limit.
			connector.join(timeoutSeconds * 1000L);
		} catch (InterruptedException e) {
			// The interrupt flag is restored, and the check below still runs.
			Thread.currentThread().interrupt();
		}
		if (connector.isAlive()) {
			connection.setCancelled();
			if (interrupt != 0) {
				connector.interrupt();
			}
			throw exceptions.createExceptionWithText(6085, "HYT00");
		}
		// These fields are read only after isAlive returned false, which makes the connecting
		// thread's writes visible here.
		if (failure != null) {
			throw failure;
		}
		if (crash != null) {
			throw crash;
		}
	}
}
