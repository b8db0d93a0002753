/*
 * ConstructorException subtype that adds only its type.
 */
package com.ibm.ecmts.constructor.exceptions;

import com.ibm.ecmts.common.IMessage;

public class ConstructorNotFoundException extends ConstructorException
{
	private static final long serialVersionUID = -2954623438592610830L;

	public ConstructorNotFoundException(IMessage message)
    {
        super(message);
    }

    /**
     * The parent stores the cause and also passes it to initCause, so getCause returns it.
     */
    public ConstructorNotFoundException(IMessage message, Throwable cause)
    {
        super(message, cause);
    }
}
