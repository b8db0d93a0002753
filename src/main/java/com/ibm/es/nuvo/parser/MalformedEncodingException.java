/*
 * Parser exception for text that could not be converted between character sets, reported with a
 * fixed message code and the document URI.
 */
package com.ibm.es.nuvo.parser;

public class MalformedEncodingException extends ParserException {

	/**
	 * Copyright notice.
	 **/
	private static final String copyright = "Confidential Source Materials \u00a9 Copyright Example Corp.";

	private static final long serialVersionUID = -591777506366979343L;

	private static final String MESSAGE_CODE = "P0010W.CHAR_CONVERSION_ERROR";

	public MalformedEncodingException(String uri, Throwable cause) {
		super(MESSAGE_CODE, cause, uri);
	}

}
