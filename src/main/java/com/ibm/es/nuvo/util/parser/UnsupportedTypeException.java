package com.ibm.es.nuvo.util.parser;

import com.ibm.es.nuvo.common.ExtendedException;

/**
 * Raised when a value cannot be converted to the parameter type of a mapped method.
 */
public class UnsupportedTypeException extends ExtendedException
{
    private static final long serialVersionUID = 1L;

    /**
     * Takes only a message; no cause can be attached.
     */
    public UnsupportedTypeException(String message)
    {
        super(message);
    }
}
