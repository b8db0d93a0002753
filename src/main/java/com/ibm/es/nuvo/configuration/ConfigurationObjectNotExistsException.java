/*
 * Reports that a requested configuration object is absent. It extends ExtendedException directly
 * rather than ConfigurationManagerException, so a catch of ConfigurationManagerException does not
 * intercept it and it must be caught on its own. The five constructors only forward their message
 * and cause to the superclass.
 */
package com.ibm.es.nuvo.configuration;

import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;

/**
 * ConfigurationObject does not exist.
 */
public class ConfigurationObjectNotExistsException extends
		ExtendedException {
	private static final String copyright = "IBM Confidential OCO Source Materials \u00a9 Copyright IBM Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
	private static final long serialVersionUID = 4914498409046694746L;

	public ConfigurationObjectNotExistsException(Message messageIn, Throwable cause) {
		super(messageIn, cause);
	}

	public ConfigurationObjectNotExistsException(Message messageIn) {
		super(messageIn);
	}
	
	public ConfigurationObjectNotExistsException(String messageStr, Throwable cause) {
		super(messageStr, cause);
	}
	
	public ConfigurationObjectNotExistsException(String messageStr) {
		super(messageStr);
	}

	public ConfigurationObjectNotExistsException(Throwable cause) {
		super(cause);
	}
}
