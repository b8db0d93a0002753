package com.ibm.fluidquery.jdbcspygooglebigquery;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.sql.DriverManager;
import java.util.Properties;

/**
 * Logger configured from spy.properties in the working directory; when no writer is configured it
 * falls back to DriverManager's log writer.
 */
public class SpyLoggerForDriver extends SpyLogger {
	private static String footprint = "$Revision$";

	/** Holds the log writer for this class. */
	private PrintWriter logWriter;

	// constructors

	/**
	 * Constructs an initialized logger configured from spy.properties.
	 */
	public SpyLoggerForDriver() {
		init();
	}

	/**
	 * Configures the logger from spy.properties.
	 */
	public void init() {
		setOptions(loadProperties());
	}

	@Override
	protected void applyConfig(SpyConfigInterface sci) {
		// A null writer here is allowed; getLogWriter then uses the DriverManager writer instead.
		logWriter = sci.getLogWriter(); // log writer could be null!
		String className = sci.getLoad();
		if (className != null) {
			try {
				Class.forName(className).newInstance();
			} catch (Exception e) {
				// do nothing
			}
		}
		this.logTimestamp = sci.isTimestamp();
		Integer logIS = sci.getLogIS();
		if (logIS != null) {
			switch (logIS.intValue()) {
			case 1:
				this.wrapStreams = true;
				this.wrapStreamsReadOnly = true;
				break;
			case 2:
				this.wrapStreams = false;
				this.wrapStreamsReadOnly = false;
				break;
			case 3:
				this.wrapStreams = true;
				this.wrapStreamsReadOnly = false;
				break;
			}
		}
		Integer logLobs = sci.getLogLobs();
		if (logLobs != null) {
			switch (logLobs.intValue()) {
			case 1:
				this.wrapLobs = true;
				break;
			case 2:
				this.wrapLobs = false;
				break;
			}
		}
		this.logThreadName = sci.isLogTName();
		Integer lineLimit = sci.getLineLimit();
		if (lineLimit != null) {
			maxMessageLength = lineLimit.intValue();
		}
		if (maxMessageLength < 0) {
			maxMessageLength = 0;
		}
	}

	// initializing: reads spy.properties from the current directory
	private Properties loadProperties() {
		// A missing or unreadable file yields empty properties, so the defaults apply. The stream
		// is not closed if load throws.
		Properties props = new Properties();
		try {
			InputStream in = new FileInputStream("spy.properties");
			props.load(in);
			in.close();
		} catch (Exception e) {
			// do nothing
		}
		return props;
	}

	// called on entry to spy code initiated by interception of a JDBC call.
	@Override
	final void enter() {
	}

	// called on exit from spy code initiated by interception of a JDBC call.
	@Override
	final void leave() {
	}

	@Override
	protected PrintWriter getLogWriter() {
		// The DriverManager writer is fetched on every call, so later changes to it take effect
		// immediately.
		if (logWriter != null) {
			return logWriter;
		} else {
			return DriverManager.getLogWriter();
		}
	}
}
