package com.ibm.es.nuvo.util.parser;

import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;

/**
 * Raised when a value cannot be converted to the parameter type of a mapped method.
 */
public class UnsupportedTypeException extends ExtendedException
{
    private static final long serialVersionUID = 1L;

    public UnsupportedTypeException(Message message)
    {
        super(message);
    }

    public UnsupportedTypeException(Message message, Throwable cause)
    {
        super(message, cause);
    }

    public UnsupportedTypeException(String message)
    {
        super(message);
    }

    public UnsupportedTypeException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
