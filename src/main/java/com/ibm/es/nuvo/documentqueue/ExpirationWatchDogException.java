/*
 * Checked exception for expiration watchdog failures, carrying a localized Message and optionally
 * a chained cause; the watchdog constructor declares it.
 */
package com.ibm.es.nuvo.documentqueue;

import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;

public class ExpirationWatchDogException extends ExtendedException{
	static private final String copyright = Messages.copyright;
	
	private static final long serialVersionUID = -7564308532676946361L;

	public ExpirationWatchDogException (Message extendedMessage, Throwable chainedThrowable) {
		super(extendedMessage, chainedThrowable);
	}

	public ExpirationWatchDogException(Message extendedMessage) {
		super(extendedMessage);
	}

}
