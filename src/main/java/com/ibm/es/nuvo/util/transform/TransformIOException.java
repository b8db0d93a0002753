package com.ibm.es.nuvo.util.transform;

import java.io.IOException;

/**
 * Error raised when a document transformation fails.
 *
 */
public class TransformIOException extends IOException {

    /**
     * The code defaults to 0 when no code is supplied, so 0 means unspecified.
     */
    private static final long serialVersionUID = 1L;

	private static final String copyright = "Acme Confidential OCO Source Materials \u00a9 Copyright Acme Ltd. 2006, 2012.   " +
    		                                                           "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule " +
     		                                                           "Contract with Acme Ltd.";

	/** error when transformed document is null */
	public static final long ERRER_EMPTY = 10;
	
	/** the error code */
	private long code = 0;
	
	/**
	 *   Ctor for transformation error
	 *   @param cause exception that cause the error
	 */
	public TransformIOException(Throwable cause)
	{
		// The cause is set through initCause, so the exception message stays null; initCause may
		// be called only once per instance.
		super.initCause(cause);
		code=0;
	}
	
	/**
	 *   Ctor for transformation error
	 *  @param code - error code
	 *   @param cause exception that cause the error
	 */
	public TransformIOException(long code, Throwable cause)
	{
		super.initCause(cause);
		this.code = code;
	}
	
	/**
	 * Ctor for transformation error.
	 * @param code - error code
	 */
	public TransformIOException(long code)
	{
		// No cause is set here, so getCause returns null.
		this.code=code;
	}
	
	/**
	 * Get error code
	 * @return error code
	 */
	public long getCode()
	{
		return code;
	}
	
	
}
