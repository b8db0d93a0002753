/*
 * Parser exception for a document that could not be parsed. Both constructors use one fixed
 * message code with the URI as the only argument, and one also keeps the cause.
 */
package com.ibm.es.nuvo.parser;

public class MalformedFormatException extends ParserException {

	/**
	 * Copyright notice.
	 **/
	private static final String copyright = "Confidential Source Materials \u00a9 Copyright Example Corp.";

	private static final long serialVersionUID = 1943248108136157044L;

	private static final String MESSAGE_CODE = "P0009W.CANNOT_PARSE_DOCUMENT";

	public MalformedFormatException(String uri) {
		super(MESSAGE_CODE, uri);
	}
	
	public MalformedFormatException(String uri, Throwable cause) {
		super(MESSAGE_CODE, cause, uri);
	}
}
