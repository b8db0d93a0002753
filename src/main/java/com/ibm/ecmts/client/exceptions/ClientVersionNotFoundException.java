package com.ibm.ecmts.client.exceptions;

import com.ibm.ecmts.client.api.GeneralClientException;
import com.ibm.es.nuvo.common.Message;

/**
 * Client Version Not Found Exception
 */
public class ClientVersionNotFoundException extends GeneralClientException
{
	/**
	 * Same serialVersionUID as the other client exceptions in this package.
	 */
	private static final long serialVersionUID = 1487891088240484434L;
	private static final String copyright = "Example Confidential OCO Source Materials \u00a9 Copyright Example Corp. 2006, 2012. "
			+ "  US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
	
	/**
	 * Instantiates a new exception with an specific message in the specific locale.
     * @param msg to show in exception
     * @param locale for exception message
	 */
	public ClientVersionNotFoundException(Message msg, String locale)
	{
		// Use this form when the missing version is detected directly rather than caught from a
		// lower layer.
		super(msg, locale);
	}
	/**
	 * Instantiates a new exception with an specific message in the specific locale.
     * @param msg to show in exception
     * @param locale for exception message
     * @param cause
	 */
	public ClientVersionNotFoundException(Message msg, String locale, Throwable cause)
	{
		// Keeps the underlying failure as the cause so the original stack trace survives.
		super(msg, locale, cause);
	}
}
