/*
 * Separate ConstructorException subtype, so it can be caught on its own; it adds no state and
 * forwards message and cause unchanged.
 */
package com.ibm.ecmts.constructor.exceptions;

import com.ibm.ecmts.common.IMessage;

public class ConstructorConfigurationException extends ConstructorException
{
	private static final long serialVersionUID = 5984621332908692533L;

	public ConstructorConfigurationException(IMessage message)
    {
        super(message);
    }

    public ConstructorConfigurationException(IMessage message, Throwable cause)
    {
        super(message, cause);
    }
}
