/*
 * Unchecked exception that holds a Message built from the high-version configuration key, with the
 * configuration path added as its one argument.
 */
package com.ibm.es.nuvo.configuration;

import com.ibm.es.nuvo.common.Message;

/**
 * Runtime error while reading collection.xml file
 */
public class ConfigurationRuntimeException extends RuntimeException {
	private static final String copyright = "IBM Confidential OCO Source Materials \u00a9 Copyright IBM Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
	
	private static final long serialVersionUID = 528316261129507037L;
	
	/**
	 * The message lives in this field and is never passed to RuntimeException, so callers read it
	 * through getErrorMessage.
	 */
	private Message message = new Message("G0026E.CONFIG_COLLECTION_HIGH_VERSION");	
	
	/**
	 * Create a runtime exception
	 * @param configurationPath
	 */
	public ConfigurationRuntimeException(String configurationPath){
		message.addArgument(configurationPath);
	}
	
	public Message getErrorMessage() {
		return message;
	}

}
