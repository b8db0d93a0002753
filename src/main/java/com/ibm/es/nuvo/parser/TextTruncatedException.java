/*
 * Parser warning for truncated text; the message code is fixed and any arguments are passed
 * through unchanged.
 */
package com.ibm.es.nuvo.parser;

public class TextTruncatedException extends ParserException
{
    private static final long serialVersionUID = 5521776491425422365L;

    private static final String MESSAGE_CODE = "P0012W.TEXT_TRUNCATED";
    
    public TextTruncatedException(Object ... args)
    {
        super(MESSAGE_CODE,args);
    }

}
