/*
 * Wraps an XStream parse failure in an unchecked exception that carries a Message, so it can pass
 * through methods that declare no checked exceptions. Neither constructor hands anything to
 * RuntimeException, so the parse error and the message are reached only through
 * getOriginalException and getErrorMsg.
 */
package com.ibm.es.nuvo.configuration;

import com.ibm.es.nuvo.common.Message;
import com.thoughtworks.xstream.XStreamException;

/**
 * Parsing error while reading collection.xml file
 */
public class ConfigurationDeserialisationException extends RuntimeException {
	private static final String copyright = "IBM Confidential OCO Source Materials \u00a9 Copyright IBM Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
	
	private static final long serialVersionUID = 528316261129507037L;
	
	/**
	 * Starts as the deserialisation error message; the path constructor adds the path as its
	 * argument, while the Message constructor replaces it.
	 */
	Message errorMsg = new Message("G0026E.CONFIG_DESERIALISATION_ERROR");	
	private XStreamException ex;
	
	/**
	 * Create a runtime exception
	 * @param collectionPath
	 */
	public ConfigurationDeserialisationException(String collectionPath, XStreamException ex){
		errorMsg.addArgument(collectionPath);
		this.ex = ex;
	}
	
	public ConfigurationDeserialisationException(Message messgage, XStreamException ex) {
		errorMsg = messgage;
		this.ex = ex;
	}
	
	public XStreamException getOriginalException() {
		return ex;
	}
	
	public Message getErrorMsg() {
		return errorMsg;
	}

}
