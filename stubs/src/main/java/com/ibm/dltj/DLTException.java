/*
 * Stand-in for outside code that can't be had: the checked exception of the dltj linguistic
 * engine, as its callers in this project use it.
 */
package com.ibm.dltj;

/**
 * Raised when a dictionary cannot be found, read or used.
 */
public class DLTException extends Exception
{
    private static final long serialVersionUID = 1L;

    public DLTException(String message)
    {
        super(message);
    }
}
