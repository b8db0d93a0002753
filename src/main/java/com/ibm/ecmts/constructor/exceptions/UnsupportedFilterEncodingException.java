/*
 * ConstructorException subtype that only forwards its arguments, so handlers can pick this failure
 * out by type.
 */
package com.ibm.ecmts.constructor.exceptions;

import com.ibm.ecmts.common.IMessage;

public class UnsupportedFilterEncodingException extends ConstructorException
{
	private static final long serialVersionUID = 8349885148075331997L;

	public UnsupportedFilterEncodingException(IMessage message)
    {
        super(message);
    }

    public UnsupportedFilterEncodingException(IMessage message, Throwable cause)
    {
        super(message, cause);
    }
}
