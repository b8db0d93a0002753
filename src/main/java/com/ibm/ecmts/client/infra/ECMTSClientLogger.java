package com.ibm.ecmts.client.infra;

import com.ibm.ecmts.client.api.ILogger;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A wrapper to java.util.logging.Logger for unified logging throughout the library.
 * All references to 'Logger' or 'logger' in the library's code should refer to this class.
 *
 */
public class ECMTSClientLogger
{
    /** Logging modes. Indicates is library should use the default logger or the user provided one. */
	private static enum LoggerModes {
		STANDARD_JAVA_LOGGER, ILOGGER
	}
	
	/** Logging mode. Default: use the default logger which logs to java.util.logging.Logger */
	private static LoggerModes loggingMode = LoggerModes.STANDARD_JAVA_LOGGER;
	
	/** User provided logger */
	private static ILogger globalLogger = null;
	
	
	/** The default logger. Used to log in 'STANDARD_JAVA_LOGGER' mode */
	private java.util.logging.Logger defaultJavaLogger = null;	
	
	
	/** Logger's name */
	private String loggerName;
	
	/**
	 * Get the default logger, which is just an instance of java.util.logging.Logger.
	 * Lazily instantiate the logger if needed.
	 */
	private Logger getDefaultJavaLogger()
	{
		// Not synchronized; concurrent first calls may both look up the logger, and
		// java.util.logging returns the same named instance either way.
		if (defaultJavaLogger == null)
		{
			defaultJavaLogger = java.util.logging.Logger.getLogger( loggerName );			
		}
		
		return defaultJavaLogger;
	}

	/**
	 * Build a logger with the given name 
	 * @param name Logger's name
	 */
	public ECMTSClientLogger(String name)
	{		
		// Initialize the default logger too
		loggerName = name;

		// The Java logger is made ahead of time only in standard mode; otherwise
		// getDefaultJavaLogger creates it on the first call that needs it.
		if (loggingMode == LoggerModes.STANDARD_JAVA_LOGGER)
		{
			getDefaultJavaLogger();
		}
	}
	
	
	/**
	 * Set the logger to be used by the library.
	 * It this method is not used, the java.util.logging.Logger will be used by this class internally.
	 */
	public static synchronized void setLogger(ILogger logger)
	{
		// Passing null restores java.util.logging instead of turning logging off.
		if (logger != null)
		{
			globalLogger = logger;
			loggingMode = LoggerModes.ILOGGER;
		}
		else
		{
			loggingMode = LoggerModes.STANDARD_JAVA_LOGGER;
			globalLogger = null;
		}		
	}

	/**
	 * Log the given message at the given level
	 * @param level
	 * @param msg
	 */
	public void log(Level level, String msg)
	{
		internalLog(level, msg);
	}
	
	/**
	 * Log method. Logs the message with the *caller*'s class and method name.
	 * If any of the class or method name cannot be determined, they will be logged as 'Unknown'. 
	 * @param level
	 * @param msg
	 */
	private void internalLog(Level level, String msg)
	{		
		String className = "Unknown";
		String methodName = "Unknown";
		
		// Try to determine caller
		try
		{
			// Skip the stack frames of the stack trace call and of this logger
			StackTraceElement[] callStack = Thread.currentThread().getStackTrace();			
			// Index 3 assumes a fixed call depth: getStackTrace, internalLog, the public level
			// method, then its caller. Calling internalLog from any other depth would record the
			// wrong frame. A stack that is too short gives an index exception, and the result
			// stays 'Unknown'.
			StackTraceElement stackTrace = callStack[3]; // Get caller
			className = stackTrace.getClassName();
			methodName = stackTrace.getMethodName();
		}
		catch (Exception e)
		{
			// Caller cannot be determined, keep 'Unknown'
		}
		
		// The mode and the global logger are read without synchronization, so a concurrent
		// setLogger may not be seen right away.
		if (loggingMode == LoggerModes.ILOGGER)
		{
			// An ILogger receives the caller as a "Class.method" prefix in the message, while the
			// Java logger gets the class and method as separate arguments through logp.
			globalLogger.log(level, className + "." + methodName + " " + msg);
		}
		else
		{			
			java.util.logging.Logger log = getDefaultJavaLogger();
			log.logp(level, className, methodName, msg);			
		}
	}	
	
	/**
	 * Log a severe message
	 * @param msg
	 */
	public void severe(String msg)
	{
		internalLog(Level.SEVERE, msg);
	}	
	
	/**
	 * Log a warning message
	 * @param msg
	 */
	public void warning(String msg)
	{
		internalLog(Level.WARNING, msg);
	}	
	
	/**
	 * Log an info message
	 * @param msg
	 */
	public void info(String msg)
	{
		internalLog(Level.INFO, msg);
	}

	/**
	 * Log an configuration message
	 * @param msg
	 */
	public void config(String msg)
	{
		internalLog(Level.CONFIG, msg);
	}

	/**
	 * Log a fine message
	 * @param msg
	 */
	public void fine(String msg)
	{
		internalLog(Level.FINE, msg);
	}

	/**
	 * Log a finer message
	 * @param msg
	 */
	public void finer(String msg)
	{
		internalLog(Level.FINER, msg);
	}

	/**
	 * Log a finest message
	 * @param msg
	 */
	public void finest(String msg)
	{
		internalLog(Level.FINEST, msg);
	}
	
	
	/**
	 * Indicates if the current logging level allows loggable statements to
     *  be created.
	 * @param level
	 */
	public boolean isLoggable(Level level)
	{
		if (loggingMode == LoggerModes.ILOGGER)
		{			
			return globalLogger.isLoggable(level);
		}
		else
		{
			return getDefaultJavaLogger().isLoggable(level);
		}		 
	}
	
	
	public void entering()
	{
		// These call internalLog directly, at the same depth as log() or severe(), so index 3
		// records the method being entered.
		if (isLoggable(Level.FINEST))
		{
			internalLog(Level.FINEST, "ENTRY");			
		}
	}
	
	public void exiting()
	{
		if (isLoggable(Level.FINEST))
		{
			internalLog(Level.FINEST, "RETURN");
		}
	}
	
}
