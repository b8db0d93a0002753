package com.ibm.es.nuvo.synonym.factory;

import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;

/**
 * Raised when a synonym groups XML document cannot be read; wraps the parser's exception or the
 * rule error the handler recorded.
 */
public class SynonymGroupsSAXParseException extends ExtendedException
{
    private static final long serialVersionUID = 1L;

    public SynonymGroupsSAXParseException(Exception cause)
    {
        // The cause's message fills the message argument, so the cause must not be null.
        super(new Message("S0016E.SYNONYM_XML_PARSE_ERROR", cause.getMessage()), cause);
    }
}
