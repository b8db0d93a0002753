/*
 * Base checked exception for configuration errors, built on ExtendedException so it can carry
 * either plain text or a Message, with or without a cause. The five constructors only forward to
 * the matching superclass constructor, and CollectionBadStateException and
 * ConfigurationObjectCreateException mirror the same set.
 */
package com.ibm.es.nuvo.configuration;

import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;

/**
 * Base exception for configuration exceptions
 */
public class ConfigurationManagerException extends ExtendedException {
	private static final String copyright = "IBM Confidential OCO Source Materials \u00a9 Copyright IBM Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
	private static final long serialVersionUID = -222733254886931196L;

	public ConfigurationManagerException(String msg, Throwable cause){
		super(msg, cause);
	}

	public ConfigurationManagerException(String msg) {
		super(msg);
	}

	public ConfigurationManagerException(Message messageIn, Throwable cause){
		super(messageIn, cause);
	}
	
	public ConfigurationManagerException(Message messageIn){
		super(messageIn);
	}
	
	public ConfigurationManagerException(Throwable cause) {
		super(cause);
	}
	
}
