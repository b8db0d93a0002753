/*
 * Parser exception for a parser configuration that could not be read. Its message uses one fixed
 * code with no arguments, with or without a wrapped cause.
 */
package com.ibm.es.nuvo.parser;

import com.ibm.es.nuvo.common.Message;

public class ParserConfigException extends ParserException {

	/**
	 * Copyright notice.
	 **/
	private static final String copyright = "Confidential Source Materials \u00a9 Copyright Example Corp.";

	private static final long serialVersionUID = 8835784519432493060L;

	private static final String MESSAGE_CODE = "P0006E.READ_PARSER_CONFIG_ERROR";

	public ParserConfigException() {
		super(new Message(MESSAGE_CODE));
	}

	public ParserConfigException(Throwable cause) {
		super(new Message(MESSAGE_CODE), cause);
	}
}
