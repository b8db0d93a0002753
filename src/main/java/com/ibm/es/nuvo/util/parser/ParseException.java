package com.ibm.es.nuvo.util.parser;

import com.ibm.es.nuvo.common.ExtendedException;

/**
 * Failure while mapping an XML stream onto objects.
 */
public class ParseException extends ExtendedException
{
    private static final long serialVersionUID = 1L;

    public ParseException(String message)
    {
        super(message);
    }

    /**
     * Keeps the failure that stopped the mapping as the cause.
     */
    public ParseException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
