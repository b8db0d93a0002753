/*
 * Lets logging through another SpyLogger be switched off at runtime: while enabled is false,
 * getLogWriter returns null, so the inherited println and logStackTrace write nothing;
 * configuration is passed to the wrapped logger.
 */
package com.ibm.fluidquery.jdbcspygooglebigquery;

import java.io.PrintWriter;

public class SpyLoggerSwitch extends SpyLogger {

	private static String footprint = "$Revision$";

	/** Whether this logger is enabled. */
	volatile boolean enabled = true;

	/** The standard logger */
	SpyLogger delegate;

	SpyLoggerSwitch(SpyLogger delegate) {
		this.delegate = delegate;
	}

	// implement abstract method

	@Override
	protected PrintWriter getLogWriter() {
		// This reads the volatile enabled field declared here, not SpyLogger's own one, so a
		// change made from another thread is seen.
		return (enabled ? delegate.getLogWriter() : null);
	}

	@Override
	protected void applyConfig(SpyConfigInterface sci) {
		delegate.applyConfig(sci);
	}

	// no-ops

	@Override
	void enter() {
	}

	@Override
	void leave() {
	}
}
