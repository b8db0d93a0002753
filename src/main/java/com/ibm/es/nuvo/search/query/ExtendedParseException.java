package com.ibm.es.nuvo.search.query;

import com.ibm.es.nuvo.common.Message;

import org.apache.lucene.queryParser.ParseException;

/**
 * Extension of ParseException in that it can have an embedded Message object that
 * represents internationalized error message. 
 *
 */
public class ExtendedParseException extends ParseException {

	private static final String copyright = "Examplesoft Confidential OCO Source Materials " + '\u00A9' +
    " Copyright Examplesoft Ltd. 2006, 2012. " +
    "  US Government Users Restricted Rights - Use, duplication or disclosure restricted by " +
    "GSA ADP Schedule Contract with Examplesoft Ltd.";
	
	/**
	 * The serial version UID.
	 */
	private static final long serialVersionUID = 1L;
	
	protected Message message = null;

	/**
	 * Constructor.
	 * @param messageIn Message object 
	 */
	public ExtendedParseException(Message messageIn) {
		// A null message still gives the parent exception a key, the fallback external-error key.
		super(null == messageIn ?
	            "G0020E.EXTERNAL_ERROR_MESSAGE" : messageIn.getKey());
		// Stores a new Message built from the argument rather than the caller's object.
		this.message = new Message(messageIn);
	}

	/**
	 * Constructor with a wrapped exception.
	 * @param messageIn Message object
	 * @param cause cause exception
	 */
	public ExtendedParseException(Message messageIn, Throwable cause) {
		super(null == messageIn ?
		            "G0020E.EXTERNAL_ERROR_MESSAGE" : messageIn.getKey());
		this.message = new Message(messageIn);
		// The cause goes through initCause, since the parent constructor used here takes only a
		// message.
		this.initCause(cause);
	}
	
	/** Get the embedded Message object that represents this exception.
	 * @return embedded message
	 */
	public Message getExtendedMessage() {
		return this.message;
	}

}
