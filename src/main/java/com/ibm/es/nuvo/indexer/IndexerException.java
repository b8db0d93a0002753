/*
 * Reports indexing or index-handling failures; the four constructors pass a Message or a plain
 * string, with or without a cause, unchanged to ExtendedException.
 */
package com.ibm.es.nuvo.indexer;

import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;

/**
 * Failure while indexing documents or handling an index.
 */
public class IndexerException extends ExtendedException
{
    private static final long serialVersionUID = 1L;

    public IndexerException(Message message)
    {
        super(message);
    }

    public IndexerException(Message message, Throwable cause)
    {
        super(message, cause);
    }

    public IndexerException(String message)
    {
        super(message);
    }

    public IndexerException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
