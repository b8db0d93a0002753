package com.ibm.es.nuvo.common;

/**
 * A class that specifically indicates that an argument or parameter for a function is 
 * incorrect.  This can be a bad formed parameter or an invalid state.
 * 
 */
public class InvalidArgumentException extends ExtendedException
{
    private static final String COPYRIGHT =
        "Acme Confidential OCO Source Materials" +
        " " + 
        "\u00A9" + //Copyright glyph (c) (using unicode value instead)
        " Copyright Acme Inc. 2006, 2012.  " +
        " US Government Users Restricted Rights - Use, duplication or disclosure " +
        "restricted by GSA ADP Schedule Contract with Acme Inc.";

    private static final long serialVersionUID = 3239538049915946210L;

    /**
    * Constructor.
    * 
    * @param argumentName The name of the paramater that was bad.
    */
    public InvalidArgumentException(String argumentName)
    {
        // The argument name is the only argument of the invalid-argument message.
        super(new Message("G0007E.INVALID_ARGUMENT", argumentName));
    }

    /**
    * Constructor.
    * 
    * @param argumentName The name of the paramater that was bad.
    * @param value The value of the argument "null" if the value cannot be held.
    */
    public InvalidArgumentException(String argumentName, String value)
    {
        // A null name or value is stored as an empty string by Message.addArgument(Object).
        super(new Message("G0009E.ARGUMENT_INVALID_VALUE", argumentName, value));
    }

    /**
    * Constructor.
    * 
    * @param argumentName The name of the paramater that was bad.
    * @param cause A Throwable object responsible for causing this Exception to be thrown.
    */
    public InvalidArgumentException(String argumentName, Throwable cause)
    {
        // Same message as the one-argument form, with the cause kept for chain walks.
        super(new Message("G0007E.INVALID_ARGUMENT", argumentName), cause);
    }

    /**
    * Constructor.
    * 
    * @param argumentName The name of the paramater that was bad.
    * @param value The value of the argument "null" if the value cannot be held.
    * @param cause A Throwable object responsible for causing this Exception to be thrown.
    */
    public InvalidArgumentException(String argumentName, String value, Throwable cause)
    {
        super(new Message("G0009E.ARGUMENT_INVALID_VALUE", argumentName, value), cause);
    }

    /* (non-Javadoc)
     * @see java.lang.Throwable#getMessage()
     */
    @Override
    public String getMessage()
    {//Returns the formatted message text in the log locale.
        // Overriding getMessage makes toString, toLogRecord and log output show formatted text
        // from the whole cause chain instead of the bare message key.
        return getFormattedText();
    }
}
