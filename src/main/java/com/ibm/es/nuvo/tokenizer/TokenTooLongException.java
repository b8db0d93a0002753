package com.ibm.es.nuvo.tokenizer;

import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;

/**
 * Raised when one token needs more room than a whole token vector block holds.
 */
public class TokenTooLongException extends ExtendedException
{
    private static final long serialVersionUID = 1L;

    public TokenTooLongException()
    {
        // Carries no detail of the token; the message key alone describes the failure.
        super(new Message("P0065E.TOKEN_TOO_LONG"));
    }
}
