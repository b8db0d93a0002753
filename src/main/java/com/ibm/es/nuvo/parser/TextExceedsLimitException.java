/*
 * Parser error for a document whose text is too large, carrying a fixed message code and the
 * document URI.
 */
package com.ibm.es.nuvo.parser;

public class TextExceedsLimitException extends ParserException
{
    
    private static final long serialVersionUID = -3009816777768330710L;
    
    private static final String MESSAGE_CODE = "P0013E.TEXT_TOO_LARGE";
    
    public TextExceedsLimitException(String uri)
    {
        super(MESSAGE_CODE,uri);
    }

}
