package com.ibm.es.nuvo.ilel.markup.query;

/**
 * MarkupQueryException is a checked exception that is thrown for markup
 * search exceptions.
 * 
 */
public class MarkupQueryException extends Exception {

	private static final long serialVersionUID = -7000541070824802279L;
	
	private static final String COPYRIGHT = 
        "Northwind Confidential OCO Source Materials \u00A9 Copyright Northwind Labs 2006, 2012. "
        + "  US Government Users Restricted Rights - Use, duplication or disclosure "
        +	 "restricted by GSA ADP Schedule Contract with Northwind Labs.";

	/**
	 * Creates a MarkupQueryException with <code>null</code> as its error detail 
	 * message.
	 */
	public MarkupQueryException() {
		// Creates the exception with neither a detail message nor a cause.
		super();
	}

	/**
	 * Creates a MarkupQueryException with the specified detail message.
	 * 
	 * @param message
	 *          The detail message (which is saved for later retrieval by the
	 *          <code>getMessage()</code> method).
	 */
	public MarkupQueryException(String message) {
		super(message);
	}

	/**
	 * Creates a new MarkupQueryException with the specified detail message and
	 * cause.
	 * 
	 * @param message
	 *          The detail message (which is saved for later retrieval by the
	 *          <code>getMessage()</code> method).
	 * @param cause
	 *          The cause (which is saved for later retrieval by the
	 *          <code>getCause()</code> method). (A <code>null</code> value is
	 *          permitted, and indicates that the cause is nonexistent or
	 *          unknown.)
	 */
	public MarkupQueryException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Creates a new MarkupQueryException with the specified cause and a detail
	 * message of <code>(cause==null ? null : cause.toString())</code> (which
	 * typically contains the class and detail message of cause).
	 * 
	 * @param cause
	 *          The cause (which is saved for later retrieval by the
	 *          <code>getCause()</code> method). (A <code>null</code> value is
	 *          permitted, and indicates that the cause is nonexistent or
	 *          unknown.)
	 */
	public MarkupQueryException(Throwable cause) {
		super(cause);
	}

}
