package com.ibm.es.nuvo.documentqueue;

import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;

/**
 * Raised when a document cannot be put into the document queue.
 */
public class DocumentQueueInsertException extends ExtendedException
{
    private static final long serialVersionUID = 1L;

    /**
     * The cause is kept for the chained stack trace.
     */
    public DocumentQueueInsertException(Message message, Throwable cause)
    {
        super(message, cause);
    }
}
