/*
 * Signals a collection in an unexpected state as a checked ConfigurationManagerException, so a
 * caller that catches the base configuration exception also catches this one. Its five
 * constructors pass their text, Message or cause straight to the matching superclass constructor
 * and add no state of their own.
 */
package com.ibm.es.nuvo.configuration;

import com.ibm.es.nuvo.common.Message;

/**
 * Indicates a that the collection state is unexpected
 */
public class CollectionBadStateException extends ConfigurationManagerException {
	private static final long serialVersionUID = 7555494332010375488L;
	private static final String copyright = "IBM Confidential OCO Source Materials \u00a9 Copyright IBM Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

	public CollectionBadStateException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public CollectionBadStateException(String msg) {
		super(msg);
	}

	public CollectionBadStateException(Message messageIn, Throwable cause){
		super(messageIn, cause);
	}
	
	public CollectionBadStateException(Message messageIn){
		super(messageIn);
	}
	
	public CollectionBadStateException(Throwable cause) {
		super(cause);
	}
}
