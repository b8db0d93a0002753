/*
 * Reports a failure to create a configuration object as a subtype of
 * ConfigurationManagerException, so a handler for the base class also catches it. Each of the five
 * constructors forwards its Message or string, with or without a cause, unchanged to the
 * superclass.
 */
package com.ibm.es.nuvo.configuration;

import com.ibm.es.nuvo.common.Message;

/**
 * ConfigurationObject create exception.
 */
public class ConfigurationObjectCreateException extends
		ConfigurationManagerException {
	private static final String copyright = "IBM Confidential OCO Source Materials \u00a9 Copyright IBM Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
	private static final long serialVersionUID = 4645476411717343833L;

	public ConfigurationObjectCreateException(Message messageIn, Throwable cause) {
		super(messageIn, cause);
	}

	public ConfigurationObjectCreateException(Message messageIn) {
		super(messageIn);
	}
	
	public ConfigurationObjectCreateException(String messageStr, Throwable cause) {
		super(messageStr, cause);
	}
	
	public ConfigurationObjectCreateException(String messageStr) {
		super(messageStr);
	}

	public ConfigurationObjectCreateException(Throwable cause) {
		super(cause);
	}
}
