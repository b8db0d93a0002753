package com.ibm.es.nuvo.indexer;

import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;

/**
 * Raised when a document arrives while the server is shutting down.
 */
public class ShutdownPendingException extends ExtendedException
{
    private static final long serialVersionUID = 1L;

    /**
     * The cause is kept for the chained stack trace.
     */
    public ShutdownPendingException(Message message, Throwable cause)
    {
        super(message, cause);
    }
}
