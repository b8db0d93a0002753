package com.ibm.es.nuvo.parser.transform.oi;

import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.util.remoteprocess.RemoteProcessException;

/**
 * An error code (and its text) that the outside-in text extractor returned for a document.
 */
public class OutsideInClientException extends RemoteProcessException {
	private static final long serialVersionUID = 1L;

	private final long code;

	/**
	 * The message carries both the code and the text. getCode keeps the code for callers, so they
	 * do not need to parse the message.
	 */
	public OutsideInClientException(long code, String text) {
		super(new Message(Message.EXTERNAL_ERROR_MESSAGE, "Outside In error " + code + ": " + text));
		this.code = code;
	}

	public long getCode() {
		return code;
	}
}
