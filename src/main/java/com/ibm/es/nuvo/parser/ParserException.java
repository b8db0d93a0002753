package com.ibm.es.nuvo.parser;

import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;

/**
 * Base of parser errors. Subclasses pass their own message code and arguments. The uri
 * constructors default to the generic parse-error code.
 */
public class ParserException extends ExtendedException {

	/**
	 * Copyright notice.
	 **/
	private static final String copyright = "Confidential Source Materials \u00a9 Copyright Example Corp.";

	private static final long serialVersionUID = 7782314696822593407L;

	private static final String MESSAGE_CODE = "P0004W.PARSE_DOCUMENT_ERROR";

	/**
	 * Construct exception, using the default MESSAGE_CODE.
	 * @param uri the document that caused the problem.
	 */
	public ParserException(String uri) {
		this(MESSAGE_CODE, uri);
	}

	/**
	 * Construct exception, using the default MESSAGE_CODE.
	 * @param uri the document that caused the problem.
	 * @param cause throwable that caused the exception to be thrown
	 */
	public ParserException(String uri, Throwable cause) {
		this(MESSAGE_CODE, cause, uri);
	}

	/**
	 * 
	 * @param msg
	 */
	public ParserException(Message msg) {
		super(msg);
	}

	/**
	 * 
	 * @param msg
	 * @param cause
	 */
	public ParserException(Message msg, Throwable cause) {
		super(msg, cause);
	}

	/**
	 * 
	 * @param key
	 * @param args
	 */
	protected ParserException(String key, Object... args) {
		this(new Message(key, args));
	}

	/**
	 * 
	 * @param key
	 * @param cause
	 * @param args
	 */
	protected ParserException(String key, Throwable cause, Object... args) {
		this(new Message(key, args), cause);
	}
}
