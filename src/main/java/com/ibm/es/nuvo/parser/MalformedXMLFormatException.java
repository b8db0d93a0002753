/*
 * Parser exception for a malformed XML document, built with one fixed message code.
 */
package com.ibm.es.nuvo.parser;

public class MalformedXMLFormatException extends ParserException {

	/**
	 * Copyright notice.
	 **/
	private static final String copyright = "Confidential Source Materials \u00a9 Copyright Example Corp.";

	private static final long serialVersionUID = 1943248108136157044L;

	private static final String MESSAGE_CODE = "P0028E.MALFORMTED_XML_DOCUMENT";

	public MalformedXMLFormatException(String uri) {
		super(MESSAGE_CODE, uri);
	}
	
	public MalformedXMLFormatException(String uri, Throwable cause) {
		// The URI and the cause's message become the two message arguments, so cause must not be
		// null.
		super(MESSAGE_CODE, cause, uri, cause.getMessage());
	}	
}
