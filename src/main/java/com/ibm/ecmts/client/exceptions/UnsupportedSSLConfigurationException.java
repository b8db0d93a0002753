package com.ibm.ecmts.client.exceptions;

import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;

/** Exception thrown upon occurrence of invalid SSL configuration
 * 
 */
public class UnsupportedSSLConfigurationException extends ExtendedException {

	/**
	 * Constructor
	 * @param message {@link Message}
	 */
	public UnsupportedSSLConfigurationException(Message message) {
		// Unlike the version exceptions, this extends ExtendedException and takes no locale.
		super(message);
	}
	
	/**
	 * Constructor
	 * @param message {@link Message}
	 * @param cause {@link Throwable} proxied
	 */
	public UnsupportedSSLConfigurationException(Message message, Throwable cause) {
		// Wraps the lower-level failure that made the SSL setup unusable.
		super(message, cause);
	}
	
	/**
	 * Constructor
	 * @param cause {@link Throwable} proxied
	 */
	public UnsupportedSSLConfigurationException(Throwable cause) {
		// The cause alone supplies the detail when no Message is available.
		super(cause);
	}
	
}
