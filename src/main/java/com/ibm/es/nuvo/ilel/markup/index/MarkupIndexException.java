/*
 * Checked exception that the markup writers throw when an invariant breaks, for example when
 * setEnd gets an end before the start or setIdLast gets an ID below the element's own ID.
 */
package com.ibm.es.nuvo.ilel.markup.index;

public class MarkupIndexException extends Exception {

	private static final String copyright = "Examplesoft Confidential OCO Source Materials \u00a9 Copyright Examplesoft Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Examplesoft Corp.";
	private static final long serialVersionUID = 1L;
	
	public MarkupIndexException() {
		super();
	}

	public MarkupIndexException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying cause, so a wrapped failure still shows in the stack trace.
	 */
	public MarkupIndexException(String message, Throwable cause) {
		super(message, cause);
	}

	public MarkupIndexException(Throwable cause) {
		super(cause);
	}
	
}
