package com.ibm.ecmts.common.config.validation;

import com.ibm.es.nuvo.common.Message;

public class ConcurrentModificationException extends ValidationException {
	/**
	 * This sets the sub error code to this class's name, so callers reading
	 * subErrorCode can tell it apart from RestartRequiredException.
	 */
	public ConcurrentModificationException(Message m) {
		super(m);
		subErrorCode=ConcurrentModificationException.class.getName();
	}

	/**
	 * This constructor and the next one leave subErrorCode as the superclass sets it.
	 */
	public ConcurrentModificationException(Message message, String locale) {
		super(message, locale);
	}

	public ConcurrentModificationException(String key, String val, String locale) {
		super(key, val, locale);
	}

}
