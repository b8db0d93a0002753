package com.ibm.fluidquery.jdbcspygooglebigquery;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.text.SimpleDateFormat;
import java.util.Properties;

/**
 * Base for the spy loggers; subclasses supply the log writer, apply configuration and define the
 * enter/leave hooks around each intercepted JDBC call.
 */
public abstract class SpyLogger {

	private static String footprint = "$Revision$";

	/** Should spy wrap streams and readers to log their contents. */
	public boolean wrapStreams;

	/** Set together with wrapStreams when the stream logging mode is 1. */
	public boolean wrapStreamsReadOnly;

	/** Should spy wrap Blobs and Clobs to log their contents. */
	public boolean wrapLobs;

	/** Maximum length of a formatted log line; 0 means unlimited. */
	protected int maxMessageLength;

	/** Set to add thread name to log lines. */
	protected boolean logThreadName;

	/** Set to add timestamps to log lines. */
	protected boolean logTimestamp = true;

	/** Enable/disable logging. */
	boolean enabled = true;

	/** Digits used for converting to hex. */
	private final char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7',
			'8', '9', 'A', 'B', 'C', 'D', 'E', 'F', };

	// called on entry to spy code initiated by interception of a JDBC call.
	abstract void enter();

	// called on exit from spy code initiated by interception of a JDBC call.
	abstract void leave();

	// must be implemented by specializations of this class
	protected abstract PrintWriter getLogWriter();

	/**
	 * Logs a String to the current log writer.
	 * 
	 */
	public final void println(String msg) {
		// A disabled logger or a null writer drops the line silently, so callers never need to
		// check before logging.
		if (!enabled)
			return;
		PrintWriter out = getLogWriter();
		if (out == null)
			return;

		String leadingNewline = "";
		String threadName = "";
		if (logThreadName) {
			threadName = "(" + Thread.currentThread().getName() + ")";
		}
		StringBuilder time = new StringBuilder(25);
		appendTimestamp(time);

		// A leading newline is moved in front of the "spy" prefix, so the blank line separates
		// calls instead of splitting the prefix from the text.
		if (msg.startsWith("\n")) {
			leadingNewline = "\n";
			msg = msg.substring(1);
			msg = leadingNewline + "spy" + threadName + time + ">> " + msg;
		} else {
			msg = "spy" + threadName + time + ">> " + msg;
		}

		// The prefix counts toward the limit. With a limit of 10 the first 9 characters are kept
		// and ".." is added, giving 11 characters in all.
		if ((maxMessageLength > 0) && (msg.length() > maxMessageLength)) {
			msg = msg.substring(0, maxMessageLength - 1);
			msg = msg + "..";
		}
		out.println(msg);
		out.flush();
	}

	/**
	 * A new formatter is built on every call because SimpleDateFormat instances cannot be shared
	 * between threads. This gives text like "(2000-01-31T12:00:00.000)".
	 */
	private void appendTimestamp(StringBuilder time) {
		if (logTimestamp) {
			SimpleDateFormat sdf = new SimpleDateFormat(
					"'('yyyy-MM-dd'T'HH:mm:ss.SSS')'");
			time.append(sdf.format(Long.valueOf(System.currentTimeMillis())));
		}
	}

	// Exception handling

	/**
	 * Logs a throwable and returns it as an SQLException. RuntimeExceptions
	 * and Errors are logged and rethrown.
	 * 
	 * @param e
	 *            the throwable to log.
	 * @return the SQLException passed in, or a new one wrapping e.
	 */
	public final SQLException sqlException(Throwable e) {
		// SQLExceptions are returned, not thrown, so callers can write "throw
		// logger.sqlException(e)". fillInStackTrace resets the trace to this point after the
		// original trace has been logged.
		if (e instanceof SQLException) {
			SQLException sqlE = (SQLException) e;
			logSQLException(sqlE);
			logStackTrace(e);
			sqlE = (SQLException) e.fillInStackTrace();
			return sqlE;
		} else if (e instanceof RuntimeException) {
			println("***" + e.toString() + "***");
			logStackTrace(e);
			RuntimeException re = (RuntimeException) e.fillInStackTrace();
			throw re;
		} else if (e instanceof Error) {
			println("***" + e.toString() + "***");
			logStackTrace(e);
			Error err = (Error) e.fillInStackTrace();
			throw err;
		} else {
			// Only the message of a checked non-SQL throwable survives; its stack is logged but it
			// is not attached as the cause.
			SQLException sqlE = new SQLException(e.toString());
			logSQLException(sqlE);
			logStackTrace(e);
			return sqlE;
		}
	}

	/** Write an SQLException and its chain to the current log writer. */
	final void logSQLException(SQLException e) {
		// Follows the getNextException chain until null, so every linked exception gets its own
		// line.
		while (e != null) {
			if (e instanceof BatchUpdateException) {
				BatchUpdateException be = (BatchUpdateException) e;
				println(e + 
								" getUpdateCounts()="
								+ intArrayToString(be.getUpdateCounts())
								+ " ErrorCode=" + e.getErrorCode()
								+ " SQLState=" + e.getSQLState());
			} else {
				println(e + 
								" ErrorCode=" + e.getErrorCode() + " SQLState="
								+ e.getSQLState());
			}
			e = e.getNextException();
		}
	}

	/** Dump a stack trace for a throwable to the current log writer. */
	final void logStackTrace(Throwable e) {
		if (!enabled)
			return;
		PrintWriter out = getLogWriter();
		if (out != null) {
			e.printStackTrace(out);
			out.flush();
		}
	}

	/** Log a chain of SQLWarnings to the current log writer. */
	final void logWarnings(SQLWarning warning) {
		while (warning != null) {
			println(warning.toString());
			warning = warning.getNextWarning();
		}
	}

	/**
	 * Without a "configclass" property the default SpyConfig is used. Any failure while loading or
	 * applying the configuration is swallowed, so a bad setting leaves the previous options in
	 * place.
	 */
	public void setOptions(Properties props) {
		String className = props.getProperty("configclass");
		try {
			SpyConfigInterface sci = null;
			if (className != null) {
				sci = (SpyConfigInterface) Class.forName(className).newInstance();
			} else {
				sci = new SpyConfig();
			}
			sci.setProperties(props);

			applyConfig(sci);

		} catch (Exception e) {
			// do nothing
		}
	}

	/**
	 * If objInspected is a stream, reader or LOB that is not an instanceof
	 * SpyInputStream and wrapping is enabled for it, return a spy wrapping
	 * objInspected, else just return objInspected.
	 * 
	 * @param objInspected
	 *            the object to inspect.
	 * @return a spy wrapping objInspected, or objInspected itself.
	 */
	final Object wrapUnlessSpy(Object objInspected) {
		// Checks are made in the order InputStream, Reader, Blob, Clob, and only the first
		// matching kind is wrapped.
		if ((objInspected instanceof InputStream)) {
			if (wrapStreams && !(objInspected instanceof SpyInputStream)) {
				objInspected = new SpyInputStream((InputStream) objInspected,
						this);
			}
		} else if ((objInspected instanceof Reader)) {
			if (wrapStreams && !(objInspected instanceof SpyInputStream)) {
				objInspected = new SpyReader((Reader) objInspected, this);
			}
		} else if ((objInspected instanceof Blob)) {
			if (wrapLobs && !(objInspected instanceof SpyInputStream)) {
				objInspected = new SpyBlob((Blob) objInspected, this);
			}
		} else if ((objInspected instanceof Clob)) {
			if (wrapLobs && !(objInspected instanceof SpyInputStream)) {
				objInspected = new SpyClob((Clob) objInspected, this);
			}
		} else {
			// do nothing
		}
		return objInspected;
	}

	/**
	 * If objInspected is a stream, reader or LOB and wrapping is enabled for
	 * it, return a spy wrapping objInspected, else just return objInspected.
	 * 
	 * @param objInspected
	 *            the object to inspect.
	 * @return a spy wrapping objInspected (the caller must ensure not to wrap
	 *         an object twice), or objInspected itself.
	 */
	final Object wrap(Object objInspected) {
		// Unlike wrapUnlessSpy, this wraps without checking for an existing spy, so calling it on
		// an already wrapped object nests the wrappers.
		if ((objInspected instanceof InputStream)) {
			if (wrapStreams) {
				objInspected = new SpyInputStream((InputStream) objInspected,
						this);
			}
		} else if ((objInspected instanceof Reader)) {
			if (wrapStreams) {
				objInspected = new SpyReader((Reader) objInspected, this);
			}
		} else if ((objInspected instanceof Blob)) {
			if (wrapLobs) {
				objInspected = new SpyBlob((Blob) objInspected, this);
			}
		} else if ((objInspected instanceof Clob)) {
			if (wrapLobs) {
				objInspected = new SpyClob((Clob) objInspected, this);
			}
		} else {
			// do nothing
		}
		return objInspected;
	}

	protected abstract void applyConfig(SpyConfigInterface sci);

	// utilities

	/** Convert a byte array to a hex string. */
	final String bytesToString(byte[] data) {
		if (data == null) {
			return "null";
		}
		int length = data.length;
		// When a line limit is set, the output is at most half the data and at most half the
		// limit. For 100 bytes with a limit of 40 that is 20 bytes, or 40 hex characters; a 1-byte
		// array gives "".
		if (maxMessageLength != 0) {
			length = Math.min(length / 2, maxMessageLength / 2);
		}
		StringBuilder hex = new StringBuilder(length * 2);

		for (int i = 0; i < length; i++) {
			// Masking with 0x0F after the shift undoes sign extension, so a negative byte still
			// yields two hex digits.
			hex.append(hexDigits[(data[i] >> 4) & 0x0F]);
			hex.append(hexDigits[data[i] & 0x0F]);
		}
		return hex.toString();
	}

	/** Convert an int array to a string like "{1,2,3}". */
	final String intArrayToString(int[] counts) {
		if (counts == null) {
			return "null";
		}
		StringBuilder string = new StringBuilder();
		string.append('{');
		int count = counts.length;
		// An empty array gives "{}".
		int last = count - 1;
		for (int i = 0; i < count; i++) {
			string.append(Integer.toString(counts[i]));
			if (i < last) {
				string.append(',');
			}
		}
		string.append('}');
		return string.toString();
	}

	/** Convert a String array to a string like "{ABC,DEF,GHI}". */
	final String stringArrayToString(String[] array) {
		if (array == null) {
			return "null";
		}
		StringBuilder string = new StringBuilder();
		string.append('{');
		int count = array.length;
		int last = count - 1;
		for (int i = 0; i < count; i++) {
			string.append(array[i]);
			if (i < last) {
				string.append(',');
			}
		}
		string.append('}');
		return string.toString();
	}
}
