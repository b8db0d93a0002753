/*
 * Message formatting and cause tracking for this subtype all live in the parent.
 */
package com.ibm.ecmts.constructor.exceptions;

import com.ibm.ecmts.common.IMessage;

/**
 * Exception thrown if errors are encountered while populating documents.
 * 
 **/
public class PopulateDocumentsException extends ConstructorException
{
	private static final long serialVersionUID = 4618302500495094237L;

	public PopulateDocumentsException(IMessage message)
    {
        super(message);
    }

    /**
     * The parent records the cause before its reflective initCause call, so getCause works even if
     * that call fails.
     */
    public PopulateDocumentsException(IMessage message, Throwable cause)
    {
        super(message, cause);
    }
}
