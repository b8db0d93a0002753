/*
 * Parser warning for an unsupported document format, with a fixed message code and any
 * caller-supplied arguments.
 */
package com.ibm.es.nuvo.parser;

public class UnsupportedFormatException extends ParserException
{
    private static final long serialVersionUID = -5021583652852771387L;
    
    private static final String MESSAGE_CODE = "P0008W.UNSUPPORTED_DOCUMENT";

    public UnsupportedFormatException(Object ... args)
    {
        super(MESSAGE_CODE,args);
    }
}
