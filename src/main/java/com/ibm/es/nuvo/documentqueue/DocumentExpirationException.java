/*
 * Checked exception carrying a localized Message, optionally chained to a cause; the lock watchdog
 * attaches one to each streamed document it reports as expired.
 */
package com.ibm.es.nuvo.documentqueue;

import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;

public class DocumentExpirationException extends ExtendedException {
	
    static private final String copyright = Messages.copyright;


	public DocumentExpirationException(Message extendedMessage, Throwable chainedThrowable) {
		super(extendedMessage, chainedThrowable);
	}

	public DocumentExpirationException(Message extendedMessage) {
		super(extendedMessage);
	}

	private static final long serialVersionUID = 4104904906638023922L;

}
