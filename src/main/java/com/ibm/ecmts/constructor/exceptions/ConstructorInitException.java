/*
 * Catchable ConstructorException subtype that keeps no state; getMessage returns the message's
 * formatted text, or null when the message is null.
 */
package com.ibm.ecmts.constructor.exceptions;

import com.ibm.ecmts.common.IMessage;

public class ConstructorInitException extends ConstructorException
{
	private static final long serialVersionUID = -2954623438592610830L;

	public ConstructorInitException(IMessage message)
    {
        super(message);
    }

    public ConstructorInitException(IMessage message, Throwable cause)
    {
        super(message, cause);
    }
}
