/*
 * Validation failure signalling that the property change needs a restart.
 */
package com.ibm.ecmts.common.config.validation;

import com.ibm.es.nuvo.common.Message;

public class RestartRequiredException extends ValidationException {
	/**
	 * Only this constructor tags subErrorCode with the class name.
	 */
	public RestartRequiredException(Message m) {
		super(m);
		this.subErrorCode=RestartRequiredException.class.getName();
	}

	public RestartRequiredException(Message message, String locale) {
		super(message, locale);
	}

	public RestartRequiredException(String key, String val, String locale) {
		super(key, val, locale);
	}

}
