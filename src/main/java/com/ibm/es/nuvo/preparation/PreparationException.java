/*
 * Wraps a Message in an ExtendedException; the second constructor also keeps the underlying
 * Throwable as the cause, so the original error stays chained to the preparation failure.
 */
package com.ibm.es.nuvo.preparation;

import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;

/**
 * Failure while preparing (parsing and tokenizing) a document.
 */
public class PreparationException extends ExtendedException
{
    private static final long serialVersionUID = 1L;

    public PreparationException(Message message)
    {
        super(message);
    }

    public PreparationException(Message message, Throwable cause)
    {
        super(message, cause);
    }
}
