package com.ibm.es.nuvo.inyo.util;

import com.ibm.es.nuvo.common.Message;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Trace helpers on top of java.util.logging.
 */
public class InyoTracer {

	private static final String copyright = "Example Confidential OCO Source Materials " +
	"\u00A9 Copyright Example Corp. 2006, 2012.  " +
	" US Government Users Restricted Rights - " +
	"Use, duplication or disclosure restricted by " +
	"GSA ADP Schedule Contract with Example Corp.";

	private static String s_className = InyoTracer.class.getName(); //$NON-NLS-1$
	private static final Logger s_logger = Logger.getLogger(s_className);

	/**
	 * Index into getStackTrace(): 0 is getStackTrace itself, 1 the tracing method, 2 its caller.
	 * This holds only when the traced code calls these methods directly.
	 */
	public static final int CALLER_IN_STACK = 2;

	private enum Caller {
		METHOD_NAME, CLASS_NAME;
	}

	/**
	 * Logs at FINE under the caller's class and method. The Message is built only when FINE is
	 * enabled, and the names stay "Unknown" if the stack is shorter than expected.
	 */
	static public void trace(String message) {
		if (s_logger.isLoggable(Level.FINE)) {
			Message msg = new Message("G0002I.TRACE_MESSAGE"); //$NON-NLS-1$
			msg.addArgument(message);
			String className = "Unknown"; //$NON-NLS-1$
			String methodName = "Unknown"; //$NON-NLS-1$
			try {
				StackTraceElement call = Thread.currentThread().getStackTrace()[CALLER_IN_STACK];
				className = call.getClassName();
				methodName = call.getMethodName();
			} catch (Exception e) {
				// Nothing, we already have default values
			}
			s_logger.logp(Level.FINE, className, methodName,
					msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
		}
	}

	/**
	 * Use this method when tracing entrance in a method in order to avoid the
	 * over heads of creating Message objects.
	 * 
	 * exiting(String, String) should also be used.
	 * 
	 * @param sourceClass
	 * @param sourceMethod
	 */
	static public void entering(String sourceClass, String sourceMethod) {
		// Logger.entering logs at FINER, but this guard requires FINEST, so the entry record
		// appears only with FINEST enabled.
		if (s_logger.isLoggable(Level.FINEST)) {
			s_logger.entering(sourceClass, sourceMethod);
		}
	}

	/**
	 * Use this method when tracing exit in a method in order to avoid the over
	 * heads of creating Message objects.
	 * 
	 * entering(String, String) should also be used.
	 * 
	 * @param sourceClass
	 * @param sourceMethod
	 */
	static public void exiting(String sourceClass, String sourceMethod) {
		// Same FINEST guard in front of a FINER exit record.
		if (s_logger.isLoggable(Level.FINEST)) {
			s_logger.exiting(sourceClass, sourceMethod);
		}
	}
	
	/**
	 * Use this method when tracing entrance in a method in order to avoid the
	 * overhead of creating Message objects.
	 *  
	 * For efficiency will trace only if finest is enabled.
	 * 
	 * exiting() should also be used.
	 * 
	 */
	static public void entering() {
		if (s_logger.isLoggable(Level.FINEST)) {
			String className = "Unknown"; //$NON-NLS-1$
			String methodName = "Unknown"; //$NON-NLS-1$
			try {
				// start at 2 since first two are stackTrace and this method
				StackTraceElement call = Thread.currentThread().getStackTrace()[CALLER_IN_STACK];
				className = call.getClassName();
				methodName = call.getMethodName();
			} catch (Exception ex) {
				// Nothing, we already set the default names
			}
			s_logger.entering(className, methodName);
		}
	}

	/**
	 * Use this method when tracing exit in a method in order to avoid the over
	 * heads of creating Message objects.
	 * 
	 * entering() should also be used.
	 * 
	 */
	static public void exiting() {
		if (s_logger.isLoggable(Level.FINEST)) {
			String className = "Unknown"; //$NON-NLS-1$
			String methodName = "Unknown"; //$NON-NLS-1$
			try {
				// start at 2 since first two are stackTrace and this method
				StackTraceElement call = Thread.currentThread().getStackTrace()[CALLER_IN_STACK];
				className = call.getClassName();
				methodName = call.getMethodName();
			} catch (Exception ex) {
				// Nothing, we already set the default names
			}
			s_logger.exiting(className, methodName);
		}
	}

}
