/*
 * Reports an I/O failure while parsing as a ParserException.
 */
package com.ibm.es.nuvo.parser;

public class ParserIOException extends ParserException {
    private static final String copyright = "Northwind Labs Confidential OCO Source Materials \u00a9 Copyright Northwind Labs 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Northwind Labs." ; 
    
    private static final long serialVersionUID = 1L ;
    private static final String MESSAGE_CODE = "P0011W.PARSER_IO_ERROR" ;
    

    public ParserIOException(String parserCreationInfo, Throwable cause) {
        // Passes a fixed message code, the cause, and the parser creation info as the only message
        // argument.
        super(MESSAGE_CODE, cause, new Object[] { parserCreationInfo });
    } 

}
