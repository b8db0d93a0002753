package com.ibm.ecmts.client.exceptions;

import com.ibm.ecmts.client.api.GeneralClientException;
import com.ibm.es.nuvo.common.Message;

/**
 * Exception thrown when client and server versions are not compatible.
 */
public class ClientServerVersionsNotCompatibleException extends GeneralClientException
{
	/**
	 * All four version exceptions share this serialVersionUID, so the value does not tell them
	 * apart in serialized form.
	 */
	private static final long serialVersionUID = 1487891088240484434L;
	private static final String copyright = "Example Confidential OCO Source Materials \u00a9 Copyright Example Corp. 2006, 2012. "
			+ "  US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
	
	/**
	 * Instantiates a new exception with an specific message in the specific locale.
     * @param msg to show in exception
     * @param locale for exception message.
	 */
	public ClientServerVersionsNotCompatibleException(Message msg,
			String locale)
	{
		// The message is resolved against the locale passed here, not the JVM default.
		super(msg, locale);
	}
}
