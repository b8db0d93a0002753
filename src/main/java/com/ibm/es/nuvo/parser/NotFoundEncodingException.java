/*
 * Parser exception raised when a document's encoding cannot be found. Any arguments given are
 * passed unchanged to the message built from its fixed code.
 */
package com.ibm.es.nuvo.parser;

public class NotFoundEncodingException extends ParserException {

	/**
	 * Copyright notice.
	 **/
	private static final String copyright = "Confidential Source Materials \u00a9 Copyright Example Corp.";

	private static final long serialVersionUID = -5021583652852771387L;

	private static final String MESSAGE_CODE = "P0026E.NOT_FOUND_DOCUMENT_ENCODING";

	public NotFoundEncodingException(Object... args) {
		super(MESSAGE_CODE, args);
	}
}
