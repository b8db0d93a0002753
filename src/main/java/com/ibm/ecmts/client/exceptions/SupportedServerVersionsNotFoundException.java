package com.ibm.ecmts.client.exceptions;

import com.ibm.ecmts.client.api.GeneralClientException;
import com.ibm.es.nuvo.common.Message;

/**
 * Supported Server Version not found exception.
 */
public class SupportedServerVersionsNotFoundException extends GeneralClientException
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
    public SupportedServerVersionsNotFoundException(Message msg, String locale)
	{
		// Use this form when no lower-level exception is involved.
		super(msg, locale);
	}
    
    /**
	 * Instantiates a new exception with an specific message in the specific locale.
     * @param msg to show in exception
     * @param locale for exception message
     * @param cause
	 */
	public SupportedServerVersionsNotFoundException(Message msg, String locale, Throwable cause)
	{
		// Keeps the underlying failure as the cause for diagnosis.
		super(msg, locale, cause);
	}
	
	
}
