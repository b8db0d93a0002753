/*
 * ConstructorException subtype whose constructors delegate straight to the parent.
 */
package com.ibm.ecmts.constructor.exceptions;

import com.ibm.ecmts.common.IMessage;

public class FilterServiceException extends ConstructorException
{
	private static final long serialVersionUID = -2937268386621043414L;

	public FilterServiceException(IMessage message)
    {
        super(message);
    }

    /**
     * A null cause is accepted, and getCause then returns null.
     */
    public FilterServiceException(IMessage message, Throwable cause)
    {
        super(message, cause);
    }
}
