/*
 * Carries a `ParserException` through SAX callbacks, which may throw only `SAXException`;
 * `getCause` hands back the original for unwrapping.
 */
package com.ibm.es.nuvo.parser;

import org.xml.sax.SAXException;

public class SAXHandlerException extends SAXException
{
    private static final long serialVersionUID = 3443732673987042281L;

    private final ParserException ex;

    SAXHandlerException(ParserException cause)
    {
	this.ex = cause;
    }

    public ParserException getCause()
    {
	return ex;
    }
}
